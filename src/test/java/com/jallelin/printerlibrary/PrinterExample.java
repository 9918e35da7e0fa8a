/*
 * Runs one complete receipt through PrinterManager in the order a caller would use: open the port,
 * power on, initialise, format and print, then close and power off. Each setting stays in effect
 * until it is changed, so the title's size and alignment are set back before the item line.
 * Reading the port file afterwards shows every byte the calls produced, in the order they were
 * sent.
 */
package com.jallelin.printerlibrary;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.jallelin.printerlibrary.common.ByteUtils;
import com.jallelin.printerlibrary.common.Printer_Params;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * The example: prints a short receipt on a port file under target/ and shows the bytes that
 * reached the port. Run it with: mvn -B test -Dtest=PrinterExample
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterExample {

    @Test
    public void printReceipt() throws Exception {
        File port = new File("target/example-port");
        PrinterManager printer = PrinterManager.getInstance();
        printer.openPort(port.getPath(), 115200);
        printer.powerOn();
        // PrintInit comes before the layout and font calls, since initialising after them would
        // reset them.
        printer.PrintInit();

        printer.PrintSetLayout(Printer_Params.ALIGN.CENTER);
        printer.PrintFontMagnify(Printer_Params.TEXT_ENLARGE.DOUBLE);
        printer.PrintChars("RECEIPT\n");
        printer.PrintFontMagnify(Printer_Params.TEXT_ENLARGE.NORMAL);
        printer.PrintSetLayout(Printer_Params.ALIGN.LEFT);
        printer.PrintChars("Coffee x2      7.00\n");
        printer.PrintCode128("NO.0042");
        printer.PrintQR("https://example.com/r/42");
        // A 16 x 4 all-black bitmap, so each of its rows packs into two FF bytes.
        Bitmap logo = Bitmap.createBitmap(16, 4, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.BLACK);
        printer.PrintBitmap(logo);
        printer.PrintLines(3);

        printer.closePort();
        printer.powerOff();

        // The file holds every byte the calls wrote to the port, in order.
        byte[] sent = Files.readAllBytes(port.toPath());
        System.out.println("Bytes sent to the printer:");
        System.out.println(ByteUtils.Bytes2HexString(sent, sent.length));
    }
}
