/*
 * Drives a serial receipt printer through one shared instance, mostly by forwarding each print,
 * layout, barcode, QR and query call to ESC and returning its int result. Some methods do their
 * own work first: text is encoded to GBK, bitmaps wider than 384 px are scaled down, Base64 images
 * are decoded, and Views are rendered to bitmaps. getStatus sends the 1D 61 command through the
 * inherited sendCtl and polls the static read for the reply. update sends a firmware file, then
 * polls the version string and power-cycles the printer until the reported version looks finished.
 */
package com.jallelin.printerlibrary;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.jallelin.printerlibrary.common.ByteUtils;
import com.jallelin.printerlibrary.common.Printer_Params;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class PrinterManager extends PrinterPort {

    private static final String TAG = "PrinterManager";

    /**
     * Created lazily by getInstance and never reset, so every caller shares the same port state
     * inherited from PrinterPort.
     */
    private static PrinterManager smanager;

    private static ESC mESC;

    private PrinterManager() {

    }

    /**
     * mESC is fetched again on each call, before the cached instance is returned, so a fresh
     * ESC.getInstance() result replaces the static field every time.
     */
    public static PrinterManager getInstance() {
        mESC = ESC.getInstance();
        if (smanager != null) {
            return smanager;
        }
        smanager = new PrinterManager();
        return smanager;
    }

    /**
     * 上电
     */
    public int powerOn() {
        return openPower();
    }

    /**
     * 下电
     */
    public int powerOff() {
        return closePower();
    }

    /**
     * 打开端口
     *
     * @param ttynum
     * @param baud
     * @return
     */
    public boolean openPort(String ttynum, int baud) {
        // Collapses the native status code to a boolean: only a native return of 0 counts as
        // success.
        return open(ttynum, baud) == 0;
    }

    /**
     * 关闭端口
     *
     * @return
     */
    public int closePort() {
        return close();
    }

    /**
     * 清空接收缓冲区的数据
     *
     * @return
     */
    public int clearPort() {
        return clear();
    }

    /**
     * 复位打印机
     *
     * @return
     */
    public int PrintInit() {
        return mESC.Init();
    }

    /**
     * 打印文字（GBK编码）
     *
     * @param wbuf
     * @return
     */
    public int PrintChars(String wbuf) {
        // Null or empty text returns 0 without sending anything, which is the same value returned
        // when GBK encoding is unavailable.
        if (wbuf == null || "".equals(wbuf)) {
            return 0;
        }
        byte[] buf;
        try {
            buf = wbuf.getBytes("gbk");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return 0;
        }
        return mESC.printChar(buf);
    }

    /**
     * 打印并走纸点行
     *
     * @param group
     * @return
     */
    public int PrintDotLines(int group) {
        return mESC.printFeedDots(group);
    }

    /**
     * 打印并走纸行
     *
     * @return
     */

    public int PrintLines(int lines) {
        return mESC.printFeedLines(lines);
    }

    /**
     * 打印并回退点行
     *
     * @return
     */
    public int PrintBackDot(int dotlines) {
        return mESC.printBackDots(dotlines);
    }

    /**
     * 开启黑标搜索
     *
     * @return
     */
    public int OpenBlackSearch() {
        return mESC.openBlackLabel();
    }

    /**
     * 关闭黑标搜索
     *
     * @return
     */
    public int closeBlackSearch() {
        return mESC.closeBlackLabel();
    }

    /**
     * 检测黑标位置
     *
     * @return
     */
    public int PrintBlackSearch() {
        return mESC.checkBlackLabel();
    }

    /**
     * 设置行间距
     *
     * @return
     */
    public int PrintSetDotLine(int dotline) {
        return mESC.setLinespace(dotline);
    }

    /**
     * 设置打印对齐方式
     *
     * @return
     */
    public int PrintSetLayout(Printer_Params.ALIGN align) {
        return mESC.setAlign(align);
    }

    /**
     * 设置文字倍数
     *
     * @return
     */
    public int PrintFontMagnify(Printer_Params.TEXT_ENLARGE size) {
        return mESC.setFontEnlarge(size);
    }

    /**
     * 设置文字高亮
     *
     * @return
     */
    public int PrintSetColor(final int color) {
        return mESC.setHighlight(color);
    }

    /**
     * 打印图片
     *
     * @return
     */
    public int PrintBitmap(Bitmap bitmap) {
        return mESC.printImage(bitmap);
    }

    /**
     * 打印code128条形码
     *
     * @return
     */
    public int PrintCode128(String data) {
        return mESC.CODE128_base(data);
    }

    /**
     * 设置条码高度
     *
     * @return
     */
    public int PrintSet1DHeight(int height) {
        return mESC.set1DHeight(height);
    }

    /**
     * 设置条码宽度
     *
     * @return
     */
    public int PrintSet1DWidth(int width) {
        return mESC.set1DWidth(width);
    }

    /**
     * 设置条码下文字的位置
     *
     * @param
     * @return
     */
    public int SetTextPosition(Printer_Params.BAR_TEXT_POS text_pos) {
        return mESC.setTextPosition(text_pos);
    }

    /**
     * 打印QR code
     *
     * @param data
     * @return
     */
    public int PrintQR(String data) {
        if (data == null || "".equals(data)) {
            return 0;
        }
        try {
            // The QR payload goes out as UTF-8, unlike PrintChars, which uses GBK; the data is
            // loaded with downloadBitmapToCache first, and printQR_code then prints what was
            // loaded.
            byte[] buf = data.getBytes("utf-8");
            mESC.downloadBitmapToCache(buf, buf.length);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return mESC.printQR_code();
    }

    /**
     * 打印UPCA条码
     *
     * @param upca
     * @return
     */
    public int printUPCA(String upca) {
        return mESC.UPCA_auto(upca);
    }

    /**
     * 打印完 是否清空缓冲区数据
     *
     * @param type
     * @return
     */

    public int PrintClearBuff(int type) {
        return mESC.set_ClearBuff(type);
    }

    /**
     * 测试读取数据
     */
    public void test() {
        byte[] rbuf = new byte[64];
        int len = read(rbuf, 64);
        byte[] bytes = new byte[len];
        System.arraycopy(rbuf, 0, bytes, 0, len);
        Log.d(TAG, ByteUtils.Bytes2HexString(bytes, len));
    }

    /**
     * 设置打印QR code宽度
     *
     * @param data
     * @return
     */
    public int PrintQRWidth(int data) {
        return mESC.setQR_unit(data);
    }

    /**
     * 设置打印QR code 像素PIXEL
     *
     * @param data
     * @return
     */
    public int PrintQRPixel(int data) {
        return mESC.setQR_Pixel(data);
    }

    /**
     * 设置打印QR code 纠错等级
     *
     * @param data
     * @return
     */
    public int PrintQRCorrection(int data) {
        return mESC.setQR_Correction(data);
    }

    /**
     * 查询打印头温度
     *
     * @param status
     * @return
     */
    public int PrintQueryTemperature(byte[] status) {
        return mESC.QueryTemperature(status);
    }


    /**
     * 打印机硬件自检
     *
     * @return
     */
    public int PrintSelfInspection() {
        return mESC.SelfInspection();
    }

    /**
     * 获取硬件版本号
     *
     * @param status
     * @return
     */
    public int getVersion(byte[] status) {
        return mESC.getHardwareVersion(status);
    }

    /**
     * 设置打印机浓度
     *
     * @param density
     * @return
     */

    public int printConcentration(int density) {
        return mESC.Set_PrtConcentration(density);

    }

    /**
     * 获取打印机浓度
     *
     * @param status
     * @return
     */
    public int getprintConcentration(byte[] status) {
        return mESC.get_PrtConcentration(status);
    }

    /**
     * 缩放
     *
     * @param bm
     * @return
     */
    public int PrintBitmapScale(Bitmap bm) {
        // -101 marks a missing bitmap, the same code PrintBitmapByView uses for a missing View.
        if (bm == null) {
            return -101;
        }
        // Only images wider than 384 px are changed; for example, 768x200 is scaled by 384/768 =
        // 0.5 to 384x100, while narrower images print at their own size.
        if (bm.getWidth() > 384) {
            bm = ScaleImgMax(bm, 384);
        }
        return mESC.printImage(bm);
    }


    public int PrintBitmapByView(View view) {
        if (view == null) {
            return -101;
        }
        Bitmap bitmap = convertViewToBitmap(view);
        return mESC.printImage(bitmap);
    }

    private Bitmap convertViewToBitmap(View view) {
        // UNSPECIFIED specs let the View take whatever size it asks for, and layout then places it
        // at the origin with that size, so the drawing cache covers the whole View.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();
        if (bitmap.getWidth() > 384) {
            bitmap = ScaleImgMax(bitmap, 384);
        }
        return bitmap;
    }

    /**
     * 等比缩放
     *
     * @param bm     原Bitmap
     * @param maxBmp 缩放到maxBmp px
     * @return 缩放后的Bitmap
     */
    private Bitmap ScaleImgMax(Bitmap bm, int maxBmp) {
        // 获得图片的宽高
        int width = bm.getWidth();
        int height = bm.getHeight();
        // 计算缩放比例
        float scaleWidth = ((float) maxBmp) / width;
        float scaleHeight = ((float) maxBmp) / width;
        // The same factor is applied to both axes through the Matrix, so the aspect ratio is kept,
        // and createBitmap with filtering builds the resized copy.
        float scale = scaleWidth > scaleHeight ? scaleWidth : scaleHeight;
        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // 得到新的图片
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
    }

    /**
     * 打印图片（java端）base64
     *
     * @param base64
     * @return
     */
    public int printBase64Image(String base64) {
        try {
            // A data URI prefix such as "data:image/png;base64," is dropped by keeping only the
            // text after the first comma.
            if (base64.startsWith("data:image")) {
                String[] split = base64.split(",");
                if (split.length > 1) {
                    base64 = split[1];
                }
            }
            // Any decode failure, null input or undecodable image bytes falls through to -1; a
            // decoded bitmap returns PrintBitmap's result instead.
            byte[] decode = Base64.decode(base64, Base64.NO_WRAP);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
            if (bitmap != null) {
                return PrintBitmap(bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 指令 1D 61 获取打印状态
     *
     * @return
     */
    public HashMap<String, Boolean> getStatus() {
        byte[] status = new byte[50];
        // The three bytes 1D 61 00 go out through sendCtl, and the reply is read into a new
        // zero-filled 50-byte buffer.
        byte[] orderStatus = {0x1D, 0x61, 0};
        sendCtl(orderStatus, orderStatus.length);

        int readLength = PrinterManager.read(status, 50);
        int retries = 0;
        // Up to 8 retries, with 5 ms sleeps between them, give 9 reads and about 40 ms of waiting
        // in total before the method gives up and returns null.
        while (readLength <= 0) {
            if (retries >= 8) {
                break;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            readLength = PrinterManager.read(status, 50);
            retries++;
        }

        if (readLength <= 0) {
            Log.d(TAG, "getStatus: 获取状态数据失败");
            return null;
        }

        // Bit 6 of the second reply byte maps to "overheating", and a third byte equal to 12 maps
        // to "lackOfPaper". Bytes that were never read stay 0, so both flags then read as false.
        boolean warm = ((status[1] >> 6) & 1) == 1;
        boolean missingPaper = status[2] == 12;

        Log.d(TAG, "打印机温度：" + (warm ? "过热" : "正常") + "  打印纸状态：" + (missingPaper ? "缺纸" : "正常"));

        HashMap<String, Boolean> map = new HashMap<>();
        map.put("overheating", warm);
        map.put("lackOfPaper", missingPaper);
        return map;
    }

    //获取打印机浓度
    public int getConcentrationLevel() {
        byte[] status = new byte[50];
        int length = getprintConcentration(status);
        // The log always shows the first 10 buffer bytes, whatever length the query reported.
        Log.d(TAG, "showPrinterDeep: 浓度 ：" + (new String(status, 0, 10)));
        String str = new String(status, 0, length);
        // Only a reply of the form "level:N" is parsed; for example "level:3 " gives 3. Any other
        // reply, or a number that fails to parse, gives -1.
        if (str.startsWith("level:")) {
            try {
                return Integer.parseInt(str.replace("level:", "").trim());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    //获取版本号
    public String getVersion() {
        byte[] status = new byte[50];
        int length = getVersion(status);
        // The reply is cut to the reported length and trimmed; update polls this string to decide
        // when the firmware is done.
        String version = new String(status, 0, length).trim();
        return version != null ? version : "";
    }

    public Boolean checkPaper() {
        byte[] buf = new byte[50];
        // True only when getStatusInfo returns exactly 1 and the first reply byte, read unsigned,
        // equals 12.
        return ESC.getInstance().getStatusInfo(buf, 50) == 1 && (buf[0] & 0xFF) == 12;
    }

    public Boolean checkLabelPaper() {
        byte[] blackLabel = new byte[50];
        int blackStatus = ESC.getInstance().getBlackStatus(blackLabel);
        String labelStatus = new String(blackLabel, 0, blackStatus);
        Log.d(TAG, "checkLabelPaper:" + labelStatus);
        // The check ignores case, so "Enable" and "ENABLE" both return true.
        return labelStatus.toLowerCase().contains("enable");
    }

    private byte[] getFile(String sourceDir) {
        File file = new File(sourceDir);
        if (!file.exists()) {
            return null;
        }
        byte[] buffer = null;
        File[] files = file.listFiles();
        File binFile = null;
        // When several .bin files are present, the last one in listing order wins, because later
        // matches overwrite binFile.
        for (File child : files) {
            if (child.getName().endsWith(".bin")) {
                binFile = child;
            }
        }
        try (FileInputStream is = new FileInputStream(binFile)) {
            // The whole file is read in one call into a buffer sized from available().
            buffer = new byte[is.available()];
            int len = is.read(buffer);
            if (len < 0) {
                Log.d("update", "init: 读取数据为空 " + len);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buffer;
    }

    public int update(String sourceDir) {
        byte[] updateFile = getFile(sourceDir);
        if (updateFile == null) {
            Log.d(TAG, "Update文件夹中无升级文件");
            return -1;
        }
        Log.d(TAG, "升级中....");
        // Two fixed sleeps of 1.5 s and 2 s follow the upload before polling starts, so the
        // printer has time before the first version query.
        int len = ESC.getInstance().UpdataFireware(updateFile, updateFile.length);
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        Log.d("update", "init: len==" + len);
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        int count = 0;
        while (count < 50) {
            count++;
            String version = getVersion();
            if (!TextUtils.isEmpty(version)) {
                // The printer is powered off for 250 ms and back on for 500 ms when the version
                // still contains "updata". From the 20th poll on, this happens on every poll that
                // returns a non-empty version.
                if (version.contains("updata") || count >= 20) {
                    try {
                        powerOff();
                        Thread.sleep(250);
                        powerOn();
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                    }
                }
                // Done, returning 0, on a non-empty version containing neither "updata" nor
                // "start"; an empty version just waits 300 ms and polls again. After 50 polls, or
                // when the thread is interrupted, update gives up and returns -1.
                if (!version.contains("updata") && !version.contains("start")) {
                    return 0;
                }
            }
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                return -1;
            }
        }
        return -1;
    }

}
