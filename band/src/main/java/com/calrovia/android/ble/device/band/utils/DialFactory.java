/*
 * Builds a custom watch face package from a downloaded picture, saves it to the app's external
 * cache and emits the file path through RxJava. Image downloads and caches one bitmap, stretches
 * it to the background and preview sizes, and hands back their raw four-byte-per-pixel arrays,
 * background first. createAlbumDialFile then takes one of two routes. With no template, it
 * converts both images to RGB565, joins them and wraps them in a QuickLZ-compressed package of TLV
 * records and CRC32 fields. With a template, it writes the converted images at fixed offsets and
 * recomputes the template's CRC fields in a set order.
 */
package com.calrovia.android.ble.device.band.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.utils.DataUtils;
import com.calrovia.android.ble.core.utils.StringUtils;
import com.calrovia.android.ble.core.valueobject.DeviceInfo;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class DialFactory {

    /**
     * 创建相册表盘
     */
    public static Observable<String> createAlbumDialFile(Context context, final DeviceInfo deviceInfo, final DialFactory.Image image, final byte[] templateData) {
        // Only the template route converts to RGB565 here; on the null-template route the overload
        // below converts the raw arrays itself, so each image is converted once. list.get(0) is
        // the background and list.get(1) the preview, the order in which getData adds them.
        return image.getData().flatMap(list -> {
            return createAlbumDialFile(context, deviceInfo, templateData == null ? list.get(0) : imageToRgb565(list.get(0), image.bgWidth, image.bgHeight), templateData == null ? list.get(1) : imageToRgb565(list.get(1), image.preWidth, image.preHeight), image.bgWidth, image.bgHeight, image.preWidth, image.preHeight, templateData);
        });
    }


    /**
     * Does its work on subscribe and emits the saved file's path once. bgData and previewData must
     * be raw four-byte pixels when templateData is null, and already RGB565-converted arrays
     * otherwise. Exceptions thrown while building the bytes reach the subscriber as onError
     * through Observable.create; write failures are passed on explicitly.
     */
    public static Observable<String> createAlbumDialFile(Context context, final DeviceInfo deviceInfo, final byte[] bgData, final byte[] previewData, int bgWidth, int bgHeight, int previewWidth, int previewHeight, byte[] templateData) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {

                String dialName = "WatchFace-Custom";
                byte[] lsf;

                // A null templateData selects the generated package. Any non-null array, even an
                // empty one, selects template patching.
                if (templateData == null) {
                    // Each converted array starts with a four-byte size word, so datas holds two
                    // such blocks back to back, background first.
                    byte[] bgBin = imageToRgb565(bgData, bgWidth, bgHeight);
                    byte[] preBin = imageToRgb565(previewData, previewWidth, previewHeight);
                    byte[] datas = mergeBytes(bgBin, preBin);
                    lsf = compress(datas, dialName, deviceInfo);
                } else {
                    /**如果提供了自定义的模版数据的话，直接组合模版文件**/
                    lsf = replaceTemplate(templateData, bgData, previewData);
                }

                // Every call writes to the same name, so a later package replaces the earlier
                // file.
                File dialFile = new File(context.getExternalCacheDir() + "/" + dialName + ".lsf");
                try (FileOutputStream fos = new FileOutputStream(dialFile)) {
                    fos.write(lsf);
                } catch (Exception e) {
                    e.printStackTrace();
                    emitter.onError(e);
                    return;
                }
                emitter.onNext(dialFile.getPath());
            }
        });
    }


    /**
     * Patches a prebuilt package in place: ByteBuffer.wrap shares the array, so the caller's
     * template bytes are changed and that same array is returned. The images go in at fixed
     * offsets. Then the CRC32 fields are recomputed from the inner regions outward, because each
     * later range covers fields written by an earlier step; the header range 176 to 2576, for
     * example, includes the content CRC at 204. Any array too long for the remaining buffer throws
     * BufferOverflowException.
     */
    static byte[] replaceTemplate(byte[] template, byte[] bgBinArray, byte[] preBinArray) {

        ByteBuffer templateBuffer = ByteBuffer.wrap(template);

        Log.i(EventType.NOR, "背景图size" + bgBinArray.length);
        Log.i(EventType.NOR, "预览图size" + preBinArray.length);
        Log.i(EventType.NOR, "模版文件size" + template.length);

        /*********** 1.1  替换背景和预览图 ***************/
        Log.i(EventType.NOR, "替换背景和预览图");
        // From 2577 to 160277 there are 157700 bytes, so a longer preview array would overwrite
        // the start of the background.
        templateBuffer.position(2577);
        templateBuffer.put(preBinArray);

        templateBuffer.position(160277);
        templateBuffer.put(bgBinArray);


        /******************** 1.2 替换表盘内容crc（resbin） *******************/
        Log.i(EventType.NOR, "替换表盘内容crc");
        // The range runs through both image regions up to byte 680978, so it must be taken after
        // both puts.
        byte[] dialContentCrcArray = getCrcArray(templateBuffer, 2577, 680978);

        templateBuffer.position(204);
        templateBuffer.put(dialContentCrcArray);

        templateBuffer.position(681011);
        templateBuffer.put(dialContentCrcArray);


        /******************** 1.3 替换表盘hederCrc *******************/
        Log.i(EventType.NOR, "替换表盘hederCrc");
        byte[] dialHeaderCrcArray = getCrcArray(templateBuffer, 176, 2576);

        /** 替换表盘header crc **/
        templateBuffer.position(680979);
        templateBuffer.put(dialHeaderCrcArray);

        templateBuffer.position(172);
        templateBuffer.put(dialHeaderCrcArray);

        /******************** 1.4  替换表盘数据Crc *************/
        Log.i(EventType.NOR, "替换表盘数据Crc");
        // This range spans the header CRC at 172 and the CRC copies at 204, 680979 and 681011,
        // which is why those are written first.
        byte[] dialDataCrcArray = getCrcArray(templateBuffer, 172, 681014);

        templateBuffer.position(681036);
        templateBuffer.put(dialDataCrcArray);

        templateBuffer.position(128);
        templateBuffer.put(dialDataCrcArray);

        templateBuffer.position(55);
        templateBuffer.put(dialDataCrcArray);

        /********* 1.5 计算对应的crc - tagResBinVerCrc ********/
        Log.i(EventType.NOR, "替换tagResBinVerCrc");
        // The range 107 to 139 includes the data CRC just written at 128.
        byte[] tagResBinVerCrcArray = getCrcArray(templateBuffer, 107, 139);
        templateBuffer.position(103);
        templateBuffer.put(tagResBinVerCrcArray);


        /**** 1.6 计算对应的crc - subBinCrc 跟 binDataCrc ****/
        Log.i(EventType.NOR, "替换subBinCrc,binDataCrc");
        // The range runs from 103 to the last byte. It includes the tagResBinVerCrc at 103 and
        // every later field, but not 27, 87 and 95, where this result is stored.
        byte[] binDataCrcArray = getCrcArray(templateBuffer, 103, template.length - 1);

        /** subBinCrc **/
        templateBuffer.position(95);
        templateBuffer.put(binDataCrcArray);

        /** binDataCrc **/
        templateBuffer.position(87);
        templateBuffer.put(binDataCrcArray);

        templateBuffer.position(27);
        templateBuffer.put(binDataCrcArray);


        /**** 1.7 计算头部crc ****/
        Log.i(EventType.NOR, "替换ota文件头crc");
        // Taken last because bytes 4 to 102 hold the copies at 27, 55, 87 and 95; the result goes
        // at offset 0, outside its own range.
        byte[] otaHeaderCrcArray = getCrcArray(templateBuffer, 4, 102);
        templateBuffer.position(0);
        templateBuffer.put(otaHeaderCrcArray);
        return templateBuffer.array();
    }

    /**
     * Reads the inclusive range start..end, so 107 to 139 gives 33 bytes, and leaves the buffer
     * position at end + 1. Callers set the position before every put, so the moved position does
     * not affect the writes.
     */
    static byte[] getCrcArray(ByteBuffer byteBuffer, int start, int end) {
        int length = (end - start + 1);
        byte[] array = new byte[length];
        byteBuffer.position(start);
        byteBuffer.get(array, 0, length);
        return DataUtils.get_crc32_string(array, true);
    }


    /**
     * 构建表盘文件（不压缩）
     *
     * @param buffer: rgb565数据部分
     * @param filename: 文件名 最大24个字节
     */
    static byte[] unCompress(byte[] buffer, String filename, DeviceInfo deviceInfo) {

        //最大24个字节
        byte[] tlvnameByte = StringUtils.trimWithByteLen(filename, 24).getBytes();
        // The 24-byte buffer is zero-filled, so a shorter name is padded with zeros, while more
        // than 24 bytes would throw BufferOverflowException. array() returns the whole backing
        // array, whatever the flip does.
        ByteBuffer tlvnameByteBuffer = ByteBuffer.allocate(24).put(tlvnameByte);
        tlvnameByteBuffer.flip();

        Log.i(EventType.NOR, "tlvnameByte:" + DataUtils.byte2hex(tlvnameByte));

        // 4 + 4 + 24 = 32 bytes: a fixed word, the payload length and the padded name.
        byte[] tlvdescBuf = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(0x45)
                .putInt(buffer.length)
                .put(tlvnameByteBuffer.array())
                .array();

        Log.i(EventType.NOR, "tlvdescBuf:" + DataUtils.byte2hex(tlvdescBuf));

        byte[] tlvbinCrc = DataUtils.get_crc32_string(buffer, true);

        Log.i(EventType.NOR, "tlvbinCrc:" + DataUtils.byte2hex(tlvbinCrc));
        byte[] tlvverBytes = StringUtils.trimWithByteLen("V001", "V001".length()).getBytes();

        Log.i(EventType.NOR, "tlvverBytes:" + DataUtils.byte2hex(tlvverBytes));
        // The allocation counts the fixed parts as tag 1, length 2, two characters 2 and five ints
        // 20, which gives 25, plus the version and CRC bytes. The same record is written again at
        // the end of tlvBin and inside binDesc.
        byte[] tlvheader = ByteBuffer.allocate(25 + tlvverBytes.length + tlvbinCrc.length).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) OtaTlvTag.resBinVer.tag)
                .putShort((short) 0x1E)
                .put(tlvverBytes)
                .put((byte) '1')
                .put((byte) '0')
                .putInt(0x7fffffff)
                .putInt(0x45)
                .putInt(buffer.length)
                .put(tlvbinCrc)
                .putInt(0x01)
                .putInt(0x20)
                .array();


        Log.i(EventType.NOR, "tlvheader:" + DataUtils.byte2hex(tlvheader));
        byte[] tlvheaderCrc = DataUtils.get_crc32_string(tlvheader, true);

        Log.i(EventType.NOR, "tlvheaderCrc:" + DataUtils.byte2hex(tlvheaderCrc));
        // The layout is header CRC, header, descriptor, pixel data, then the header once more;
        // sizeSource below is this total length.
        byte[] tlvBin = ByteBuffer.allocate(tlvheaderCrc.length + tlvheader.length + tlvdescBuf.length + buffer.length + tlvheader.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(tlvheaderCrc)
                .put(tlvheader)
                .put(tlvdescBuf)
                .put(buffer)
                .put(tlvheader)
                .array();


        int sizeSource = tlvBin.length;
        byte[] crcSource = DataUtils.get_crc32_string(tlvBin, true);
        // The fixed parts add up to 28: six single bytes and a tag and length (6), one short (2)
        // and five ints (20), plus two CRCs. Since the data is uncompressed, both size-and-CRC
        // pairs describe tlvBin.
        byte[] otaConfig = ByteBuffer.allocate(28 + crcSource.length * 2).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) OtaTlvTag.binCfg.tag)
                .putShort((short) 0x21)
                .put((byte) 0x01)
                .put((byte) 0x00)
                .put((byte) '1')
                .putInt(0x7fffffff)
                .putShort((short) 0x00)
                .putInt(0x67)
                .putInt(sizeSource)
                .put(crcSource)
                .putInt(sizeSource)
                .put(crcSource)
                .putInt(0x07)
                .array();


        // The length field counts only the nested tlvheader and otaConfig, not the three bytes of
        // tag and length.
        byte[] binDesc = ByteBuffer.allocate(3 + tlvheader.length + otaConfig.length).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) OtaTlvTag.subBinDesc.tag)
                .putShort((short) (tlvheader.length + otaConfig.length))
                .put(tlvheader)
                .put(otaConfig)
                .array();

        Log.i(EventType.NOR, "binDesc:" + DataUtils.byte2hex(binDesc));
        // The length passed is the model's character count, and getBytes uses the platform default
        // charset. A null model number throws NullPointerException here.
        byte[] modelByte = StringUtils.trimWithByteLen(deviceInfo.getModelNumber(), deviceInfo.getModelNumber().length()).getBytes();
        Log.i(EventType.NOR, "modelByte:" + DataUtils.byte2hex(modelByte));

        byte[] hardVerBytes = StringUtils.trimWithByteLen("H10", "H10".length()).getBytes();
        Log.i(EventType.NOR, "hardVerBytes:" + DataUtils.byte2hex(hardVerBytes));

        // The fixed parts are tag 1, length 2, one byte and two ints 8, which gives 12. The length
        // field is the constant 0x15 whatever the model string's length.
        byte[] fileDesc = ByteBuffer.allocate(12 + modelByte.length + hardVerBytes.length + crcSource.length).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) OtaTlvTag.fileDesc.tag)
                .putShort((short) 0x15)
                .put((byte) 0x01)
                .put(modelByte)
                .put(hardVerBytes)
                .putInt(0x67)
                .putInt(sizeSource)
                .put(crcSource)
                .array();

        Log.i(EventType.NOR, "fileDesc:" + DataUtils.byte2hex(fileDesc));

        byte[] tlvContent = ByteBuffer.allocate(fileDesc.length + binDesc.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(fileDesc)
                .put(binDesc)
                .array();

        Log.i(EventType.NOR, "tlvContent:" + DataUtils.byte2hex(tlvContent));
        byte[] otaHeaderCrc = DataUtils.get_crc32_string(tlvContent, true);

        // The hdr record wraps fileDesc and binDesc behind a two-byte length of their total.
        byte[] otaheadContent = ByteBuffer.allocate(3 + tlvContent.length).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) OtaTlvTag.hdr.tag)
                .putShort((short) tlvContent.length)
                .put(tlvContent)
                .array();

        Log.i(EventType.NOR, "otaheadContent:" + DataUtils.byte2hex(otaheadContent));
        // The header CRC covers only the first 99 bytes of the hdr record and replaces the value
        // computed from tlvContent; arraycopy throws if the record is shorter than 99 bytes. If
        // the CRC ahead of the record is four bytes, these are file bytes 4 to 102, the span that
        // replaceTemplate rehashes.
        byte[] otaheadContentBytes = new byte[99];
        System.arraycopy(otaheadContent, 0, otaheadContentBytes, 0, otaheadContentBytes.length);
        otaHeaderCrc = DataUtils.get_crc32_string(otaheadContentBytes, true);

        byte[] header = ByteBuffer.allocate(otaHeaderCrc.length + otaheadContent.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(otaHeaderCrc)
                .put(otaheadContent)
                .array();

        // The file is the CRC-prefixed header followed by tlvBin, uncompressed.
        return mergeBytes(header, tlvBin);
    }

    /**
     * 构建表盘文件（QuickLZ压缩）
     *
     * @param buffer: rgb565数据部分
     * @param filename: 文件名 最大24个字节
     */
    static byte[] compress(byte[] buffer, String filename, DeviceInfo deviceInfo) {
        //最大24个字节
        byte[] tlvnameByte = StringUtils.trimWithByteLen(filename, 24).getBytes();
        ByteBuffer tlvnameByteBuffer = ByteBuffer.allocate(24).put(tlvnameByte);
        tlvnameByteBuffer.flip();

        byte[] tlvdescBuf = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(0x45)
                .putInt(buffer.length)
                .put(tlvnameByteBuffer.array())
                .array();

        byte[] tlvbinCrc = DataUtils.get_crc32_string(buffer, true);
        byte[] tlvverBytes = StringUtils.trimWithByteLen("V001", "V001".length()).getBytes();
        byte[] tlvheader = ByteBuffer.allocate(25 + tlvverBytes.length + tlvbinCrc.length).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) OtaTlvTag.resBinVer.tag)
                .putShort((short) 0x1E)
                .put(tlvverBytes)
                .put((byte) '1')
                .put((byte) '0')
                .putInt(0x7fffffff)
                .putInt(0x45)
                .putInt(buffer.length)
                .put(tlvbinCrc)
                .putInt(0x01)
                .putInt(0x20)
                .array();

        byte[] tlvheaderCrc = DataUtils.get_crc32_string(tlvheader, true);
        byte[] tlvBin = ByteBuffer.allocate(tlvheaderCrc.length + tlvheader.length + tlvdescBuf.length + buffer.length + tlvheader.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(tlvheaderCrc)
                .put(tlvheader)
                .put(tlvdescBuf)
                .put(buffer)
                .put(tlvheader)
                .array();

        int cycles = 0;
        int reside = tlvBin.length;
        int offset = 0;

        // Starts at the uncompressed length and grows if the concatenated chunks come out larger.
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream(tlvBin.length);

        QuickLZ quickLz = new QuickLZ();

        // 按2048字节分块压缩
        while (true) {
            // The last chunk is shorter. For a 5000-byte tlvBin the chunks are 2048, 2048 and 904
            // bytes; offset reaches 6144 after the third and the loop ends. Each chunk is
            // compressed on its own at level 3, and the results are joined without separators.
            byte[] source = new byte[Math.min(2048, tlvBin.length - offset)];
            System.arraycopy(tlvBin, offset, source, 0, source.length);
            byte[] ret = quickLz.compress(source, 3);
            // A null or empty result adds nothing to the output.
            if (ret != null && ret.length > 0) {
                byteBuffer.write(ret, 0, ret.length);
            }
            offset += 2048;
            cycles++;
            if (offset >= reside)
                break;
        }

        byte[] destInfo = byteBuffer.toByteArray();
        byte[] compressedCrc = DataUtils.get_crc32_string(destInfo, true);
        byte[] sourceCrc = DataUtils.get_crc32_string(tlvBin, true);

        // Unlike unCompress, this config carries 0x20 and 0x08 where the uncompressed one has
        // 0x00. It lists the compressed size and CRC before the original size and CRC.
        byte[] otaConfig = ByteBuffer.allocate(28 + compressedCrc.length + sourceCrc.length).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) OtaTlvTag.binCfg.tag)
                .putShort((short) 0x21)
                .put((byte) 0x01)
                .put((byte) 0x20)
                .put((byte) '1')
                .putInt(0x7fffffff)
                .putShort((short) 0x08)
                .putInt(0x67)
                .putInt(destInfo.length)
                .put(compressedCrc)
                .putInt(tlvBin.length)
                .put(sourceCrc)
                .putInt(0x07)
                .array();

        Log.i(EventType.NOR, "otaConfig:" + DataUtils.byte2hex(otaConfig));
        byte[] binDesc = ByteBuffer.allocate(3 + tlvheader.length + otaConfig.length).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) OtaTlvTag.subBinDesc.tag)
                .putShort((short) (tlvheader.length + otaConfig.length))
                .put(tlvheader)
                .put(otaConfig)
                .array();

        byte[] modelByte = StringUtils.trimWithByteLen(deviceInfo.getModelNumber(), deviceInfo.getModelNumber().length()).getBytes();
        byte[] hardVerBytes = StringUtils.trimWithByteLen("H10", "H10".length()).getBytes();
        // fileDesc describes the compressed payload destInfo, not tlvBin.
        byte[] fileDesc = ByteBuffer.allocate(12 + modelByte.length + hardVerBytes.length + compressedCrc.length).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) OtaTlvTag.fileDesc.tag)
                .putShort((short) 0x15)
                .put((byte) 0x01)
                .put(modelByte)
                .put(hardVerBytes)
                .putInt(0x67)
                .putInt(destInfo.length)
                .put(compressedCrc)
                .array();

        byte[] tlvContent = ByteBuffer.allocate(fileDesc.length + binDesc.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(fileDesc)
                .put(binDesc)
                .array();

        byte[] otaHeaderCrc = DataUtils.get_crc32_string(tlvContent);
        byte[] otaheadContent = ByteBuffer.allocate(3 + tlvContent.length).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) OtaTlvTag.hdr.tag)
                .putShort((short) tlvContent.length)
                .put(tlvContent)
                .array();

        // As in unCompress, only the first 99 bytes of the hdr record are hashed, and that value
        // replaces the CRC taken over tlvContent.
        byte[] otaheadContentBytes = new byte[99];
        System.arraycopy(otaheadContent, 0, otaheadContentBytes, 0, otaheadContentBytes.length);
        otaHeaderCrc = DataUtils.get_crc32_string(otaheadContentBytes, true);

        byte[] header = ByteBuffer.allocate(otaHeaderCrc.length + otaheadContent.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(otaHeaderCrc)
                .put(otaheadContent)
                .array();

        // The header is followed by the joined compressed chunks.
        return mergeBytes(header, destInfo);

    }

    // 格式转换: bitmap像素数据到 RGB565 byte[]
    static byte[] imageToRgb565(byte[] imageData, int width, int height) {
        // The input holds four bytes per pixel, row after row, with red, green and blue in the
        // first three; the fourth byte is ignored. imageData must hold at least width*height*4
        // bytes.
        int byteCount = 4;
        int stride = byteCount * width;

        ByteBuffer byteBuffer = ByteBuffer.allocate(width * height * 2 + 4).order(ByteOrder.LITTLE_ENDIAN);
        // The size word holds 4 in the low bits, the width shifted by 10 and the height shifted by
        // 21. For 240 by 240 it is 4 + 245760 + 503316480 = 503562244, written little-endian. A
        // width of 2048 or more would reach the height bits.
        int value = 4 + (width << 10) + (height << 21);
        byteBuffer.putInt(value);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final int index = stride * y + x * byteCount;
                int r = imageData[index] & 0xFF;
                int g = imageData[index + 1] & 0xFF;
                int b = imageData[index + 2] & 0xFF;
                r = roundedDown(r, 5);

                g = roundedDown(g, 6);

                b = roundedDown(b, 5);

                // roundedDown can round past the top step: 255 / 8 = 31.875 rounds to 32, which
                // gives 256, so red is clamped to 248 and green likewise to 252.
                if (r > 248) {
                    r = 248;
                }

                if (g > 252) {
                    g = 252;
                }

                if (b > 248) {
                    b = 248;
                }
                // Packs 5-6-5 bits. r, a multiple of 8 up to 248, fills bits 11 to 15; g, a
                // multiple of 4 up to 252, fills bits 5 to 10; b >>> 3 fills bits 0 to 4. For
                // (200, 100, 50), b rounds to 48, which gives 51200 | 800 | 6 = 0xCB26.
                int rgb = (r << 8 | g << 3 | b >>> 3);
                // The switch affects only the pixels, because the size word has already been
                // written little-endian; each pixel is stored high byte first.
                byteBuffer.order(ByteOrder.BIG_ENDIAN);
                byteBuffer.putShort((short) rgb);
            }
        }


        return byteBuffer.array();
    }

    /**
     * Rounds to the nearest multiple of 2^(8 - precision), with halves going down. The ones digit
     * of tmp*10 is ten times the fraction, so the value rounds up only when the fraction is above
     * 0.5. With precision 5, 50 / 8 = 6.25 gives 48 and 53 / 8 = 6.625 gives 56.
     */
    static int roundedDown(double input, int precision) {
        int a = 1 << (8 - precision);
        final double tmp = input / (double) a;
        double max = Math.floor(tmp);
        int m = (int) max;
        double last = (tmp * 10) % 10;
        if (last > 5) {
            m = m + 1;
        }
        return (m * a);
    }

    /**
     * Joins the arrays in argument order. A null argument list gives an empty array, but a null
     * element throws NullPointerException.
     */
    static byte[] mergeBytes(byte[]... bufList) {
        if (bufList == null) {
            return new byte[0];
        }
        int size = 0;
        for (int i = 0; i < bufList.length; i++) {
            size += bufList[i].length;
        }
        final byte[] retBuf = new byte[size];
        int index = 0;
        for (int i = 0; i < bufList.length; i++) {
            byte[] buf = bufList[i];
            for (int j = 0; j < buf.length && index < size; index++, j++) {
                retBuf[index] = buf[j];
            }
        }
        return retBuf;
    }

    /**
     * Each tag is the first byte of a TLV record built by unCompress and compress.
     */
    enum OtaTlvTag {
        hdr(0x20), fileDesc(0x01), subBinDesc(0x22), binCfg(0x03), codeBinVer(0x04), resBinVer(0x05);
        int tag;

        OtaTlvTag(int i) {
            this.tag = i;
        }
    }


    /**
     * Downloads one picture from url and keeps it in bitmap, so later getData subscriptions on the
     * same instance reuse it instead of downloading again.
     */
    public static class Image {
        private String url;
        private int bgWidth;
        private int bgHeight;
        private int preWidth;
        private int preHeight;
        private Bitmap bitmap;
        private Context context;

        public Image(String url, int bgWidth, int bgHeight, int preWidth, int preHeight, Context context) {
            this.url = url;
            this.bgWidth = bgWidth;
            this.bgHeight = bgHeight;
            this.preWidth = preWidth;
            this.preHeight = preHeight;
            this.context = context;
        }

        /**
         * Emits one list: index 0 is the background scaled to bgWidth x bgHeight and index 1 is
         * the preview at preWidth x preHeight. Each is ARGB_8888 bytes of width*height*4, the
         * layout imageToRgb565 reads.
         */
        private Observable<List<byte[]>> getData() {
            return getBitmap().flatMap(bt -> Observable.create(emitter -> {

                List<byte[]> list = new ArrayList<>();

                /**背景图片**/
                Bitmap bmCut = zoomImg(bt, bgWidth, bgHeight);
                ByteBuffer bgSplice = ByteBuffer.allocate(bmCut.getByteCount());
                bmCut.copyPixelsToBuffer(bgSplice);
                byte[] bgArray = bgSplice.array();
                list.add(bgArray);

                /**预览图片**/
                Bitmap pvCut = zoomImg(bt, preWidth, preHeight);
                ByteBuffer pvSplice = ByteBuffer.allocate(pvCut.getByteCount());
                pvCut.copyPixelsToBuffer(pvSplice);
                byte[] pvArray = pvSplice.array();
                list.add(pvArray);

                emitter.onNext(list);
            }));
        }



        /**
         * Only an empty cache starts a download. The local bitmap inside the block hides the
         * field, so after the block the field is what gets emitted. URL and I/O errors go to
         * onError and nothing is cached.
         */
        private Observable<Bitmap> getBitmap() {
            return Observable.create(emitter -> {
                if (bitmap == null) {
                    URL myFileUrl = null;
                    Bitmap bitmap = null;
                    try {
                        myFileUrl = new URL(url);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        emitter.onError(e);
                        return;
                    }
                    try {
                        HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
                        conn.connect();
                        InputStream is = conn.getInputStream();
                        bitmap = BitmapFactory.decodeStream(is);
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        emitter.onError(e);
                        return;
                    }
                    this.bitmap = bitmap;
                }

                emitter.onNext(bitmap);
            });
        }


        /**
         * Stretches to exactly newWidth x newHeight, scaling each axis on its own, so the aspect
         * ratio is not kept: a 480 x 360 source scaled to 240 x 240 uses factors 0.5 and about
         * 0.667.
         */
        private Bitmap zoomImg(final Bitmap bm, int newWidth, int newHeight) {
            // 获得图片的宽高
            int width = bm.getWidth();
            int height = bm.getHeight();
            // 计算缩放比例
            float scaleWidth = (newWidth * 1.0f) / width;
            float scaleHeight = (newHeight * 1.0f) / height;
            // 取得想要缩放的matrix参数
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight, 0, 0);
            // 得到新的图片
            Bitmap bmpRet = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmpRet);
            Paint paint = new Paint();
            canvas.drawBitmap(bm, matrix, paint);
            return bmpRet;
        }
    }


}
