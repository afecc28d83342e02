/*
 * Holds one outgoing write: its content, target service and characteristic, write mode, command
 * and expected response type. At construction it splits the content into hex-string frames of at
 * most 20 bytes each. isWriteAllCommandCompleted then collects received frames one call at a time.
 * It reports true when the collected frames match the content frames as a multiset. Only the
 * constructor builds contentFrames, so setContent leaves them unchanged.
 */
package com.calrovia.android.ble.core.serializer;

import com.calrovia.android.ble.core.utils.DataUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class WriteFrame {

	/**
	 * Counts bytes per frame; each hex frame holds twice as many characters.
	 */
	private static final int FRAME_LEN = 20;

	private byte[] content;
	private UUID service;
	private UUID characteristic;
	private int writeMode;
	private Command cmdCode;
	private ResponseType responseType;
	// 每帧最多FRAME_LEN字节，hex字符串
	private List<String> contentFrames = new ArrayList<>();
	// 缓存，收取回应/远程读取的帧，直到已经收集到的帧完全匹配内容帧
	private List<String> cacheFrames = new ArrayList<>();

	public WriteFrame(byte[] content, UUID service, UUID characteristic, int writeMode, Command cmdCode, ResponseType responseType) {
		this.content = content;
		this.service = service;
		this.characteristic = characteristic;
		this.writeMode = writeMode;
		this.cmdCode = cmdCode;
		this.responseType = responseType;

		String tmp = DataUtils.byte2hexString(content);
		// i 为字节下标，hex字符串中每字节占2个字符
		for (int i = 0; i < content.length; ) {
			// The last frame takes the remainder. For 45 bytes the frames cover bytes 0-19, 20-39
			// and 40-44, which are hex characters 0-40, 40-80 and 80-90. Empty content gives no
			// frames at all.
			int writeLen = Math.min(FRAME_LEN, content.length - i);
			// The start index uses the old i, and the end index is read after i is advanced.
			contentFrames.add(tmp.substring(i * 2, (i += writeLen) * 2));
		}
	}

	/**
	 * Returns true only when the cache holds exactly as many frames as contentFrames and removing
	 * one cached copy of each content frame then leaves it empty.
	 */
	public boolean isWriteAllCommandCompleted(byte[] data) {
		// With no content frames the cache size never equals zero, so this method never returns
		// true.
		cacheFrames.add(DataUtils.byte2hexString(data));
		// 如果缓存帧的数量没达到帧的数量，继续收集帧（因为会重复发送帧），或者帧内容不一样（有误）
		if (cacheFrames.size() != contentFrames.size()) {
			return false;
		}
		// remove drops one matching copy, and frames it finds stay removed even when the check
		// fails. For example, frames [A,B] and cache [A,A] give b false and leave the cache as [A]
		// for the next call.
		boolean b = true;
		for (String frame : contentFrames) {
			b &= cacheFrames.remove(frame);
		}
		// 并且缓存帧（应该ok时被清为0），或者帧内容不一样（有误）
		if (b && cacheFrames.size() == 0) {
			return true;
		} else {
			return false;
		}
	}

	public List<String> getContentFrames() {
		return contentFrames;
	}

	public List<String> getCacheFrames() {
		return cacheFrames;
	}

	public byte[] getContent() {
		return content;
	}

	public UUID getService() {
		return service;
	}

	public UUID getCharacteristic() {
		return characteristic;
	}

	public int getWriteMode() {
		return writeMode;
	}

	public Command getCmdCode() {
		return cmdCode;
	}

	public ResponseType getResponseType() {
		return responseType;
	}

	public void setContentFrames(List<String> contentFrames) {
		this.contentFrames = contentFrames;
	}

	public void setCacheFrames(List<String> cacheFrames) {
		this.cacheFrames = cacheFrames;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public void setService(UUID service) {
		this.service = service;
	}

	public void setCharacteristic(UUID characteristic) {
		this.characteristic = characteristic;
	}

	public void setWriteMode(int writeMode) {
		this.writeMode = writeMode;
	}

	public void setCmdCode(Command cmdCode) {
		this.cmdCode = cmdCode;
	}

	public void setResponseType(ResponseType responseType) {
		this.responseType = responseType;
	}

}
