/*
 * Lists 72 color ids as public, non-final static ints, each named after the lowercase hex of its
 * own value. Every value starts with 0x7F06. The ids in the other classes of this package carry a
 * different byte in that position, such as 0x03 for attributes or 0x08 for drawables, so no value
 * here can equal an id from them. The entries are in ascending order but not contiguous, so code
 * must name each field directly rather than step from one id to the next.
 */
package app.res;

public abstract class Colors {
    /**
     * Worked value: 0x7F060060 is 0x7F000000 (2130706432) plus 0x060000 (393216) plus 0x60 (96),
     * which gives 2131099744.
     */
    public static int color_7f060060 = 0x7F060060;
    public static int color_7f060061 = 0x7F060061;
    public static int color_7f060062 = 0x7F060062;
    public static int color_7f060063 = 0x7F060063;
    public static int color_7f060064 = 0x7F060064;
    public static int color_7f060069 = 0x7F060069;
    public static int color_7f06006a = 0x7F06006A;
    public static int color_7f06006c = 0x7F06006C;
    public static int color_7f06006e = 0x7F06006E;
    public static int color_7f060071 = 0x7F060071;
    public static int color_7f06007b = 0x7F06007B;
    public static int color_7f06008a = 0x7F06008A;
    public static int color_7f06008b = 0x7F06008B;
    public static int color_7f060091 = 0x7F060091;
    public static int color_7f0600b2 = 0x7F0600B2;
    public static int color_7f0600b3 = 0x7F0600B3;
    public static int color_7f0600b6 = 0x7F0600B6;
    public static int color_7f0600b7 = 0x7F0600B7;
    public static int color_7f0600b8 = 0x7F0600B8;
    public static int color_7f0600bb = 0x7F0600BB;
    public static int color_7f0600bf = 0x7F0600BF;
    public static int color_7f0600c1 = 0x7F0600C1;
    public static int color_7f0600f4 = 0x7F0600F4;
    public static int color_7f0600f6 = 0x7F0600F6;
    public static int color_7f0600f8 = 0x7F0600F8;
    public static int color_7f0600f9 = 0x7F0600F9;
    public static int color_7f0601c7 = 0x7F0601C7;
    public static int color_7f06027d = 0x7F06027D;
    public static int color_7f060284 = 0x7F060284;
    public static int color_7f060287 = 0x7F060287;
    public static int color_7f060320 = 0x7F060320;
    public static int color_7f060321 = 0x7F060321;
    public static int color_7f060322 = 0x7F060322;
    public static int color_7f060328 = 0x7F060328;
    public static int color_7f06032b = 0x7F06032B;
    /**
     * From here down to 0x7F060339, ten ids follow one another with no gaps. This is the longest
     * unbroken run in the class; elsewhere the values skip.
     */
    public static int color_7f060330 = 0x7F060330;
    public static int color_7f060331 = 0x7F060331;
    public static int color_7f060332 = 0x7F060332;
    public static int color_7f060333 = 0x7F060333;
    public static int color_7f060334 = 0x7F060334;
    public static int color_7f060335 = 0x7F060335;
    public static int color_7f060336 = 0x7F060336;
    public static int color_7f060337 = 0x7F060337;
    public static int color_7f060338 = 0x7F060338;
    public static int color_7f060339 = 0x7F060339;
    public static int color_7f06033e = 0x7F06033E;
    public static int color_7f06033f = 0x7F06033F;
    public static int color_7f060345 = 0x7F060345;
    public static int color_7f060346 = 0x7F060346;
    public static int color_7f060348 = 0x7F060348;
    public static int color_7f06036e = 0x7F06036E;
    public static int color_7f06036f = 0x7F06036F;
    public static int color_7f060371 = 0x7F060371;
    public static int color_7f060375 = 0x7F060375;
    public static int color_7f060376 = 0x7F060376;
    public static int color_7f060377 = 0x7F060377;
    public static int color_7f060383 = 0x7F060383;
    public static int color_7f060384 = 0x7F060384;
    public static int color_7f060385 = 0x7F060385;
    public static int color_7f060386 = 0x7F060386;
    public static int color_7f060387 = 0x7F060387;
    public static int color_7f06039c = 0x7F06039C;
    public static int color_7f06039e = 0x7F06039E;
    public static int color_7f0603bb = 0x7F0603BB;
    public static int color_7f0603bc = 0x7F0603BC;
    public static int color_7f0603bd = 0x7F0603BD;
    public static int color_7f0603dd = 0x7F0603DD;
    public static int color_7f0603ea = 0x7F0603EA;
    public static int color_7f0603f7 = 0x7F0603F7;
    public static int color_7f0603f8 = 0x7F0603F8;
    public static int color_7f0603f9 = 0x7F0603F9;
    /**
     * This is the highest color id. Because the fields are static and mutable, a value assigned
     * here at runtime is what every later reader in the process sees.
     */
    public static int color_7f0603fa = 0x7F0603FA;
}
