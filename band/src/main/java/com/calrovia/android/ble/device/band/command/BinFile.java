/*
 * Reads a whole binary file into memory once, at construction. It exposes both the full bytes and
 * a fixed-size leading header, which is 120 bytes unless another size is given.
 */
package com.calrovia.android.ble.device.band.command;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class BinFile {

    private int fileHeaderSize;
    private byte[] fileData;

    public BinFile(File binFile) {
        this(binFile, 120);
    }

    public BinFile(File binFile, int fileHeaderSize) {
        this.fileHeaderSize = fileHeaderSize;
        this.fileData = readFile(binFile);
    }

    public byte[] getFileHeader() {
        byte[] ret = new byte[fileHeaderSize];
        // Yields an all-zero array when the file could not be read or is not longer than the
        // header. For example, a 100-byte file with the default size gives 120 zeros.
        if (fileData == null || fileHeaderSize >= fileData.length) {
            return ret;
        }
        System.arraycopy(fileData, 0, ret, 0, ret.length);
        return ret;
    }

    public byte[] getFileData() {
        return fileData;
    }

    private byte[] readFile(File file) {
        int n, length = 0;
        FileInputStream fileInputStream = null;
        byte[] data = null;
        try {
            fileInputStream = new FileInputStream(file);
            // The buffer is sized from available() and filled until read returns 0 or -1 or the
            // buffer is full. If opening fails, the exception is only printed and null is
            // returned.
            data = new byte[fileInputStream.available()];
            while ((n = fileInputStream.read(data, length, data.length - length)) > 0) {
                length += n;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return data;
    }

}
