/*
 * Robolectric tests for the album dial file that DialFactory.createAlbumDialFile writes, from raw
 * RGBA arrays, from an image downloaded through a local HttpServer, or patched into a template
 * byte array. For the compressed output, readDial checks the 103-byte file header's model name,
 * sizes and CRCs. It then expands the stream with unpack, which reads the block format these tests
 * assume, and returns the pixel section for byte-exact comparison. Template output is checked
 * directly at fixed offsets, and the CRC table there implies an order in which the CRCs must be
 * written. The rgba, crc and le helpers build inputs and read fields.
 */
package com.calrovia.android.ble.device.band.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.calrovia.android.ble.core.utils.DataUtils;
import com.calrovia.android.ble.core.valueobject.DeviceInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The album dial file DialFactory writes: compressed from pixel data, or patched into a template.
 * Images are 40x40 and 20x20: 4008 bytes of pixels in a 4110-byte package, whose last 14 bytes
 * need a third 2048-byte chunk.
 */
@RunWith(RobolectricTestRunner.class)
public class DialFactoryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void pixelDataBecomesRgb565InCompressedPackage() throws Exception {
        // Every pixel has one color, so each RGB565 value below can be worked out by hand.
        byte[] bgData = rgba(40 * 40, 255, 128, 13);
        byte[] previewData = rgba(20 * 20, 13, 255, 0);

        String path = DialFactory.createAlbumDialFile(context, deviceInfo(), bgData, previewData, 40, 40, 20, 20, null)
                .blockingFirst();

