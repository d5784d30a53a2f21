/*
 * Lists 30 string ids as public static int fields that are not final, each named with the
 * lowercase hex of its value. All values start with 0x7F11, a byte that no other class in this
 * package uses, and they are sorted ascending with uneven gaps. The abstract class has only static
 * members, so it is used through its fields and never instantiated.
 */
package app.res;

public abstract class Strings {
    public static int string_7f11014c = 0x7F11014C;
    public static int string_7f11019c = 0x7F11019C;
    public static int string_7f110201 = 0x7F110201;
    public static int string_7f110248 = 0x7F110248;
    public static int string_7f11024e = 0x7F11024E;
    public static int string_7f110280 = 0x7F110280;
    public static int string_7f11028c = 0x7F11028C;
    public static int string_7f110294 = 0x7F110294;
    public static int string_7f1102a2 = 0x7F1102A2;
    /**
     * This is the only run of four consecutive values in the class, 0x7F1103A2 through 0x7F1103A5.
     */
    public static int string_7f1103a2 = 0x7F1103A2;
    public static int string_7f1103a3 = 0x7F1103A3;
    public static int string_7f1103a4 = 0x7F1103A4;
    public static int string_7f1103a5 = 0x7F1103A5;
    public static int string_7f1103ab = 0x7F1103AB;
    public static int string_7f1103ac = 0x7F1103AC;
    public static int string_7f1103bd = 0x7F1103BD;
    public static int string_7f11041e = 0x7F11041E;
    public static int string_7f110453 = 0x7F110453;
    public static int string_7f110481 = 0x7F110481;
    public static int string_7f110482 = 0x7F110482;
    public static int string_7f11048a = 0x7F11048A;
    public static int string_7f110498 = 0x7F110498;
    public static int string_7f1104a2 = 0x7F1104A2;
    public static int string_7f1104a3 = 0x7F1104A3;
    public static int string_7f1104a6 = 0x7F1104A6;
    public static int string_7f1104aa = 0x7F1104AA;
    public static int string_7f1104ab = 0x7F1104AB;
    public static int string_7f1104c3 = 0x7F1104C3;
    public static int string_7f1104e6 = 0x7F1104E6;
    /**
     * This is the highest string id, 0x7F1104EE, which is 2131821806 in decimal.
     */
    public static int string_7f1104ee = 0x7F1104EE;
}
