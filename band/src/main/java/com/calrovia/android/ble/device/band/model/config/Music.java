/*
 * Serializes the media playback state into a variable-length MUSIC_CONTROL payload. The payload
 * holds fixed playback fields, then three length-prefixed, zero-terminated strings, then a short
 * trailer. The buffer size is worked out from the byte lengths of the strings before anything is
 * written.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.band.command.BandCommand;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 媒体控制
 */
@Getter
@Setter
public class Music extends AbstractConfig {

    /** 播放状态 */
    private int playStatus;

    /** 音量 */
    private int volume;

    /** 播放时间 */
    private short playTime;

    /** 播放时长 */
    private short songTime;

    /** 标志位，按单字节写入 */
    private int storeFlag;

    /** 歌曲名 */
    private String songName;

    /** 艺术家名 */
    private String artistName;

    /** 专辑名 */
    private String editionName;

    /** 歌曲名类型 */
    private int songNameType;

    /** 最大音量 */
    private int musicVolumeMax;


    @Override
    public ByteBuffer createBuffer() {
        // Fixed bytes total 17. Seven go to status, volume, two shorts and the flag, six to the
        // three length bytes and three terminators, and four to songNameType, musicVolumeMax and
        // the trailing short. For example, the names "Song" (4 bytes), "Art" (3) and "Alb" (3)
        // give 17 + 10 = 27. getBytes() uses the platform default charset here and in the writes
        // below, so both must agree.
        ByteBuffer buffer = ByteBuffer.allocate(17 + songName.getBytes().length + artistName.getBytes().length + editionName.getBytes().length)
                .order(ByteOrder.BIG_ENDIAN);

        // Each string is written as its length byte, its bytes, then a 0x00 terminator. The
        // terminator is not counted in the length.
        buffer.put((byte) playStatus)
                .put((byte) volume)
                .putShort(playTime)
                .putShort(songTime)
                .put((byte) storeFlag)
                .put((byte)songName.getBytes().length)
                .put(songName.getBytes())
                .put((byte)(0))
                .put((byte)artistName.getBytes().length)
                .put(artistName.getBytes())
                .put((byte)(0))
                .put((byte)editionName.getBytes().length)
                .put(editionName.getBytes())
                .put((byte)(0))
                .put((byte)songNameType)
                .put((byte) musicVolumeMax)
                .putShort((short)0);

        return buffer;
    }

    /**
     * Returns null, not an empty list, so there is no default music config.
     */
    public List<? extends AbstractConfig> defaultValue() {
        return null;
    }

    @Override
    public MeasureCommand getCommand() {
        return BandCommand.MUSIC_CONTROL;
    }
}
