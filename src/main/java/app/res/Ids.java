/*
 * Stores 32 id values as public static, non-final ints whose names end in the hex of the stored
 * number. Every value has the prefix 0x7F10 and the list is sorted upward. Because the fields are
 * not final, readers always see the current value instead of a copy inlined at compile time.
 */
package app.res;

public abstract class Ids {
    /**
     * Worked value: 0x7F100022 is 2130706432 plus 0x100000 (1048576) plus 0x22 (34), which gives
     * 2131755042.
     */
    public static int id_7f100022 = 0x7F100022;
    public static int id_7f100023 = 0x7F100023;
    public static int id_7f100024 = 0x7F100024;
    public static int id_7f100052 = 0x7F100052;
    public static int id_7f100053 = 0x7F100053;
    public static int id_7f100054 = 0x7F100054;
    public static int id_7f100055 = 0x7F100055;
    public static int id_7f10006a = 0x7F10006A;
    public static int id_7f10006b = 0x7F10006B;
    public static int id_7f100078 = 0x7F100078;
    public static int id_7f10007b = 0x7F10007B;
    public static int id_7f1000c3 = 0x7F1000C3;
    public static int id_7f1000ce = 0x7F1000CE;
    public static int id_7f1000cf = 0x7F1000CF;
    public static int id_7f1000d0 = 0x7F1000D0;
    public static int id_7f1000d1 = 0x7F1000D1;
    public static int id_7f1000d2 = 0x7F1000D2;
    public static int id_7f1000d3 = 0x7F1000D3;
    public static int id_7f1000de = 0x7F1000DE;
    public static int id_7f1000df = 0x7F1000DF;
    public static int id_7f1000e4 = 0x7F1000E4;
    public static int id_7f1000e5 = 0x7F1000E5;
    public static int id_7f1000ed = 0x7F1000ED;
    /**
     * These seven values, 0x7F1000F4 through 0x7F1000FA, are the longest consecutive run in this
     * class.
     */
    public static int id_7f1000f4 = 0x7F1000F4;
    public static int id_7f1000f5 = 0x7F1000F5;
    public static int id_7f1000f6 = 0x7F1000F6;
    public static int id_7f1000f7 = 0x7F1000F7;
    public static int id_7f1000f8 = 0x7F1000F8;
    public static int id_7f1000f9 = 0x7F1000F9;
    public static int id_7f1000fa = 0x7F1000FA;
    public static int id_7f100107 = 0x7F100107;
    public static int id_7f100116 = 0x7F100116;
}
