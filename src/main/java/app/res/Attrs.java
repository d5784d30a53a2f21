/*
 * Holds integer ids as public static int fields, each named with its prefix plus the lowercase hex
 * of the value it stores, so a name alone gives its number. Every value here begins with 0x7F03,
 * and the fields run in ascending order with gaps between them, so no id can be worked out from
 * its neighbours by arithmetic. The class is abstract and declares no instance members, so callers
 * only read these fields statically.
 */
package app.res;

public abstract class Attrs {
    /**
     * These fields are not final, so the compiler does not inline them into callers: each read
     * fetches the current value, and any code can reassign it. For example, 0x7F03003A is
     * 2130903098 in decimal. It is positive because a top byte of 0x7F leaves the sign bit clear.
     */
    public static int attr_7f03003a = 0x7F03003A;
    public static int attr_7f030062 = 0x7F030062;
    public static int attr_7f030086 = 0x7F030086;
    public static int attr_7f030087 = 0x7F030087;
    public static int attr_7f030088 = 0x7F030088;
    public static int attr_7f030089 = 0x7F030089;
    public static int attr_7f0300df = 0x7F0300DF;
    public static int attr_7f030101 = 0x7F030101;
    public static int attr_7f030102 = 0x7F030102;
    public static int attr_7f030103 = 0x7F030103;
    public static int attr_7f030104 = 0x7F030104;
    public static int attr_7f030116 = 0x7F030116;
    public static int attr_7f03011e = 0x7F03011E;
    public static int attr_7f030121 = 0x7F030121;
    public static int attr_7f030123 = 0x7F030123;
    public static int attr_7f030131 = 0x7F030131;
    public static int attr_7f030133 = 0x7F030133;
    public static int attr_7f030134 = 0x7F030134;
    public static int attr_7f030138 = 0x7F030138;
    public static int attr_7f03013a = 0x7F03013A;
    public static int attr_7f03017b = 0x7F03017B;
    public static int attr_7f0301c9 = 0x7F0301C9;
    public static int attr_7f0301ca = 0x7F0301CA;
    public static int attr_7f0301cb = 0x7F0301CB;
    public static int attr_7f0301cd = 0x7F0301CD;
    public static int attr_7f030291 = 0x7F030291;
    public static int attr_7f030292 = 0x7F030292;
    public static int attr_7f0302a2 = 0x7F0302A2;
    public static int attr_7f0303b9 = 0x7F0303B9;
    public static int attr_7f0303ba = 0x7F0303BA;
    public static int attr_7f0303c8 = 0x7F0303C8;
    public static int attr_7f0303d0 = 0x7F0303D0;
    public static int attr_7f0303d3 = 0x7F0303D3;
    public static int attr_7f0303dd = 0x7F0303DD;
    public static int attr_7f0303e4 = 0x7F0303E4;
    public static int attr_7f0303fb = 0x7F0303FB;
    public static int attr_7f030409 = 0x7F030409;
    public static int attr_7f03040d = 0x7F03040D;
    public static int attr_7f03040f = 0x7F03040F;
    public static int attr_7f030411 = 0x7F030411;
    public static int attr_7f030412 = 0x7F030412;
    public static int attr_7f030413 = 0x7F030413;
    public static int attr_7f030418 = 0x7F030418;
    public static int attr_7f030419 = 0x7F030419;
    public static int attr_7f03041b = 0x7F03041B;
    public static int attr_7f03041c = 0x7F03041C;
    public static int attr_7f03041f = 0x7F03041F;
    public static int attr_7f03042f = 0x7F03042F;
    public static int attr_7f030440 = 0x7F030440;
    public static int attr_7f0304ba = 0x7F0304BA;
    public static int attr_7f0304c5 = 0x7F0304C5;
    public static int attr_7f0304e8 = 0x7F0304E8;
    public static int attr_7f030501 = 0x7F030501;
    public static int attr_7f030502 = 0x7F030502;
    public static int attr_7f030504 = 0x7F030504;
    public static int attr_7f030505 = 0x7F030505;
    public static int attr_7f030506 = 0x7F030506;
    public static int attr_7f030507 = 0x7F030507;
    public static int attr_7f03056a = 0x7F03056A;
    public static int attr_7f03058c = 0x7F03058C;
    /**
     * This is the largest value in the class. Nothing enforces the ascending order; it holds only
     * because of where each field is placed.
     */
    public static int attr_7f03060f = 0x7F03060F;
}
