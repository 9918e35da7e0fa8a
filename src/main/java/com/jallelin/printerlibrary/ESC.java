/*
 * Builds raw printer commands from integer codes and writes them out, returning the result of the
 * port call. bytes() narrows int codes to bytes, and send(command, data, len) appends a payload so
 * that command and payload leave in one write. Queries go through query(), which writes the
 * request and then polls PrinterPort.read for the answer. Enum arguments become bytes through
 * their ordinal, so the order of the enum constants fixes the bytes. A QR payload must be stored
 * with downloadBitmapToCache before printQR_code prints it.
 */
package com.jallelin.printerlibrary;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.jallelin.printerlibrary.common.Printer_Params;

import java.nio.charset.StandardCharsets;

/**
 * The printer's commands: each builds its bytes and hands them to PrinterPort.sendCtl. ESC/POS
 * where it has the command; the 1F codes are this printer's own.
 */
public class ESC {

    /**
     * Indexed by TEXT_ENLARGE ordinal, so NORMAL, DOUBLE_HEIGHT, DOUBLE_WIDTH and DOUBLE send
     * 0x00, 0x01, 0x10 and 0x11; this table must follow any change to the enum's order.
     */
    private static final byte[] TEXT_ENLARGE_CODES = {0x00, 0x01, 0x10, 0x11};

    private static ESC sESC;

    private ESC() {

    }

    /**
     * Creates the one instance on first use; synchronized so two threads calling first cannot each
     * create one.
     */
    public static synchronized ESC getInstance() {
        if (sESC == null) {
            sESC = new ESC();
        }
        return sESC;
    }

    /**
     * The cast keeps only the low 8 bits, so 0x1234 becomes 0x34; callers split a length by
     * passing n and n >> 8.
     */
    private static byte[] bytes(int... codes) {
        byte[] buf = new byte[codes.length];
        for (int i = 0; i < codes.length; i++) {
            buf[i] = (byte) codes[i];
        }
        return buf;
    }

    /**
     * Joins the command and the first len bytes of data so both go out in a single sendCtl write;
     * data shorter than len makes arraycopy throw IndexOutOfBoundsException.
     */
    private static int send(byte[] command, byte[] data, int len) {
        byte[] buf = new byte[command.length + len];
        System.arraycopy(command, 0, buf, 0, command.length);
        System.arraycopy(data, 0, buf, command.length, len);
        return PrinterPort.sendCtl(buf, buf.length);
    }

    private static int send(int... codes) {
        return send(bytes(codes), new byte[0], 0);
    }

