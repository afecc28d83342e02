/*
 * Collects decoded measurement records per request id until a request is complete. put appends to
 * the id's list, creating it on first use. isReceiveDone judges completeness from the first
 * record's waitReside. clear and clearAll discard the data once consumers are done with it.
 */
package com.calrovia.android.ble.core.serializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MeasureDataHolder {

    private static MeasureDataHolder instance;

    private MeasureDataHolder() {
    }

    public static MeasureDataHolder getHoldingMeasureData() {
        if (null == instance) {
            instance = new MeasureDataHolder();
        }
        return instance;
    }

    public Map<String, List<AbstractMeasureData>> holdsMeasureData = new ConcurrentHashMap<>();

    public Map<String, Integer> use;

    public Map<String, List<AbstractMeasureData>> getHoldsMeasureData() {
        return holdsMeasureData;
    }

    /**
     * Synchronized so two concurrent first puts for one id cannot each create a list and lose a
     * record.
     */
    public synchronized void put(String requestId, AbstractMeasureData abstractData) {
        if (!holdsMeasureData.containsKey(requestId)) {
            holdsMeasureData.put(requestId, new ArrayList<AbstractMeasureData>());
        }
        holdsMeasureData.get(requestId).add(abstractData);
    }

    public void clear(String requestId) {
        if (!holdsMeasureData.containsKey(requestId)) {
            return;
        }
        holdsMeasureData.remove(requestId);
    }

    /**
     * Unknown or empty ids are never done. Otherwise the first record decides: a record that waits
     * for more messages keeps the request open.
     */
    public boolean isReceiveDone(String requestId) {
        if (!holdsMeasureData.containsKey(requestId)) {
            return false;
        }
        List<AbstractMeasureData> data = holdsMeasureData.get(requestId);
        if (null == data || data.isEmpty()) return false;
        return !data.get(0).waitReside();
    }

    /**
     * put must already have been called for the id. For an unknown id the map returns null before
     * size is called.
     */
    public int getSize(String requestId) {
        return holdsMeasureData.get(requestId).size();
    }

    public void clearAll() {
        holdsMeasureData.clear();
    }
}
