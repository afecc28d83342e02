/*
 * Encodes a dial plate description for the file-dial push command. The payload holds the slot
 * index, then the unique id, the type, the name and the background image name, each string
 * preceded by its byte length, and ends with two zero bytes. filePath is not part of the payload.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.band.command.BandCommand;

import java.nio.ByteBuffer;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class FileDialPlate extends AbstractConfig {
    /*唯一标识*/
    private String uniqueId;
    /*自定义分配下标*/
    private int index;
    /*表盘类型*/
    private int dialPlateType;
    /*表盘名称*/
    private String dialPlateName;
    /*文件路劲*/
    private String filePath;
    /*表盘图片名*/
    private String backgroundImageName;

    @Override
    public ByteBuffer createBuffer() {

        // The 7 fixed bytes are the index, three length prefixes, the type and the two closing
        // zeros. A null string field throws here, and a length above 255 wraps in its prefix byte.
        return ByteBuffer.allocate(7 + uniqueId.getBytes().length + dialPlateName.getBytes().length + backgroundImageName.getBytes().length)
                .put((byte) index)
                .put((byte) uniqueId.getBytes().length)
                .put(uniqueId.getBytes())
                .put((byte) dialPlateType)
                .put((byte) dialPlateName.getBytes().length)
                .put(dialPlateName.getBytes())
                .put((byte) backgroundImageName.getBytes().length)
                .put(backgroundImageName.getBytes())
                .put((byte) 0x00)
                .put((byte) 0x00);
    }

    public List<? extends AbstractConfig> defaultValue() {
        return null;
    }

    @Override
    public MeasureCommand getCommand() {
        return BandCommand.FILE_DIAL_PUSH;
    }
}
