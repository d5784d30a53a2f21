/*
 * Three font ids, all prefixed 0x7F09, stored as reassignable static ints.
 */
package app.res;

public abstract class Fonts {
    public static int font_7f090002 = 0x7F090002;
    public static int font_7f09002b = 0x7F09002B;
    public static int font_7f090037 = 0x7F090037;
}
