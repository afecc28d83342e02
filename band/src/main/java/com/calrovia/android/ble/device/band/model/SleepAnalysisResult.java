/*
 * Decodes one big-endian band message body into a night's sleep summary: seven four-byte totals, a
 * few single-byte counters, a list of timed sleep-stage segments, then up to three optional
 * one-byte scores chosen by bits of a flag byte. decode must read the fields in wire order because
 * every read advances the same ByteBuffer position, so the segment list has to be fully consumed
 * before the optional scores are read. The getters and setters only expose the decoded fields, and
 * getCommand names the BandCommand this decoder is bound to.
 */
package com.calrovia.android.ble.device.band.model;

import android.annotation.SuppressLint;

import com.calrovia.android.ble.core.utils.UnsignedBytes;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.band.command.BandCommand;

import io.reactivex.Observable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SleepAnalysisResult extends AbstractMeasureData {
    /**
     * 睡眠时长
     */
    private int sleepTime;
    private int getUpTime;
    /**
     * 清醒时长
     */
    private int awakeDuration;
    /**
     * 清醒次数
     */
    private int awakeTimes;
    /**
     * REM状态次数
     */
    private int remTimes;
    /**
     * 浅睡时长
     */
    private int lightDuration;
    /**
     * 深睡时长
     */
    private int deepDuration;
    /**
     * 多次睡眠
     */
    private int sleepCharacteristic;
    private int remainCount;
    /**
     * Starts empty and decode only appends to it, so decoding twice into one instance puts the
     * second body's segments after the first's.
     */
    private List<SleepStatus> sleepStatuses = new ArrayList<>();

    /**
     * 呼吸评分
     */
    private int breathScore;
    /**
     * 呼吸等级
     */
    private int breathLevel;
    /**
     * 睡眠评分
     */
    private int sleepScore;

    /**
     * The lint suppression covers the Disposable that subscribe returns and this method drops;
     * range emits synchronously here, so nothing is left running after decode returns.
     */
    @SuppressLint("CheckResult")
    @Override
    public void decode(byte[] bodyBytes) {
        // A body shorter than the fields read below makes ByteBuffer throw
        // BufferUnderflowException partway through, leaving the fields read so far set.
        ByteBuffer body = ByteBuffer.wrap(bodyBytes).order(ByteOrder.BIG_ENDIAN);
        // The three leading bytes are skipped, so the seven signed 32-bit totals occupy offsets 3
        // to 30.
        body.position(3);
        sleepTime = body.getInt();
        getUpTime = body.getInt();
        awakeDuration = body.getInt();
        awakeTimes = body.getInt();
        remTimes = body.getInt();
        lightDuration = body.getInt();
        deepDuration = body.getInt();
        sleepCharacteristic = UnsignedBytes.toInt(body.get());
        remainCount = UnsignedBytes.toInt(body.get());
        // Offset 33 is read and discarded so that the flag lands at offset 34.
        body.get();
        // Bit 0 of flag gates breathScore, bit 1 breathLevel and bit 2 sleepScore; startH and
        // startM follow at offsets 35 and 36, and the segment count is at 37.
        final int flag = UnsignedBytes.toInt(body.get());
        final int startH = UnsignedBytes.toInt(body.get());
        final int startM = UnsignedBytes.toInt(body.get());
        // Segments start at offset 38, each 13 bytes: start int, end int, depth byte, duration
        // int. With size 2 they fill offsets 38 to 63, and the first optional score, if any, is at
        // 64.
        int size = UnsignedBytes.toInt(body.get());
        // Observable.range emits 0 to size-1 synchronously inside subscribe, so the lambda
        // consumes every segment before the flag checks below run; a size of 0 adds nothing.
        Observable.range(0, size).subscribe(i -> {
            SleepStatus status = new SleepStatus();
            status.startTime = body.getInt();
            status.endTime = body.getInt();
            status.depth = UnsignedBytes.toInt(body.get());
            status.duration = body.getInt();
            sleepStatuses.add(status);
        });
        // Each present score takes the next byte, so a missing one shifts the rest forward: flag 5
        // (binary 101) reads breathScore from the first byte and sleepScore from the second, and
        // leaves breathLevel untouched.
        if ((flag & 0x1) == 1) {
            breathScore = UnsignedBytes.toInt(body.get());
        }
        // Shift binds tighter than &, so this tests (flag >> 1) & 1.
        if ((flag >> 1 & 0x1) == 1) {
            breathLevel = UnsignedBytes.toInt(body.get());
        }
        if ((flag >> 2 & 0x1) == 1) {
            sleepScore = UnsignedBytes.toInt(body.get());
        }

    }

    /**
     * Binds this decoder to BandCommand.SLEEP_ANALYSIS_RESULT; Collections.singletonList is
     * immutable, so callers can't add to it.
     */
    public List<MeasureCommand> getCommand() {
        return Collections.singletonList(BandCommand.SLEEP_ANALYSIS_RESULT);
    }

    public int getSleepTime() {
        return sleepTime;
    }

    public int getGetUpTime() {
        return getUpTime;
    }

    public int getAwakeDuration() {
        return awakeDuration;
    }

    public int getAwakeTimes() {
        return awakeTimes;
    }

    public int getRemTimes() {
        return remTimes;
    }

    public int getLightDuration() {
        return lightDuration;
    }

    public int getDeepDuration() {
        return deepDuration;
    }

    public int getSleepCharacteristic() {
        return sleepCharacteristic;
    }

    public int getRemainCount() {
        return remainCount;
    }

    /**
     * Returns the live list, not a copy, so edits by the caller change this object.
     */
    public List<SleepStatus> getSleepStatuses() {
        return sleepStatuses;
    }

    public int getBreathScore() {
        return breathScore;
    }

    public int getBreathLevel() {
        return breathLevel;
    }

    public int getSleepScore() {
        return sleepScore;
    }

    /**
     * One stage segment read from 13 bytes of the body; it has no setters, so only the outer
     * class's decode fills its private fields.
     */
    public static class SleepStatus {
        private int startTime;
        private int endTime;
        /**睡眠阶段 0：深睡眠 1：中睡眠 2：浅睡眠 3：REM快速德眼动睡眠 4：清醒 5：未佩戴*/
        private int depth;
        private int duration;

        public int getDepth() {
            return depth;
        }

        public int getEndTime() {
            return endTime;
        }

        public int getStartTime() {
            return startTime;
        }

        public int getDuration() {
            return duration;
        }
    }

    public void setSleepTime(int sleepTime) {
        this.sleepTime = sleepTime;
    }

    public void setGetUpTime(int getUpTime) {
        this.getUpTime = getUpTime;
    }

    public void setAwakeDuration(int awakeDuration) {
        this.awakeDuration = awakeDuration;
    }

    public void setAwakeTimes(int awakeTimes) {
        this.awakeTimes = awakeTimes;
    }

    public void setRemTimes(int remTimes) {
        this.remTimes = remTimes;
    }

    public void setLightDuration(int lightDuration) {
        this.lightDuration = lightDuration;
    }

    public void setDeepDuration(int deepDuration) {
        this.deepDuration = deepDuration;
    }

    public void setSleepCharacteristic(int sleepCharacteristic) {
        this.sleepCharacteristic = sleepCharacteristic;
    }

    public void setRemainCount(int remainCount) {
        this.remainCount = remainCount;
    }

    /**
     * decode appends into whatever list is set here, so an unmodifiable list makes the first added
     * segment throw.
     */
    public void setSleepStatuses(List<SleepStatus> sleepStatuses) {
        this.sleepStatuses = sleepStatuses;
    }

    public void setBreathScore(int breathScore) {
        this.breathScore = breathScore;
    }

    public void setBreathLevel(int breathLevel) {
        this.breathLevel = breathLevel;
    }

    public void setSleepScore(int sleepScore) {
        this.sleepScore = sleepScore;
    }

    @Override
    public String toString() {
        // SleepStatus has no toString, so each segment prints as the default class name and hash.
        return "SleepAnalysisResult(sleepTime=" + this.getSleepTime() + ", getUpTime=" + this.getGetUpTime() + ", awakeDuration=" + this.getAwakeDuration() + ", awakeTimes=" + this.getAwakeTimes() + ", remTimes=" + this.getRemTimes() + ", lightDuration=" + this.getLightDuration() + ", deepDuration=" + this.getDeepDuration() + ", sleepCharacteristic=" + this.getSleepCharacteristic() + ", remainCount=" + this.getRemainCount() + ", sleepStatuses=" + this.getSleepStatuses() + ", breathScore=" + this.getBreathScore() + ", breathLevel=" + this.getBreathLevel() + ", sleepScore=" + this.getSleepScore() + ")";
    }
}
