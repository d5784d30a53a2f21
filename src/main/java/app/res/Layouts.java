/*
 * Holds 22 layout ids as mutable public static ints, each named with the lowercase hex of its
 * value and all beginning 0x7F0B. The fields ascend with gaps, so no layout id can be computed
 * from another.
 */
package app.res;

public abstract class Layouts {
    /**
     * Worked value: 0x7F0B0021 is 2130706432 plus 0x0B0000 (720896) plus 0x21 (33), which gives
     * 2131427361.
     */
    public static int layout_7f0b0021 = 0x7F0B0021;
    public static int layout_7f0b0022 = 0x7F0B0022;
    public static int layout_7f0b002d = 0x7F0B002D;
    public static int layout_7f0b002e = 0x7F0B002E;
    public static int layout_7f0b002f = 0x7F0B002F;
    public static int layout_7f0b0038 = 0x7F0B0038;
    public static int layout_7f0b0039 = 0x7F0B0039;
    /**
     * The three ids 0x7F0B0041 to 0x7F0B0043 are consecutive; 0x7F0B0044 is skipped before the
     * next field.
     */
    public static int layout_7f0b0041 = 0x7F0B0041;
    public static int layout_7f0b0042 = 0x7F0B0042;
    public static int layout_7f0b0043 = 0x7F0B0043;
    public static int layout_7f0b0045 = 0x7F0B0045;
    public static int layout_7f0b0046 = 0x7F0B0046;
    public static int layout_7f0b0047 = 0x7F0B0047;
    public static int layout_7f0b0050 = 0x7F0B0050;
    public static int layout_7f0b0051 = 0x7F0B0051;
    public static int layout_7f0b0052 = 0x7F0B0052;
    public static int layout_7f0b0054 = 0x7F0B0054;
    public static int layout_7f0b0056 = 0x7F0B0056;
    public static int layout_7f0b0059 = 0x7F0B0059;
    public static int layout_7f0b005a = 0x7F0B005A;
    public static int layout_7f0b005f = 0x7F0B005F;
    public static int layout_7f0b0060 = 0x7F0B0060;
}
