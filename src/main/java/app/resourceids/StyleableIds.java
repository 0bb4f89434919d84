/*
 * Holds data only: public static final int scalars and int arrays, with no methods. The scalars
 * range from 0 to 124 and repeat often, so a value alone doesn't identify a constant. Each array
 * holds larger values in ascending order, and several values appear in more than one array. The
 * scalars are compile-time constants, so Java copies them into the classes that use them; a change
 * here reaches those classes only after they are recompiled.
 */
package app.resourceids;

/**
 * Styleable attribute id arrays and the attribute indices within them.
 */
public final class StyleableIds {
    /**
     * The plain-letter constants attrA, attrB and attrC run 3, 4, 5; there is no plain attrD.
     */
    public static final int attrA = 3;

    /**
     * Suffix-0 values climb by one per letter from attrA0 = 116 to attrI0 = 124, the largest
     * scalar in the class; there is no attrJ0.
     */
    public static final int attrA0 = 116;

    /**
     * Suffix-1 values climb without gaps from attrA1 = 12 to attrK1 = 22.
     */
    public static final int attrA1 = 12;

    /**
     * Suffix-2 values climb from attrA2 = 5 to attrI2 = 13; there is no attrJ2.
     */
    public static final int attrA2 = 5;

    public static final int attrB = 4;

    public static final int attrB0 = 117;

    public static final int attrB1 = 13;

    public static final int attrB2 = 6;

    /**
     * Suffix-3 values don't follow the letters: attrB3, attrE3 and attrI3 all hold 0, and attrF3
     * and attrJ3 both hold 1.
     */
    public static final int attrB3 = 0;

    public static final int attrC = 5;

    public static final int attrC0 = 118;

    public static final int attrC1 = 14;

    public static final int attrC2 = 7;

    public static final int attrC3 = 4;

    public static final int attrD0 = 119;

    public static final int attrD1 = 15;

    public static final int attrD2 = 8;

    /**
     * Plain-letter values restart at 0 here and climb by one per letter to attrL = 7.
     */
    public static final int attrE = 0;

    public static final int attrE0 = 120;

    public static final int attrE1 = 16;

    public static final int attrE2 = 9;

    public static final int attrE3 = 0;

    public static final int attrF = 1;

    public static final int attrF0 = 121;

    public static final int attrF1 = 17;

    public static final int attrF2 = 10;

    public static final int attrF3 = 1;

    public static final int attrG = 2;

    public static final int attrG0 = 122;

    public static final int attrG1 = 18;

    public static final int attrG2 = 11;

    public static final int attrG3 = 2;

    public static final int attrH = 3;

    public static final int attrH0 = 123;

    public static final int attrH1 = 19;

    public static final int attrH2 = 12;

    public static final int attrI = 4;

    public static final int attrI0 = 124;

    public static final int attrI1 = 20;

    public static final int attrI2 = 13;

    public static final int attrI3 = 0;

    public static final int attrJ = 5;

    public static final int attrJ1 = 21;

    public static final int attrJ3 = 1;

    public static final int attrK = 6;

    public static final int attrK0 = 0;

    public static final int attrK1 = 22;

    /**
     * attrK0 and attrK2 are both 0; suffix-2 restarts here and climbs by one per letter to attrP2
     * = 5.
     */
    public static final int attrK2 = 0;

    public static final int attrK3 = 2;

    public static final int attrL = 7;

    public static final int attrL2 = 1;

    public static final int attrM0 = 0;

    public static final int attrM1 = 1;

    public static final int attrM2 = 2;

    /**
     * For N, O and P, the plain and suffix-0 constants are equal (1, 2, 3) and suffix-2 is two
     * higher; suffix-1 runs 5, 7, 8.
     */
    public static final int attrN = 1;

    public static final int attrN0 = 1;

    public static final int attrN1 = 5;

    public static final int attrN2 = 3;

    public static final int attrO = 2;

    public static final int attrO0 = 2;

    public static final int attrO1 = 7;

    public static final int attrO2 = 4;

    public static final int attrP = 3;

    public static final int attrP0 = 3;

    public static final int attrP1 = 8;

    public static final int attrP2 = 5;

    /**
     * Suffix-2 jumps to 10 here and climbs by one per letter to attrV2 = 15.
     */
    public static final int attrQ2 = 10;

