/*
 * Describes a watch-face file and serializes its identifying metadata, not the file itself, as a
 * payload for FILE_DIAL_PUSH. Each of the two strings is written as one length byte followed by
 * its bytes. filePath is kept on the object but never written into the buffer.
 */
package com.calrovia.android.ble.core.application.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.Command;

import java.nio.ByteBuffer;
import java.util.List;

public class FileDialPlate extends AbstractConfig {
    private String uniqueId;
    private int index;
    private int dialPlateType;
    private String dialPlateName;

    /**
     * Held for callers only; createBuffer does not read it.
     */
    private String filePath;


    @Override
    public ByteBuffer createBuffer() {
        // The 7 fixed bytes are index, id length, type, name length and three trailing zeros. For
        // id "abc" and name "Dial" the buffer is 7 + 3 + 4 = 14 bytes. Both strings must be
        // non-null, and a length above 255 bytes is cut by the byte cast.
        return ByteBuffer.allocate(7 + uniqueId.getBytes().length + dialPlateName.getBytes().length)
                .put((byte) index)
                .put((byte) uniqueId.getBytes().length)
                .put(uniqueId.getBytes())

                .put((byte) dialPlateType)
                .put((byte) dialPlateName.getBytes().length)
                .put(dialPlateName.getBytes())


                .put((byte) 0x00)
                .put((byte) 0x00)
                .put((byte) 0x00)
                ;
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        return null;
    }

    @Override
    public Command getCommand() {
        return com.calrovia.android.ble.core.command.Command.FILE_DIAL_PUSH;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public int getIndex() {
        return index;
    }

    public int getDialPlateType() {
        return dialPlateType;
    }

    public String getDialPlateName() {
        return dialPlateName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setDialPlateType(int dialPlateType) {
        this.dialPlateType = dialPlateType;
    }

    public void setDialPlateName(String dialPlateName) {
        this.dialPlateName = dialPlateName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