        assertEquals(new File(context.getExternalCacheDir(), "WatchFace-Custom.lsf").getPath(), path);
        // 255 rounds to 256, held at 248 (252 in green); 13 rounds to 16 in red and blue.
        ByteBuffer expected = ByteBuffer.allocate(4008).order(ByteOrder.LITTLE_ENDIAN).putInt(4 + (40 << 10) + (40 << 21));
        // Single-byte puts ignore the buffer's order, so each pixel is written high byte first.
        // 0xFC02 is red 31 (248), green 32 (128 >> 2) and blue 2 (16 >> 3).
        for (int i = 0; i < 40 * 40; i++) expected.put((byte) 0xFC).put((byte) 0x02);
        expected.putInt(4 + (20 << 10) + (20 << 21));
        // 0x17E0 is red 2 (13 rounded to 16), green 63 (255 held at 252) and blue 0.
        for (int i = 0; i < 20 * 20; i++) expected.put((byte) 0x17).put((byte) 0xE0);
        assertArrayEquals(expected.array(), readDial(path));
    }

    @Test
    public void imageFromUrlIsDownloadedScaledAndPackaged() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system choose a free port, which is read back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bg.png", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(png.toByteArray());
            }
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/bg.png";
            DialFactory.Image image = new DialFactory.Image(url, 40, 40, 20, 20, context);

            byte[] pixels = readDial(DialFactory.createAlbumDialFile(context, deviceInfo(), image, null).blockingFirst());

            // One request shows the image is fetched once, although both the 40x40 and the 20x20
            // image come from it.
            assertEquals(1, requests.get());
            assertEquals(4008, pixels.length);
            assertEquals(4 + (40 << 10) + (40 << 21), le(pixels, 0));
            // The preview header follows the background: 4 + 40 * 40 * 2 = 3204.
            assertEquals(4 + (20 << 10) + (20 << 21), le(pixels, 3204));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void templateGetsImagesAndEachCrcOverItsRange() throws Exception {
        // The seeded random template makes the bytes around each patch known, so the test can
        // check that nothing past the images changed.
        byte[] template = new byte[681040];
        new Random(7).nextBytes(template);
        File templateFile = new File(context.getCacheDir(), "template.lsf");
        Files.write(templateFile.toPath(), template);
        byte[] preview = rgba(300, 1, 2, 3);
        byte[] bg = rgba(500, 4, 5, 6);

        String path = DialFactory.createAlbumDialFile(context, deviceInfo(), bg, preview, 0, 0, 0, 0,
                Files.readAllBytes(templateFile.toPath())).blockingFirst();

        byte[] file = Files.readAllBytes(Paths.get(path));
        assertEquals(template.length, file.length);
        // With a template, the given arrays are copied in as they are, without RGB565 conversion:
        // the preview goes at 2577 and the background at 160277.
        assertArrayEquals(preview, Arrays.copyOfRange(file, 2577, 2577 + preview.length));
        assertArrayEquals(bg, Arrays.copyOfRange(file, 160277, 160277 + bg.length));
        assertEquals(template[2577 + preview.length], file[2577 + preview.length]);
        // {where, first byte, last byte} of each CRC the template gets
        int[][] crcs = {{204, 2577, 680978}, {681011, 2577, 680978}, {680979, 176, 2576}, {172, 176, 2576},
                {681036, 172, 681014}, {128, 172, 681014}, {55, 172, 681014}, {103, 107, 139},
                {95, 103, 681039}, {87, 103, 681039}, {27, 103, 681039}, {0, 4, 102}};
        for (int[] crc : crcs) {
            // The table's last byte is inclusive, while crc takes an exclusive end, hence the +1.
            assertArrayEquals("CRC at " + crc[0], crc(file, crc[1], crc[2] + 1), Arrays.copyOfRange(file, crc[0], crc[0] + 4));
        }
    }

    @Test
    public void noisyPixelsThatDoNotCompressStillMakeADial() throws Exception {
        // readDial is not used here because it requires the stream to be under half the unpacked
        // size, which random pixels cannot reach.
        byte[] bgData = new byte[40 * 40 * 4];
        byte[] previewData = new byte[20 * 20 * 4];
        Random random = new Random(3);
        random.nextBytes(bgData);
        random.nextBytes(previewData);

        String path = DialFactory.createAlbumDialFile(context, deviceInfo(), bgData, previewData, 40, 40, 20, 20, null)
                .blockingFirst();

        byte[] file = Files.readAllBytes(Paths.get(path));
        byte[] stream = Arrays.copyOfRange(file, 103, file.length);
        assertEquals(stream.length, le(file, 23));
        byte[] bin = unpack(stream);
        // Random data makes the stream longer than its input, but the dial is still produced and
        // must unpack to the same pixels.
        assertTrue("not compressed", stream.length > bin.length);
        assertArrayEquals(DialFactory.mergeBytes(DialFactory.imageToRgb565(bgData, 40, 40),
                DialFactory.imageToRgb565(previewData, 20, 20)), Arrays.copyOfRange(bin, 69, bin.length - 33));
    }

    @Test
    public void imageFromUrlGoesIntoTheTemplateAsRgb565() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bg.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(png.toByteArray());
            }
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/bg.png";
            byte[] template = new byte[681040];
            new Random(7).nextBytes(template);

            String path = DialFactory.createAlbumDialFile(context, deviceInfo(),
                    new DialFactory.Image(url, 40, 40, 20, 20, context), template.clone()).blockingFirst();

            // each image as the compressed package has it: 4-byte header, then 2 bytes a pixel
            byte[] file = Files.readAllBytes(Paths.get(path));
            // Unlike raw arrays, a downloaded image goes into the template as RGB565 with its
            // 4-byte size header.
            assertEquals(4 + (20 << 10) + (20 << 21), le(file, 2577));
            // 2577 + 4 + 800 is the first byte after the preview, which must still hold the
            // template's byte.
            assertEquals(template[2577 + 4 + 20 * 20 * 2], file[2577 + 4 + 20 * 20 * 2]);
            assertEquals(4 + (40 << 10) + (40 << 21), le(file, 160277));
            assertEquals(template[160277 + 4 + 40 * 40 * 2], file[160277 + 4 + 40 * 40 * 2]);
        } finally {
            server.stop(0);
        }
    }

    /**
     * Checks the 103-byte header's sizes and CRCs against the compressed stream after it and the
     * package that stream unpacks to, and returns the pixel part of the package.
     */
    private static byte[] readDial(String path) throws Exception {
        byte[] file = Files.readAllBytes(Paths.get(path));
        // The first 4 bytes are a CRC over the rest of the 103-byte header (bytes 4 to 102).
        assertArrayEquals(crc(file, 4, 103), Arrays.copyOf(file, 4));
        assertEquals("BAND5", new String(file, 11, 5));
        byte[] stream = Arrays.copyOfRange(file, 103, file.length);
        // The stream's size and CRC appear twice, at 23/27 and at 83/87; the unpacked size and its
        // CRC sit at 91 and 95.
        assertEquals(stream.length, le(file, 23));
        assertEquals(stream.length, le(file, 83));
        assertArrayEquals(crc(stream, 0, stream.length), Arrays.copyOfRange(file, 27, 31));
        assertArrayEquals(crc(stream, 0, stream.length), Arrays.copyOfRange(file, 87, 91));

        byte[] bin = unpack(stream);
        assertEquals(bin.length, le(file, 91));
        assertArrayEquals(crc(bin, 0, bin.length), Arrays.copyOfRange(file, 95, 99));
        assertTrue("compressed", stream.length < bin.length / 2);
        // bin: CRC of the 33-byte TLV header, that header (as in the file header), 32-byte
        // descriptor, pixels, the header again
        byte[] tlvHeader = Arrays.copyOfRange(file, 34, 67);
        assertArrayEquals(crc(tlvHeader, 0, 33), Arrays.copyOf(bin, 4));
        assertArrayEquals(tlvHeader, Arrays.copyOfRange(bin, 4, 37));
        assertArrayEquals(tlvHeader, Arrays.copyOfRange(bin, bin.length - 33, bin.length));
        // 4-byte CRC, 33-byte header and 32-byte descriptor put the pixels at offset 69, with the
        // 33-byte header repeated at the end; 4008 + 69 + 33 gives the 4110-byte package.
        byte[] pixels = Arrays.copyOfRange(bin, 69, bin.length - 33);
        assertEquals(pixels.length, le(tlvHeader, 17));
        assertArrayEquals(crc(pixels, 0, pixels.length), Arrays.copyOfRange(tlvHeader, 21, 25));
        return pixels;
    }

    /** Unpacks the stand-in's blocks: level, block size, source size, then literal runs and back-references. */
    private static byte[] unpack(byte[] stream) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The size at at+1 covers the whole block including its 9-byte header, so it also steps to
        // the next block.
        for (int at = 0; at < stream.length; at += le(stream, at + 1)) {
            byte[] block = new byte[le(stream, at + 5)];
            int n = 0;
            for (int i = at + 9; i < at + le(stream, at + 1); ) {
                int token = stream[i++] & 0xFF;
                // Tokens below 0x80 copy token+1 literal bytes. Higher tokens copy (token & 0x7F)
                // + 3 bytes from a little-endian distance back, byte by byte so overlaps repeat.
                // For example, 0x82 with distance 1 gives five copies of the previous byte.
                if (token < 0x80) {
                    System.arraycopy(stream, i, block, n, token + 1);
                    n += token + 1;
                    i += token + 1;
                } else {
                    int distance = (stream[i] & 0xFF) | (stream[i + 1] & 0xFF) << 8;
                    i += 2;
                    for (int k = 0; k < (token & 0x7F) + 3; k++, n++) block[n] = block[n - distance];
                }
            }
            // Every block must fill exactly its declared source size.
            assertEquals(block.length, n);
            out.write(block, 0, n);
        }
        return out.toByteArray();
    }

    private static DeviceInfo deviceInfo() {
        DeviceInfo deviceInfo = new DeviceInfo("00:11:22:33:44:55");
        // "BAND5" is the model name that readDial expects at header offset 11.
        deviceInfo.setModelNumber("BAND5");
        return deviceInfo;
    }

    private static byte[] rgba(int pixels, int r, int g, int b) {
        ByteBuffer buffer = ByteBuffer.allocate(pixels * 4);
        // Alpha is always 0xFF; only red, green and blue vary between tests.
        for (int i = 0; i < pixels; i++) buffer.put((byte) r).put((byte) g).put((byte) b).put((byte) 0xFF);
        return buffer.array();
    }

    private static byte[] crc(byte[] data, int from, int to) {
        // The end index is exclusive, as with Arrays.copyOfRange.
        return DataUtils.get_crc32_string(Arrays.copyOfRange(data, from, to), true);
    }

    private static int le(byte[] data, int at) {
        // Reads the 4-byte little-endian int starting at that offset.
        return ByteBuffer.wrap(data, at, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }
}