    /**
     * From R to U, the plain and suffix-0 constants are equal, 0 through 3; suffix-0 keeps
     * climbing to attrZ0 = 8.
     */
    public static final int attrR = 0;

    public static final int attrR0 = 0;

    public static final int attrR1 = 0;

    public static final int attrR2 = 11;

    public static final int attrS = 1;

    public static final int attrS0 = 1;

    public static final int attrS1 = 2;

    public static final int attrS2 = 12;

    public static final int attrT = 2;

    public static final int attrT0 = 2;

    public static final int attrT2 = 13;

    public static final int attrU = 3;

    public static final int attrU0 = 3;

    public static final int attrU1 = 0;

    public static final int attrU2 = 14;

    public static final int attrV0 = 4;

    public static final int attrV1 = 1;

    public static final int attrV2 = 15;

    /**
     * Plain constants start over at attrW = 0 and climb to attrZ = 3.
     */
    public static final int attrW = 0;

    public static final int attrW0 = 5;

    public static final int attrX = 1;

    public static final int attrX0 = 6;

    /**
     * attrX1 and attrX2 are both 0; suffix-1 then runs 0, 1, 2 across X, Y and Z.
     */
    public static final int attrX1 = 0;

    public static final int attrX2 = 0;

    public static final int attrY = 2;

    public static final int attrY0 = 7;

    public static final int attrY1 = 1;

    public static final int attrY2 = 2;

    public static final int attrZ = 3;

    public static final int attrZ0 = 8;

    public static final int attrZ1 = 2;

    public static final int attrZ2 = 3;

    /**
     * Lowercase suffix-0 values run 4, 5, 6 for a, b and c; there is no attrLowerD0.
     */
    public static final int attrLowerA0 = 4;

    /**
     * Lowercase suffix-2 climbs by one per letter from attrLowerA2 = 3 to attrLowerN2 = 16.
     */
    public static final int attrLowerA2 = 3;

    /**
     * Lowercase suffix-3 is the longest unbroken series: it rises by one per letter from
     * attrLowerA3 = 4 to attrLowerZ3 = 29, 26 values in all.
     */
    public static final int attrLowerA3 = 4;

    /**
     * Plain lowercase values start at 0 here and rise by one to attrLowerE = 3.
     */
    public static final int attrLowerB = 0;

    public static final int attrLowerB0 = 5;

    public static final int attrLowerB1 = 0;

    public static final int attrLowerB2 = 4;

    public static final int attrLowerB3 = 5;

    public static final int attrLowerC = 1;

    public static final int attrLowerC0 = 6;

    public static final int attrLowerC1 = 3;

    public static final int attrLowerC2 = 5;

    public static final int attrLowerC3 = 6;

    public static final int attrLowerD = 2;

    public static final int attrLowerD2 = 6;

    public static final int attrLowerD3 = 7;

    public static final int attrLowerE = 3;

    /**
     * Lowercase suffix-0 restarts at 1 here and climbs by one per letter to attrLowerR0 = 14.
     */
    public static final int attrLowerE0 = 1;

    /**
     * Lowercase suffix-1 gives 0 and 1 for E and F, then restarts at 0 with attrLowerH1 and climbs
     * to attrLowerM1 = 5.
     */
    public static final int attrLowerE1 = 0;

    public static final int attrLowerE2 = 7;

    public static final int attrLowerE3 = 8;

    /**
     * From here, plain lowercase values rise unevenly (7, 9, 10, 12, 13, 14, 15, 17, 20, 22, 25,
     * 26, 27, 28) up to attrLowerS, so none can be worked out from its letter.
     */
    public static final int attrLowerF = 7;

    public static final int attrLowerF0 = 2;

    public static final int attrLowerF1 = 1;

    public static final int attrLowerF2 = 8;

    public static final int attrLowerF3 = 9;

    public static final int attrLowerG = 9;

    public static final int attrLowerG0 = 3;

    public static final int attrLowerG2 = 9;

    public static final int attrLowerG3 = 10;

    public static final int attrLowerH = 10;

    public static final int attrLowerH0 = 4;

    public static final int attrLowerH1 = 0;

    public static final int attrLowerH2 = 10;

    public static final int attrLowerH3 = 11;

    public static final int attrLowerI = 12;

    public static final int attrLowerI0 = 5;

    public static final int attrLowerI1 = 1;

