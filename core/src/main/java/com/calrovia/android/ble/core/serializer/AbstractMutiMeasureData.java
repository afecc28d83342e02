/*
 * Measure-data base whose decode is a no-op; subclasses split one payload into several records.
 */
package com.calrovia.android.ble.core.serializer;

import java.util.List;

public abstract class AbstractMutiMeasureData extends AbstractMeasureData {
    @Override
    public void decode(byte[] data) {

    }

    public abstract List<AbstractMeasureData> decodeList(byte[] data);


}
