/*
 * Loads the native RskApi library and exposes its serial-port calls: open and close, power, clear,
 * read and send. sendCtl is the single write path. It splits data into spilt-byte packets, reads
 * the port before each packet, waits full_sleep when the last byte read is 0x13, and then sends
 * the packet. These fields and the readBytes buffer are static, so they are shared by every
 * instance and by PrinterManager.
 */
package com.jallelin.printerlibrary;

import android.util.Log;

import java.util.Arrays;

public class PrinterPort {

    static {
        System.loadLibrary("RskApi");
    }

    /**
     * Packet size used by sendCtl; changing it changes both the packet count and the size of the
     * last packet.
     */
    public static int spilt = 64;//分包大小
    public static int loop = 550;
    public static int full_sleep = 200; //缓存区满后的等待时间

    /**
     * 打开打印机Port口
     *
     * @param ttynum
     * @param baud
     * @return
     */
    public native int open(String ttynum, int baud);

    /**
     * 打开打印机上电
     *
     * @return
     */
    public native int openPower();

    /**
     * 关闭打印机Port口
     *
     * @return
     */
    public native int close();

    /**
     * 清空缓冲区中的内容
     *
     * @return
     */
    public native int clear();

    /**
     * 关闭打印机上电
     * @return
     */
    public native int closePower();

    /**
     * 读取打印机返回来的数据
     * @param rbuf
     * @param len
     * @return
     */
    public native static int read(byte[] rbuf, int len);

    /**
     * 写给打印机的数据
     * @param wbuf
     * @param len
     * @return
     */
    private native static int send(byte[] wbuf, int len);

    private static Object lock = new Object();

    private static byte[] readBytes = new byte[50];// 缓冲区状态

    /**
     * 发送文本数据给打印机
     * @param data
     * @param len
     * @return
     */
    public static synchronized int sendCtl(byte[] data, int len) {
        // Declared synchronized static, so it locks on the class, and concurrent callers cannot
        // interleave packets or share readBytes at the same moment.
        Log.d("sendCtl", "sendCtl: data len=" + len);
        //拆包发送
        // 1取整
        int loops;
        // Ceiling division: for len 150 and spilt 64 this gives 3 packets of 64, 64 and 22 bytes.
        if (len % spilt > 0) {
            loops = len / spilt;
            loops += 1;
        } else {
            loops = len / spilt;
        }
        for (int index = 0; index < loops; index++) {
            int packetLength;
            if (index + 1 == loops && (len % spilt != 0))
                packetLength = len % spilt;
            else
                packetLength = spilt;
            byte[] packet = new byte[packetLength];
            System.arraycopy(data, index * spilt, packet, 0, packetLength);
            Arrays.fill(readBytes, (byte) 0);
            {
                // 读取缓冲区状态
                int readLength = PrinterPort.read(readBytes, readBytes.length);
                // A final byte of 0x13 is treated as buffer full and causes a single full_sleep
                // wait. The packet is then sent without checking the port again.
                if (readLength > 0 && readBytes[readLength - 1] == 0x13) {
                    Log.d("sendCtl", "sendCtl:-------- 开始等待0x11数据 =");
                    //接受到指令 判断是否为缓冲区满的指令
                    try {
                        Thread.sleep(full_sleep);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                        return -1;
                    }
                    Log.d("sendCtl", "sendCtl:--------缓冲区满   等待 完成   full_sleep = " + full_sleep);
                }
                if (PrinterPort.send(packet, packetLength) < 0) {
                    return -1;
                }
                try {
                    // A 1 ms pause separates consecutive packets.
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    return -1;
                }
            }
        }
        // 0 once every packet is sent; -1 when send fails or the thread is interrupted, and the
        // rest is not sent.
        return 0;
    }
}
