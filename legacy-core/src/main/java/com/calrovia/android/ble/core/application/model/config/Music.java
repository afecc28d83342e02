package com.calrovia.android.ble.core.application.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class Music extends AbstractConfig {
    /**
     * 播放状态
     */
    private int        playStatus;
    /**
     * 音量
     */
    private int        volume;
    /**
     * 播放时间
     */
    private short      playTime;
    /**
     * 总时长
     */
    private short      songTime;
    /**
     * 是否确认收藏
     */
    private int        storeFlag;
    /**
     * 歌名
     */
    private String     songName;
    /**
     * 歌手
     */
    private String     artistName;
    /**
     * 专辑
     */
    private String     editionName;
    /**
     * 歌曲包含的信息
     */
    private int        songNameType;
    private int        musicVolumeMax;

    @Override
    public ByteBuffer createBuffer() {
        // Fixed part is 17 bytes: 7 for status, volume, two times and flag, 6 for three length
        // bytes plus three zero terminators, and 4 for type, max volume and trailing short. Names
        // "Hi", "A" and "" give 17+2+1+0 = 20. A null name throws NullPointerException here.
        final ByteBuffer byteBuffer = ByteBuffer.allocate(17 + songName.getBytes().length + artistName.getBytes().length + editionName.getBytes().length).order(ByteOrder.BIG_ENDIAN)
                .put((byte) playStatus)
                .put((byte) volume)
                .putShort(playTime)
                .putShort(songTime)
                .put((byte) storeFlag)
                .put((byte) songName.getBytes().length)
                .put(songName.getBytes())
                .put((byte) 0)
                .put((byte) artistName.getBytes().length)
                .put(artistName.getBytes())
                .put((byte) 0)
                .put((byte) editionName.getBytes().length)
                .put(editionName.getBytes())
                .put((byte) 0)
                .put((byte) songNameType)
                .put((byte) musicVolumeMax)
                .putShort((short) 0);

        return byteBuffer;
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        return null;
    }

    @Override
    public Command getCommand() {
        return com.calrovia.android.ble.core.command.Command.MUSIC_CONTROL;
    }

    public int getPlayStatus() {
        return playStatus;
    }

    public int getVolume() {
        return volume;
    }

    public short getPlayTime() {
        return playTime;
    }

    public short getSongTime() {
        return songTime;
    }

    public int getStoreFlag() {
        return storeFlag;
    }

    public String getSongName() {
        return songName;
    }

    public String getArtistName() {
        return artistName;
    }

    public String getEditionName() {
        return editionName;
    }

    public int getSongNameType() {
        return songNameType;
    }

    public int getMusicVolumeMax() {
        return musicVolumeMax;
    }

    public void setPlayStatus(int playStatus) {
        this.playStatus = playStatus;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public void setPlayTime(short playTime) {
        this.playTime = playTime;
    }

    public void setSongTime(short songTime) {
        this.songTime = songTime;
    }

    public void setStoreFlag(int storeFlag) {
        this.storeFlag = storeFlag;
    }

    public void setSongName(String songName) {
        this.songName = songName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public void setEditionName(String editionName) {
        this.editionName = editionName;
    }

    public void setSongNameType(int songNameType) {
        this.songNameType = songNameType;
    }

    public void setMusicVolumeMax(int musicVolumeMax) {
        this.musicVolumeMax = musicVolumeMax;
    }
}