    /**
     * Sends a query, then reads the answer into buf, polling up to 8 more times, 5 ms apart.
     *
     * @return the number of bytes read, 0 when none came
     */
    private static int query(byte[] buf, int len, int... codes) {
        // The send result is ignored; only the read count reaches the caller.
        send(codes);
        int readLength = PrinterPort.read(buf, len);
        // At most 9 reads in all, with 5 ms sleeps between them, so a silent printer costs about
        // 40 ms.
        for (int retries = 0; readLength <= 0 && retries < 8; retries++) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Restores the interrupt flag; every later sleep in this loop then throws at once,
                // so the remaining reads run without waiting.
                Thread.currentThread().interrupt();
            }
            readLength = PrinterPort.read(buf, len);
        }
        return Math.max(readLength, 0);
    }

    public int Init() {
        return send(0x1B, 0x40);
    }

    public int printChar(byte[] buf) {
        return PrinterPort.sendCtl(buf, buf.length);
    }

    public int printFeedDots(int n) {
        return send(0x1B, 0x4A, n);
    }

    public int printFeedLines(int n) {
        return send(0x1B, 0x64, n);
    }

    public int printBackDots(int n) {
        return send(0x1B, 0x4B, n);
    }

    public int setLinespace(int n) {
        return send(0x1B, 0x33, n);
    }

    public int setAlign(Printer_Params.ALIGN align) {
        return send(0x1B, 0x61, align.ordinal());
    }

    public int setFontEnlarge(Printer_Params.TEXT_ENLARGE size) {
        return send(0x1D, 0x21, TEXT_ENLARGE_CODES[size.ordinal()]);
    }

    /**
     * @param color 1 white on black, 0 off
     */
    public int setHighlight(int color) {
        return send(0x1D, 0x42, color);
    }

    public int set1DHeight(int n) {
        return send(0x1D, 0x68, n);
    }

    public int set1DWidth(int n) {
        return send(0x1D, 0x77, n);
    }

    public int setTextPosition(Printer_Params.BAR_TEXT_POS pos) {
        return send(0x1D, 0x48, pos.ordinal());
    }

    /**
     * Code128 in code set B.
     */
    public int CODE128_base(String data) {
        byte[] buf = data.getBytes(StandardCharsets.US_ASCII);
        // The length byte counts the data plus the two code set bytes 0x7B 0x42, so "AB12" gives 4
        // + 2 = 6.
        return send(bytes(0x1D, 0x6B, 0x49, buf.length + 2, 0x7B, 0x42), buf, buf.length);
    }

    /**
     * UPC-A from 11 digits, or 12 whose last is replaced by the computed check digit.
     *
     * @return -1, sending nothing, for anything but 11 or 12 digits
     */
    public int UPCA_auto(String upca) {
        if (upca == null || !upca.matches("[0-9]{11,12}")) {
            return -1;
        }
        int sum = 0;
        // Weights the 1st, 3rd, and so on up to the 11th digit by 3; for 03600029145 the sum is
        // 0+3+18+0+0+0+6+9+3+4+15 = 58.
        for (int i = 0; i < 11; i++) {
            int digit = upca.charAt(i) - '0';
            sum += i % 2 == 0 ? 3 * digit : digit;
        }
        // The outer % 10 turns a check value of 10 into 0 when the sum is a multiple of 10; for a
        // sum of 58 it gives (10 - 8) % 10 = 2, so the code is 036000291452.
        String code = upca.substring(0, 11) + (10 - sum % 10) % 10;
        return send(bytes(0x1D, 0x6B, 0x41, 0x0C), code.getBytes(StandardCharsets.US_ASCII), 12);
    }

    /**
     * Stores the QR payload in the printer.
     */
    public int downloadBitmapToCache(byte[] buf, int len) {
        // Two length bytes, low byte first, count the payload plus the three bytes 0x31 0x50 0x30
        // that follow them, so a 2-byte payload gives 05 00.
        return send(bytes(0x1D, 0x28, 0x6B, len + 3, (len + 3) >> 8, 0x31, 0x50, 0x30), buf, len);
    }

    public int printQR_code() {
        return send(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30);
    }

    /**
     * @param n module size in dots
     */
    public int setQR_unit(int n) {
        return send(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, n);
    }

    /**
     * @param n QR version
     */
    public int setQR_Pixel(int n) {
        return send(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x76, n);
    }

    /**
     * @param n 0 to 3 for L, M, Q, H
     */
    public int setQR_Correction(int n) {
        // The level goes out as 0x30 + n, so 3 becomes 0x33.
        return send(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x30 + n);
    }

    /**
     * Prints the bitmap as a raster: a bit is 1 where the pixel is dark, the leftmost pixel in a
     * byte's high bit.
     */
    public int printImage(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Each row is padded to whole bytes: a width of 10 needs 2 bytes, and the 6 spare bits
        // stay 0.
        int rowBytes = (width + 7) / 8;
        byte[] raster = new byte[rowBytes * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                // Integer luma whose weights sum to 1000, so gray stays within 0 to 255; RGB
                // 127,127,127 gives 127 and counts as dark, while 128 does not.
                int gray = (299 * Color.red(pixel) + 587 * Color.green(pixel) + 114 * Color.blue(pixel)) / 1000;
                // A pixel under half opacity stays blank whatever its colour.
                if (Color.alpha(pixel) >= 128 && gray < 128) {
                    raster[y * rowBytes + x / 8] |= 0x80 >> (x % 8);
                }
            }
        }
        // The header gives the row width in bytes and then the height in rows, each as a low byte
        // then a high byte; 10 x 2 pixels gives 02 00 02 00.
        return send(bytes(0x1D, 0x76, 0x30, 0x00, rowBytes, rowBytes >> 8, height, height >> 8), raster, raster.length);
    }

    public int openBlackLabel() {
        return send(0x1F, 0x42, 0x01);
    }

    public int closeBlackLabel() {
        return send(0x1F, 0x42, 0x00);
    }

    /**
     * Feeds to the black label.
     */
    public int checkBlackLabel() {
        return send(0x1D, 0x0C);
    }

    public int set_ClearBuff(int type) {
        return send(0x1F, 0x43, type);
    }

    /**
     * Prints the self-test page.
     */
    public int SelfInspection() {
        return send(0x12, 0x54);
    }

    /**
     * One byte answers; 12 when the paper is out.
     */
    public int getStatusInfo(byte[] buf, int len) {
        return query(buf, len, 0x10, 0x04, 0x04);
    }

    /**
     * The answer holds "enable" or "disable".
     */
    public int getBlackStatus(byte[] buf) {
        return query(buf, buf.length, 0x1F, 0x62);
    }

    public int QueryTemperature(byte[] buf) {
        return query(buf, buf.length, 0x1F, 0x74);
    }

    public int getHardwareVersion(byte[] buf) {
        return query(buf, buf.length, 0x1F, 0x76);
    }

    /**
     * The answer is "level:N".
     */
    public int get_PrtConcentration(byte[] buf) {
        return query(buf, buf.length, 0x1F, 0x64);
    }

    public int Set_PrtConcentration(int n) {
        return send(0x1F, 0x44, n);
    }

    /**
     * Sends the firmware image after its length, 4 bytes low first.
     */
    public int UpdataFireware(byte[] data, int len) {
        // Each shift brings the next 8 bits into the low byte before the cast, so a len of 3 goes
        // out as 03 00 00 00.
        return send(bytes(0x1F, 0x55, len, len >> 8, len >> 16, len >> 24), data, len);
    }
}
