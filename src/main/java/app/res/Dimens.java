/*
 * Ten dimension ids kept as reassignable static ints whose values all begin with 0x7F07, each
 * field's name repeating its value in hex.
 */
package app.res;

public abstract class Dimens {
    public static int dimen_7f07009b = 0x7F07009B;
    public static int dimen_7f0700e5 = 0x7F0700E5;
    public static int dimen_7f0700e7 = 0x7F0700E7;
    public static int dimen_7f0700ef = 0x7F0700EF;
    public static int dimen_7f0700f0 = 0x7F0700F0;
    public static int dimen_7f0700f1 = 0x7F0700F1;
    public static int dimen_7f0700fa = 0x7F0700FA;
    public static int dimen_7f0700fd = 0x7F0700FD;
    public static int dimen_7f070103 = 0x7F070103;
    public static int dimen_7f070113 = 0x7F070113;
}
