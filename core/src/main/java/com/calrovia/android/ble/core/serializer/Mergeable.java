package com.calrovia.android.ble.core.serializer;

import java.util.List;

/**
 * Measure data built from records collected with Peripheral.mergeData.
 */
public interface Mergeable<T extends AbstractMeasureData> {

    AbstractMeasureData merge(List<T> list);
}