    public static final int attrLowerI2 = 11;

    public static final int attrLowerI3 = 12;

    public static final int attrLowerJ = 13;

    public static final int attrLowerJ0 = 6;

    public static final int attrLowerJ1 = 2;

    public static final int attrLowerJ2 = 12;

    public static final int attrLowerJ3 = 13;

    public static final int attrLowerK = 14;

    public static final int attrLowerK0 = 7;

    public static final int attrLowerK1 = 3;

    public static final int attrLowerK2 = 13;

    public static final int attrLowerK3 = 14;

    public static final int attrLowerL = 15;

    public static final int attrLowerL0 = 8;

    public static final int attrLowerL1 = 4;

    public static final int attrLowerL2 = 14;

    public static final int attrLowerL3 = 15;

    public static final int attrLowerM = 17;

    public static final int attrLowerM0 = 9;

    public static final int attrLowerM1 = 5;

    public static final int attrLowerM2 = 15;

    public static final int attrLowerM3 = 16;

    public static final int attrLowerN = 20;

    public static final int attrLowerN0 = 10;

    public static final int attrLowerN2 = 16;

    public static final int attrLowerN3 = 17;

    public static final int attrLowerO = 22;

    public static final int attrLowerO0 = 11;

    /**
     * Lowercase suffix-1 restarts at 0 here and climbs by one per letter to attrLowerZ1 = 11.
     */
    public static final int attrLowerO1 = 0;

    public static final int attrLowerO3 = 18;

    public static final int attrLowerP = 25;

    public static final int attrLowerP0 = 12;

    public static final int attrLowerP1 = 1;

    /**
     * Lowercase suffix-2 restarts at 0 here and reaches 4 at attrLowerT2; there is no attrLowerU2,
     * and V through Z repeat 0 to 4.
     */
    public static final int attrLowerP2 = 0;

    public static final int attrLowerP3 = 19;

    public static final int attrLowerQ = 26;

    public static final int attrLowerQ0 = 13;

    public static final int attrLowerQ1 = 2;

    public static final int attrLowerQ2 = 1;

    public static final int attrLowerQ3 = 20;

    public static final int attrLowerR = 27;

    public static final int attrLowerR0 = 14;

    public static final int attrLowerR1 = 3;

    public static final int attrLowerR2 = 2;

    public static final int attrLowerR3 = 21;

    public static final int attrLowerS = 28;

    /**
     * Suffix-0 skips from 14 to 17 here, so no lowercase suffix-0 constant holds 15 or 16.
     */
    public static final int attrLowerS0 = 17;

    public static final int attrLowerS1 = 4;

    public static final int attrLowerS2 = 3;

    public static final int attrLowerS3 = 22;

    public static final int attrLowerT0 = 18;

    public static final int attrLowerT1 = 5;

    public static final int attrLowerT2 = 4;

    public static final int attrLowerT3 = 23;

    /**
     * attrLowerU, attrLowerW and attrLowerY are all 0 and attrLowerZ is 2, so plain lowercase
     * values after attrLowerS stop climbing.
     */
    public static final int attrLowerU = 0;

    public static final int attrLowerU1 = 6;

    public static final int attrLowerU3 = 24;

    public static final int attrLowerV0 = 0;

    public static final int attrLowerV1 = 7;

    public static final int attrLowerV2 = 0;

    public static final int attrLowerV3 = 25;

    public static final int attrLowerW = 0;

    public static final int attrLowerW0 = 1;

    public static final int attrLowerW1 = 8;

    public static final int attrLowerW2 = 1;

    public static final int attrLowerW3 = 26;

    /**
     * This value and the later attrLowerY0 = 114 and attrLowerZ0 = 115 break away from the small
     * values around them.
     */
    public static final int attrLowerX0 = 84;

    public static final int attrLowerX1 = 9;

    public static final int attrLowerX2 = 2;

    public static final int attrLowerX3 = 27;

    public static final int attrLowerY = 0;

    public static final int attrLowerY0 = 114;

    public static final int attrLowerY1 = 10;

    public static final int attrLowerY2 = 3;

    public static final int attrLowerY3 = 28;

    public static final int attrLowerZ = 2;

    public static final int attrLowerZ0 = 115;

    public static final int attrLowerZ1 = 11;

    public static final int attrLowerZ2 = 4;

