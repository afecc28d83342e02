/*
 * Reads a whole upgrade file into memory once, when the object is built, and exposes it as the
 * full byte array and as a fixed-length header slice, 120 bytes unless another length is given.
 * Read failures are printed and leave the data null instead of throwing, so getFileData can return
 * null.
 */
package com.calrovia.android.ble.device.band.a5;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class DfuUpgradeFile {
    private static final int FILE_HEAD_LENGTH_DEFAULT = 120;
    private byte[] data;
    private int fileHeadLength;

    public DfuUpgradeFile(final File upgradeFile) {
        this(upgradeFile, FILE_HEAD_LENGTH_DEFAULT);
    }

    public DfuUpgradeFile(final File upgradeFile, int fileHeadLength) {
        this.fileHeadLength = fileHeadLength;
        this.data = readData(upgradeFile);
    }

    /**
     * Always returns a new array of fileHeadLength bytes; it holds the file's first bytes only
     * when the file is longer than the header and stays all zeros otherwise, so a 100-byte file
     * with the default length gives 120 zeros.
     */
    public byte[] getFileHeader() {
        byte[] result = new byte[fileHeadLength];
        if (data != null && fileHeadLength < data.length) {
            System.arraycopy(data, 0, result, 0, result.length);
        }
        return result;
    }

    public byte[] getFileData() {
        return this.data;
    }

    /**
     * Sizes the array from available(), fills it in chunks, and closes the stream in finally; if
     * opening fails the method returns null.
     */
    private byte[] readData(File bufferFile) {
        int readBytes;
        byte[] buffer = new byte[1024];
        byte[] data = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(bufferFile);
            int imageSizeInBytes = fis.available();
            data = new byte[imageSizeInBytes];

            int totalReadBytes = 0;
            // Stops once the array is full, because a read asked for zero bytes returns 0, or at
            // end of stream, where read returns -1.
            while ((readBytes = fis.read(data, totalReadBytes, data.length - totalReadBytes)) > 0) {
                totalReadBytes += readBytes;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return data;
    }
}
