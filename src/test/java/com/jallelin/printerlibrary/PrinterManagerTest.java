/*
 * Checks PrinterManager by the exact bytes it writes. Each test gets a new port file in its own
 * temporary folder, makes calls directly or through assertSends, and reads the whole file back as
 * hex with sent(). Queries take their answers from a file named after the port with .reply added,
 * which reply() writes before the call. The manager is a singleton, so @Before reopens it on the
 * new path to keep each test's bytes in its own file.
 */
package com.jallelin.printerlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import android.view.View;

import com.jallelin.printerlibrary.common.ByteUtils;
import com.jallelin.printerlibrary.common.Printer_Params.ALIGN;
import com.jallelin.printerlibrary.common.Printer_Params.BAR_TEXT_POS;
import com.jallelin.printerlibrary.common.Printer_Params.TEXT_ENLARGE;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.IntSupplier;

/**
 * Drives PrinterManager on a port file of the libRskApi stand-in (stubs/) and checks the bytes
 * that reach it; the printer's answers are written to the port's .reply file.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final PrinterManager pm = PrinterManager.getInstance();
    private String port;

    @Before
    public void openPort() {
        port = new File(folder.getRoot(), "ttyS1").getPath();
        assertTrue(pm.openPort(port, 115200));
    }

    private String sent() throws Exception {
        // Reading does not change the file, so sent() can be called again after further calls.
        byte[] bytes = Files.readAllBytes(new File(port).toPath());
        return ByteUtils.Bytes2HexString(bytes, bytes.length);
    }

    private void reply(byte... answer) throws Exception {
        // Files.write replaces any earlier answer file as a whole.
        Files.write(new File(port + ".reply").toPath(), answer);
    }

    /** Empties the port, makes each call, which must return 0, and compares what was sent. */
    private void assertSends(String hex, IntSupplier... calls) throws Exception {
        pm.openPort(port, 115200);
        for (IntSupplier call : calls) {
            assertEquals(0, call.getAsInt());
        }
        // The bytes of all the calls are compared as one string, so the order of the calls counts
        // as well.
        assertEquals(hex, sent());
    }

    private static Bitmap bitmap(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void getInstanceKeepsOneManager() {
        assertSame(pm, PrinterManager.getInstance());
    }

    @Test
    public void portAndPowerCalls() throws Exception {
        assertEquals(0, pm.powerOn());
        assertEquals(0, pm.powerOff());
        // A port inside a folder that does not exist fails to open, and openPort reports that as
        // false without throwing.
        assertFalse(pm.openPort(new File(folder.getRoot(), "none/ttyS1").getPath(), 115200));
        assertTrue(pm.openPort(port, 115200));

        reply((byte) 0x41, (byte) 0x42);
        pm.PrintInit();
        pm.test();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PrinterManager");
        // test() reads the answer and logs it as hex under the PrinterManager tag, so bytes 0x41
        // 0x42 appear as 4142.
        assertEquals("4142", logs.get(logs.size() - 1).msg);

        pm.PrintInit();
        assertEquals(0, pm.clearPort());
        // After clearPort a direct read gets 0 bytes, even though an answer file was written
        // earlier.
        assertEquals(0, PrinterPort.read(new byte[8], 8));

        assertEquals(0, pm.closePort());
        pm.PrintInit();
        // Only the two PrintInit calls made while the port was open appear; test() and clearPort
        // wrote nothing, and the call after closePort added nothing.
        assertEquals("1B401B40", sent());
    }

    @Test
    public void paperAndTextSettings() throws Exception {
        assertSends("1B40", pm::PrintInit);
        assertSends("1B4A05", () -> pm.PrintDotLines(5));
        assertSends("1B6402", () -> pm.PrintLines(2));
        assertSends("1B4B08", () -> pm.PrintBackDot(8));
        // Each argument goes out as a single byte, so 24 dots appears as 0x18.
        assertSends("1B3318", () -> pm.PrintSetDotLine(24));
        assertSends("1B61001B61011B6102", () -> pm.PrintSetLayout(ALIGN.LEFT),
                () -> pm.PrintSetLayout(ALIGN.CENTER), () -> pm.PrintSetLayout(ALIGN.RIGHT));
        assertSends("1D21001D21011D21101D2111", () -> pm.PrintFontMagnify(TEXT_ENLARGE.NORMAL),
                () -> pm.PrintFontMagnify(TEXT_ENLARGE.DOUBLE_HEIGHT),
                () -> pm.PrintFontMagnify(TEXT_ENLARGE.DOUBLE_WIDTH),
                () -> pm.PrintFontMagnify(TEXT_ENLARGE.DOUBLE));
        assertSends("1D4201", () -> pm.PrintSetColor(1));
        assertSends("1F4301", () -> pm.PrintClearBuff(1));
        assertSends("1F4405", () -> pm.printConcentration(5));
        assertSends("1254", pm::PrintSelfInspection);
    }

    @Test
    public void blackLabel() throws Exception {
        assertSends("1F4201", pm::OpenBlackSearch);
        assertSends("1F4200", pm::closeBlackSearch);
        assertSends("1D0C", pm::PrintBlackSearch);
    }

    @Test
    public void printCharsSendsGbkInPackets() throws Exception {
        // GBK text goes out as plain bytes, two per character here, with no command in front of
        // them.
        assertSends("B4F2D3A1", () -> pm.PrintChars("打印"));
        // Empty and null text both return 0 and send nothing.
        assertSends("", () -> pm.PrintChars(""), () -> pm.PrintChars(null));
        // 130 bytes go out as packets of 64, 64 and 2, all of them in order.
        assertSends(new String(new char[130]).replace("\0", "61"),
                () -> pm.PrintChars(new String(new char[130]).replace('\0', 'a')));
    }

    @Test
    public void barcodes() throws Exception {
        assertSends("1D6804", () -> pm.PrintSet1DHeight(4));
        assertSends("1D7702", () -> pm.PrintSet1DWidth(2));
        assertSends("1D48001D48011D48021D4803", () -> pm.SetTextPosition(BAR_TEXT_POS.NONE),
                () -> pm.SetTextPosition(BAR_TEXT_POS.ABOVE), () -> pm.SetTextPosition(BAR_TEXT_POS.BELOW),
                () -> pm.SetTextPosition(BAR_TEXT_POS.BOTH));
        // The length byte 06 is the 4 data bytes plus the two code set bytes 7B 42.
        assertSends("1D6B49067B4241423132", () -> pm.PrintCode128("AB12"));
    }

    @Test
    public void upcaAddsItsCheckDigitAndRefusesBadInput() throws Exception {
        // The header 1D 6B 41 0C is followed by the 11 digits 03600029145 and the check digit 2,
        // all in ASCII.
        String upca = "1D6B410C303336303030323931343532";
        assertSends(upca, () -> pm.printUPCA("03600029145"));
        // A wrong 12th digit is replaced, so both inputs produce the same bytes.
        assertSends(upca, () -> pm.printUPCA("036000291459"));
        // Null, 10 digits, 13 digits and a letter are each refused with -1.
        for (String bad : new String[]{null, "0360002914", "0360002914521", "0360002914a"}) {
            assertEquals(-1, pm.printUPCA(bad));
        }
        // Only the second call's bytes are present after the refusals, so refused input sends
        // nothing.
        assertEquals(upca, sent());
    }

    @Test
    public void qrCode() throws Exception {
        // Stores the 2-byte payload with the length 05 00, then sends the print command.
        assertSends("1D286B050031503068691D286B0300315130", () -> pm.PrintQR("hi"));
        // Empty or null data returns 0 without storing or printing anything.
        assertSends("", () -> pm.PrintQR(""), () -> pm.PrintQR(null));
        // Module size 6, version 5 and correction level 3 end in 06, 05 and 33.
        assertSends("1D286B03003143061D286B03003176051D286B0300314533", () -> pm.PrintQRWidth(6),
                () -> pm.PrintQRPixel(5), () -> pm.PrintQRCorrection(3));
    }

    @Test
    public void printBitmapPacksDarkPixels() throws Exception {
        Bitmap image = bitmap(10, 2, Color.TRANSPARENT);
        image.setPixel(0, 0, Color.BLACK);
        image.setPixel(9, 0, Color.BLACK);
        image.setPixel(1, 1, Color.argb(127, 0, 0, 0));
        image.setPixel(2, 1, Color.rgb(127, 127, 127));
        image.setPixel(3, 1, Color.rgb(128, 128, 128));
        image.setPixel(4, 1, Color.WHITE);
        // The expected raster is 80 40 20 00. In row 0, x 0 sets the high bit of byte 0 and x 9
        // sets bit 6 of byte 1. In row 1 only x 2 is dark: x 1 is under half opacity, x 3 has a
        // gray of 128, and x 4 is white.
        assertSends("1D7630000200020080402000", () -> pm.PrintBitmap(image));
    }

    @Test
    public void printBitmapScaleKeeps384Dots() throws Exception {
        assertEquals(-101, pm.PrintBitmapScale(null));
        // 768 x 2 is halved to 384 x 1, which gives a row width of 0x30 = 48 bytes and a height of
        // 1, followed by 48 FF bytes.
        assertSends("1D763000300001" + "00" + "FF".repeat(48), () -> pm.PrintBitmapScale(bitmap(768, 2, Color.BLACK)));
        // A 1 x 1 image is not enlarged: it prints as one row byte, 0x80, for its single dark
        // pixel.
        assertSends("1D7630000100010080", () -> pm.PrintBitmapScale(bitmap(1, 1, Color.BLACK)));
    }

    @Test
    public void printBitmapByView() throws Exception {
        assertEquals(-101, pm.PrintBitmapByView(null));
        View view = new View(RuntimeEnvironment.getApplication());
        view.setMinimumWidth(16);
        view.setMinimumHeight(1);
        view.setBackgroundColor(Color.BLACK);
        // A 16 x 1 black view is drawn into a bitmap and printed as two FF bytes.
        assertSends("1D76300002000100FFFF", () -> pm.PrintBitmapByView(view));
    }

    @Test
    public void printBase64Image() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap(8, 1, Color.BLACK).compress(Bitmap.CompressFormat.PNG, 100, png);
        String base64 = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        // An 8 x 1 black PNG is accepted with or without the data URI prefix and prints as a
        // single FF byte.
        assertSends("1D76300001000100FF", () -> pm.printBase64Image("data:image/png;base64," + base64));
        assertSends("1D76300001000100FF", () -> pm.printBase64Image(base64));
        // Neither of these strings yields an image: both return -1, and the port still holds only
        // the second print.
        assertEquals(-1, pm.printBase64Image("@@@"));
        assertEquals(-1, pm.printBase64Image("aGVsbG8="));
        assertEquals("1D76300001000100FF", sent());
    }

    @Test
    public void getStatusReadsTheAnswer() throws Exception {
        // With no answer file, getStatus returns null instead of a map.
        assertNull(pm.getStatus());
        reply((byte) 0, (byte) 0x40, (byte) 12);
        // An answer of 00 40 0C sets both flags, and an answer of all zeros clears them.
        assertEquals("{overheating=true, lackOfPaper=true}", String.valueOf(pm.getStatus()));
        reply((byte) 0, (byte) 0, (byte) 0);
        assertEquals("{overheating=false, lackOfPaper=false}", String.valueOf(pm.getStatus()));
        // Every getStatus call sends 1D 61 00, including the one that got no answer.
        assertEquals("1D61001D61001D6100", sent());
    }

    @Test
    public void paperAndLabelQueries() throws Exception {
        // With no answer checkPaper is false; only the answer 12, which ESC documents as paper
        // out, makes it true.
        assertFalse(pm.checkPaper());
        reply((byte) 12);
        assertTrue(pm.checkPaper());
        reply((byte) 0);
        assertFalse(pm.checkPaper());
        reply("label:Enable".getBytes());
        // The label check accepts Enable with a capital E, and disable gives false.
        assertTrue(pm.checkLabelPaper());
        reply("label:disable".getBytes());
        assertFalse(pm.checkLabelPaper());
        // Each checkPaper call sends the status request 10 04 04, and each label check sends 1F
        // 62.
        assertEquals("100404100404100404" + "1F621F62", sent());
    }

    @Test
    public void temperatureAndVersionQueries() throws Exception {
        byte[] status = new byte[50];
        reply((byte) 0x2A);
        // Returns the number of bytes read, 1, and leaves the answer in the caller's buffer.
        assertEquals(1, pm.PrintQueryTemperature(status));
        assertEquals(0x2A, status[0]);
        reply("V2.0".getBytes());
        assertEquals("V2.0", pm.getVersion());
        assertEquals("1F741F76", sent());
    }

    @Test
    public void concentrationLevel() throws Exception {
        // No answer file gives -1.
        assertEquals(-1, pm.getConcentrationLevel());
        reply("level:3".getBytes());
        // getprintConcentration returns the byte count of level:3, which is 7.
        assertEquals(7, pm.getprintConcentration(new byte[50]));
        // getConcentrationLevel reads the number after the colon.
        assertEquals(3, pm.getConcentrationLevel());
        reply("fast".getBytes());
        // An answer without the level prefix, or with something other than a number after it,
        // gives -1.
        assertEquals(-1, pm.getConcentrationLevel());
        reply("level:x".getBytes());
        assertEquals(-1, pm.getConcentrationLevel());
        // All five calls, the failed ones included, sent the query 1F 64.
        assertEquals("1F64".repeat(5), sent());
    }

    @Test
    public void updateSendsTheBinFile() throws Exception {
        File dir = folder.newFolder("update");
        // An empty folder and a missing path both give -1.
        assertEquals(-1, pm.update(dir.getPath()));
        assertEquals(-1, pm.update(new File(dir, "none").getPath()));
        Files.write(new File(dir, "fw.bin").toPath(), new byte[]{1, 2, 3});
        reply("V2.0".getBytes());
        assertEquals(0, pm.update(dir.getPath()));
        // The image goes out after 1F 55 and its length 03 00 00 00, and the version query 1F 76
        // follows it.
        assertEquals("1F5503000000010203" + "1F76", sent());
        // A printer that stops answering the version query ends the update with -1.
        new File(port + ".reply").delete();
        // Runs on a daemon thread with a 60-second limit, so an update that keeps waiting fails
        // the test instead of hanging the run or keeping the JVM alive.
        FutureTask<Integer> update = new FutureTask<>(() -> pm.update(dir.getPath()));
        Thread thread = new Thread(update);
        thread.setDaemon(true);
        thread.start();
        assertEquals(-1, (int) update.get(60, TimeUnit.SECONDS));
    }
}