    public static final int attrLowerZ3 = 29;

    /**
     * 29 values with positions 0 to 28; inserting or removing a value shifts every later position.
     * final fixes only the reference, so any code can still overwrite an element, and every reader
     * then sees the change.
     */
    public static final int[] attrGroupLowerA = new int[]{2130968662, 2130968669, 2130968670, 2130968827,
            2130968828, 2130968829, 2130968830, 2130968831, 2130968832, 2130968869, 2130968895, 2130968896,
            2130968966, 2130969056, 2130969062, 2130969071, 2130969072, 2130969075, 2130969088, 2130969107,
            2130969217, 2130969272, 2130969341, 2130969360, 2130969361, 2130969517, 2130969520, 2130969615,
            2130969625};

    /**
     * A single value that also starts attrGroupLowerA1; only position 0 exists.
     */
    public static final int[] attrGroupLowerT = new int[]{16842931};

    public static final int[] attrGroupLowerV = new int[]{16843071};

    /**
     * Six values; all but 2130968790 also appear in attrGroupLowerA, but positions don't carry
     * over: 2130969056 sits at 3 here and at 13 there.
     */
    public static final int[] attrGroupLowerX = new int[]{2130968662, 2130968669, 2130968790, 2130969056,
            2130969520, 2130969625};

    /**
     * Eight values; 16842994 at position 0 also sits at position 1 of attrGroupH3.
     */
    public static final int[] attrGroupD = new int[]{16842994, 2130968722, 2130968723, 2130969206, 2130969207,
            2130969269, 2130969428, 2130969440};

    public static final int[] attrGroupM = new int[]{16843033, 2130969496, 2130969613, 2130969614};

    /**
     * Four values; 16843074 at position 0 also sits at position 2 of attrGroupLowerU2.
     */
    public static final int[] attrGroupQ = new int[]{16843074, 2130969609, 2130969610, 2130969611};

    /**
     * Seven values; 16842804 at position 0 is also the first value of attrGroupLowerD0.
     */
    public static final int[] attrGroupV = new int[]{16842804, 16843117, 16843118, 16843119, 16843120,
            16843666, 16843667};

    /**
     * 21 values with positions 0 to 20; 2130969036, 2130969045, 2130969567 and 2130969595 also
     * form the last four values of attrGroupJ2.
     */
    public static final int[] attrGroupLowerD0 = new int[]{16842804, 2130968655, 2130968656, 2130968657,
            2130968658, 2130968659, 2130968922, 2130968923, 2130968924, 2130968925, 2130968927, 2130968928,
            2130968929, 2130968930, 2130969014, 2130969036, 2130969045, 2130969131, 2130969200, 2130969567,
            2130969595};

    /**
     * At 125 values with positions 0 to 124, this is the largest array here; 16842926 at position
     * 1 also starts attrGroupL1.
     */
    public static final int[] attrGroupLowerU0 = new int[]{16842839, 16842926, 2130968576, 2130968577,
            2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585,
            2130968586, 2130968587, 2130968588, 2130968590, 2130968591, 2130968592, 2130968593, 2130968594,
            2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602,
            2130968603, 2130968604, 2130968605, 2130968606, 2130968611, 2130968619, 2130968620, 2130968621,
            2130968622, 2130968653, 2130968696, 2130968715, 2130968716, 2130968717, 2130968718, 2130968719,
            2130968725, 2130968726, 2130968739, 2130968746, 2130968796, 2130968797, 2130968798, 2130968799,
            2130968800, 2130968801, 2130968802, 2130968809, 2130968810, 2130968817, 2130968840, 2130968885,
            2130968890, 2130968891, 2130968897, 2130968899, 2130968939, 2130968942, 2130968962, 2130968963,
            2130968965, 2130969071, 2130969087, 2130969202, 2130969203, 2130969204, 2130969205, 2130969208,
            2130969209, 2130969210, 2130969211, 2130969212, 2130969213, 2130969214, 2130969215, 2130969216,
            2130969296, 2130969297, 2130969298, 2130969340, 2130969342, 2130969372, 2130969375, 2130969376,
            2130969377, 2130969402, 2130969407, 2130969409, 2130969410, 2130969470, 2130969471, 2130969533,
            2130969578, 2130969580, 2130969581, 2130969582, 2130969584, 2130969585, 2130969586, 2130969587,
            2130969590, 2130969591, 2130969627, 2130969628, 2130969629, 2130969630, 2130969662, 2130969679,
            2130969680, 2130969681, 2130969682, 2130969683, 2130969684, 2130969685, 2130969686, 2130969687,
            2130969688};

