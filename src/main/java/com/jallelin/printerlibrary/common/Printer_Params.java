/*
 * Option enums whose constant order is significant, because ESC turns each constant into a byte
 * through its ordinal.
 */
package com.jallelin.printerlibrary.common;

public class Printer_Params {

    public enum ALIGN {
        LEFT, CENTER, RIGHT
    }

    public enum TEXT_ENLARGE {
        NORMAL, DOUBLE_HEIGHT, DOUBLE_WIDTH, DOUBLE
    }

    public enum BAR_TEXT_POS {
        NONE, ABOVE, BELOW, BOTH
    }
}
