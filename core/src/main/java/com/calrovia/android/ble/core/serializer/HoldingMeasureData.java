/*
 * Process-wide buffer of measurement records kept per MAC address while a multi-part measurement
 * is received. The lazily created singleton is shared by all callers. put creates the list for a
 * MAC on first use and appends to it. isReceiveDone reports completion from the first buffered
 * record, and clear or clearAll drop the buffers once they are consumed.
 */
package com.calrovia.android.ble.core.serializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 连续数据 保存
 */
public class HoldingMeasureData {

    private static HoldingMeasureData holdingMeasureData;

    private HoldingMeasureData() {
    }

    public static HoldingMeasureData getHoldingMeasureData() {
        if (holdingMeasureData == null) {
            holdingMeasureData = new HoldingMeasureData();
        }
        return holdingMeasureData;
    }


    /**
     * Keyed by MAC; the map itself is concurrent, but each per-device list is a plain ArrayList.
     */
    public Map<String, List<AbstractMeasureData>> holdsMeasureData = new ConcurrentHashMap<>();
    public Map<String, Integer> use;

    public Map<String, List<AbstractMeasureData>> getHoldsMeasureData() {
        return holdsMeasureData;
    }

    /**
     * Synchronized so that the check, the list creation and the append happen as one step when two
     * records for the same new MAC arrive together.
     */
    public synchronized void put(String mac, AbstractMeasureData abstractMeasureData) {
        if (!holdsMeasureData.containsKey(mac)) {
            holdsMeasureData.put(mac, new ArrayList<>());
        }
        holdsMeasureData.get(mac).add(abstractMeasureData);
    }

    public void clear(String mac) {
        if (!holdsMeasureData.containsKey(mac)) {
            return;
        }
        holdsMeasureData.remove(mac);
    }

    /**
     * False when nothing is buffered for the MAC; otherwise done once the first record no longer
     * waits for residual data.
     */
    public boolean isReceiveDone(String mac) {
        if (!holdsMeasureData.containsKey(mac)) {
            return false;
        }
        List<AbstractMeasureData> abstractMeasureData = holdsMeasureData.get(mac);
        if (null == abstractMeasureData || abstractMeasureData.isEmpty()) {
            return false;
        }
        return !abstractMeasureData.get(0).waitReside();
    }


    public int getSize(String mac) {
        // Assumes a buffer exists: for a MAC with no entry, get returns null and size throws
        // NullPointerException.
        return holdsMeasureData.get(mac).size();
    }

    public void clearAll() {
        holdsMeasureData.clear();
    }

}