    public static final int[] attrGroupJ0 = new int[]{2130968626};

    public static final int[] attrGroupL0 = new int[]{16843015, 2130968720, 2130968727, 2130968728};

    /**
     * Nine values; 16842927 at position 0 also starts attrGroupW2, and 2130968896 also appears in
     * attrGroupLowerA.
     */
    public static final int[] attrGroupQ0 = new int[]{16842927, 16842948, 16843046, 16843047, 16843048,
            2130968896, 2130968898, 2130969248, 2130969421};

    public static final int[] attrGroupLowerA1 = new int[]{16842931, 16842996, 16842997, 16843137};

    public static final int[] attrGroupLowerD1 = new int[]{16843436, 16843437};

    /**
     * Six values; all but the last, 16843232, also appear in attrGroupLowerN1.
     */
    public static final int[] attrGroupLowerG1 = new int[]{16842766, 16842960, 16843156, 16843230, 16843231,
            16843232};

    /**
     * 23 values with positions 0 to 22.
     */
    public static final int[] attrGroupLowerN1 = new int[]{16842754, 16842766, 16842960, 16843014, 16843156,
            16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968589,
            2130968607, 2130968609, 2130968628, 2130968826, 2130969082, 2130969083, 2130969278, 2130969419,
            2130969632};

    public static final int[] attrGroupL1 = new int[]{16842926, 16843052, 16843053, 16843054, 16843055,
            16843056, 16843057, 2130969357, 2130969515};

    /**
     * Three values; 16843126 at position 0 also sits at position 1 of attrGroupLowerO2.
     */
    public static final int[] attrGroupQ1 = new int[]{16843126, 16843465, 2130969287};

    public static final int[] attrGroupT1 = new int[]{2130969289, 2130969295};

    /**
     * 17 values with positions 0 to 16; 16842970 at position 0 also sits at position 1 of
     * attrGroupA3.
     */
    public static final int[] attrGroupW1 = new int[]{16842970, 16843039, 16843296, 16843364, 2130968783,
            2130968818, 2130968877, 2130969052, 2130969084, 2130969132, 2130969369, 2130969370, 2130969400,
            2130969401, 2130969516, 2130969524, 2130969665};

    /**
     * Five values; 2130969341 also appears in attrGroupLowerA and attrGroupW2.
     */
    public static final int[] attrGroupLowerO2 = new int[]{16842930, 16843126, 16843131, 16843362, 2130969341};

    /**
     * 14 values with positions 0 to 13.
     */
    public static final int[] attrGroupLowerU2 = new int[]{16843044, 16843045, 16843074, 2130969426,
            2130969476, 2130969529, 2130969530, 2130969534, 2130969603, 2130969604, 2130969605, 2130969637,
            2130969642, 2130969643};

    /**
     * 16 values with positions 0 to 15.
     */
    public static final int[] attrGroupJ2 = new int[]{16842901, 16842902, 16842903, 16842904, 16842906,
            16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969036, 2130969045,
            2130969567, 2130969595};

    /**
     * 30 values with positions 0 to 29; ten of them also appear in attrGroupLowerA.
     */
    public static final int[] attrGroupW2 = new int[]{16842927, 16843072, 2130968721, 2130968791, 2130968792,
            2130968827, 2130968828, 2130968829, 2130968830, 2130968831, 2130968832, 2130969217, 2130969218,
            2130969241, 2130969249, 2130969270, 2130969271, 2130969341, 2130969517, 2130969518, 2130969519,
            2130969615, 2130969617, 2130969618, 2130969619, 2130969620, 2130969621, 2130969622, 2130969623,
            2130969624};

    public static final int[] attrGroupA3 = new int[]{16842752, 16842970, 2130969291, 2130969294, 2130969597};

    public static final int[] attrGroupD3 = new int[]{16842964, 2130968671, 2130968672};

    /**
     * Three values; 16842960 at position 0 also appears in attrGroupLowerG1 and attrGroupLowerN1.
     */
    public static final int[] attrGroupH3 = new int[]{16842960, 16842994, 16842995};

}
