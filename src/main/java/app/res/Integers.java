/*
 * Six integer ids with the 0x7F05 prefix, kept as non-final statics named after their own hex
 * values.
 */
package app.res;

public abstract class Integers {
    public static int integer_7f050058 = 0x7F050058;
    public static int integer_7f050375 = 0x7F050375;
    public static int integer_7f05038e = 0x7F05038E;
    public static int integer_7f0503a9 = 0x7F0503A9;
    public static int integer_7f0503aa = 0x7F0503AA;
    public static int integer_7f0503ad = 0x7F0503AD;
}
