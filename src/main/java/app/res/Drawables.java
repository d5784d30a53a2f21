/*
 * Keeps 56 drawable ids as public static int fields that are not final, each named with the
 * lowercase hex of its value. All values share the 0x7F08 prefix and appear in ascending order.
 * Short contiguous stretches sit between larger gaps. Since the class is abstract and holds only
 * statics, callers use the fields directly and never instantiate it.
 */
package app.res;

public abstract class Drawables {
    /**
     * Worked value: 0x7F080081 is 2130706432 plus 0x080000 (524288) plus 0x81 (129), which gives
     * 2131230849.
     */
    public static int drawable_7f080081 = 0x7F080081;
    public static int drawable_7f08008c = 0x7F08008C;
    public static int drawable_7f08008e = 0x7F08008E;
    public static int drawable_7f080097 = 0x7F080097;
    public static int drawable_7f080099 = 0x7F080099;
    public static int drawable_7f08009e = 0x7F08009E;
    public static int drawable_7f0800b0 = 0x7F0800B0;
    public static int drawable_7f0800b2 = 0x7F0800B2;
    public static int drawable_7f0800b3 = 0x7F0800B3;
    public static int drawable_7f0800ef = 0x7F0800EF;
    public static int drawable_7f080111 = 0x7F080111;
    public static int drawable_7f080133 = 0x7F080133;
    public static int drawable_7f080134 = 0x7F080134;
    public static int drawable_7f080135 = 0x7F080135;
    public static int drawable_7f080138 = 0x7F080138;
    public static int drawable_7f08013a = 0x7F08013A;
    public static int drawable_7f08013b = 0x7F08013B;
    public static int drawable_7f08013d = 0x7F08013D;
    public static int drawable_7f080144 = 0x7F080144;
    public static int drawable_7f08014b = 0x7F08014B;
    public static int drawable_7f08014d = 0x7F08014D;
    public static int drawable_7f08014e = 0x7F08014E;
    public static int drawable_7f08014f = 0x7F08014F;
    public static int drawable_7f080150 = 0x7F080150;
    public static int drawable_7f080152 = 0x7F080152;
    public static int drawable_7f080153 = 0x7F080153;
    public static int drawable_7f080154 = 0x7F080154;
    public static int drawable_7f080155 = 0x7F080155;
    public static int drawable_7f080156 = 0x7F080156;
    public static int drawable_7f080159 = 0x7F080159;
    public static int drawable_7f080160 = 0x7F080160;
    public static int drawable_7f080162 = 0x7F080162;
    public static int drawable_7f080166 = 0x7F080166;
    /**
     * These eight ids, 0x7F08016A through 0x7F080171, are consecutive. The gap after them
     * (0x7F080172 is absent) shows that adjacency in this list does not mean adjacent values.
     */
    public static int drawable_7f08016a = 0x7F08016A;
    public static int drawable_7f08016b = 0x7F08016B;
    public static int drawable_7f08016c = 0x7F08016C;
    public static int drawable_7f08016d = 0x7F08016D;
    public static int drawable_7f08016e = 0x7F08016E;
    public static int drawable_7f08016f = 0x7F08016F;
    public static int drawable_7f080170 = 0x7F080170;
    public static int drawable_7f080171 = 0x7F080171;
    public static int drawable_7f080173 = 0x7F080173;
    public static int drawable_7f0801d8 = 0x7F0801D8;
    public static int drawable_7f0801e4 = 0x7F0801E4;
    public static int drawable_7f0801e5 = 0x7F0801E5;
    public static int drawable_7f08021a = 0x7F08021A;
    public static int drawable_7f08021b = 0x7F08021B;
    /**
     * This run of six consecutive ids, 0x7F08021D through 0x7F080222, follows 0x7F08021B.
     * 0x7F08021C is absent, so the run starts fresh here.
     */
    public static int drawable_7f08021d = 0x7F08021D;
    public static int drawable_7f08021e = 0x7F08021E;
    public static int drawable_7f08021f = 0x7F08021F;
    public static int drawable_7f080220 = 0x7F080220;
    public static int drawable_7f080221 = 0x7F080221;
    public static int drawable_7f080222 = 0x7F080222;
    public static int drawable_7f08022c = 0x7F08022C;
    public static int drawable_7f08023a = 0x7F08023A;
    /**
     * This is the largest drawable value. A reassignment at runtime changes it for every reader,
     * because the field is not final.
     */
    public static int drawable_7f080245 = 0x7F080245;
}
