package com.calrovia.android.ble.core.serializer;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Characteristics whose data is not serialized on connect: they are not enabled with the others
 * and are enabled only on demand.
 */
public class SerializerIgnoreList {

    private static final Set<UUID> ignored = new CopyOnWriteArraySet<>();

    public static void addIgnore(UUID uuid) {
        ignored.add(uuid);
    }

    public static boolean enableImmediate(UUID uuid) {
        return !ignored.contains(uuid);
    }
}
