/*
 * Reads a whole file into memory once at construction and returns it either entire or as a leading
 * header of headerSize bytes (120 by default).
 */
package com.calrovia.android.ble.core.command;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class BinFileReader {
	 private byte[] mFileData;
	 private int headerSize;
	 public BinFileReader(File file) {
		 this(file, 120);
	 }
	 public BinFileReader (File file, int length) {
		 this.headerSize = length;
		 this.mFileData = readFile(file);
	 }

	public byte[] getFileHeader() {
		byte[] header = new byte[headerSize];
		// Copies only when the data is strictly longer than headerSize; otherwise the header stays
		// all zeros.
		if((null != mFileData) && ((headerSize) < mFileData.length)) {
			System.arraycopy(mFileData, 0, header, 0, header.length);
		}
		return header;
	}

	public byte[] getFileData() {
		return mFileData;
	}
	 
	private byte[] readFile(File file) {
		 byte[] ret = null;
		 byte[] buffer = new byte[1024];
		 int len = 0;
		 int readLen = 0;
		 FileInputStream inStream = null;
		 try {
			inStream = new FileInputStream(file);
	    	 ret = new byte[(int) file.length()];
	         // Loops because one read may return fewer bytes than asked; a failed open leaves the
	         // result null.
	         while ((len = inStream.read(ret, readLen, ret.length - readLen)) > 0) {
	        	  readLen += len;
	         }
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if(inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}
}
