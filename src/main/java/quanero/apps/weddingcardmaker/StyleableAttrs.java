/*
 * Holds arrays of attribute resource ids for use with obtainStyledAttributes. The TypedArray it
 * returns keeps the order of the requested array, so index i of the result belongs to entry i of
 * the array. Changing the order of an array changes what every index read against it means.
 */
package quanero.apps.weddingcardmaker;

public final class StyleableAttrs {

    public static final int[] ratioAttrs = new int[] { 0x7f04031d };
    public static final int[] progressAttrs = new int[] { 0x7f040170, 0x7f040171, 0x7f040172, 0x7f040173, 0x7f040174, 0x7f040175, 0x7f040176, 0x7f040177, 0x7f040178, 0x7f040179, 0x7f04017a, 0x7f04017b, 0x7f04017c, 0x7f04017d, 0x7f04017e, 0x7f04017f, 0x7f040180 };
    /**
     * Has seven entries, so TextProgressBar's reads at indices 0 to 6 are all within range.
     */
    public static final int[] progressBarAttrs = new int[] { 0x7f040312, 0x7f040313, 0x7f040314, 0x7f040315, 0x7f040316, 0x7f040317, 0x7f040318 };
    public static final int[] cardAttrs = new int[] { 0x7f04004e, 0x7f040206, 0x7f04020a, 0x7f040332, 0x7f04043f, 0x7f040459 };
    public static final int[] frameAttrs = new int[] { 0x7f0402e0, 0x7f0402e1, 0x7f0402e2, 0x7f0402e3, 0x7f0402e4, 0x7f0402e5, 0x7f0402e6, 0x7f0402e7, 0x7f0402e8, 0x7f0402e9, 0x7f0402ea, 0x7f0402eb, 0x7f0402ec, 0x7f0402ed, 0x7f0402ee, 0x7f0402ef, 0x7f0402f0, 0x7f0402f1 };
    public static final int[] layoutAttrs = new int[] { 0x7f040385, 0x7f040386, 0x7f040387, 0x7f040388, 0x7f040389, 0x7f04038a, 0x7f04038b, 0x7f04038c, 0x7f04038d, 0x7f04038e, 0x7f04038f, 0x7f040390, 0x7f040391, 0x7f040392, 0x7f040393, 0x7f040394, 0x7f040395, 0x7f040396, 0x7f040397 };
    public static final int[] STICKER_VIEW = new int[] { 0x7f040075, 0x7f040076, 0x7f040089 };
    public static final int[] badgeAttrs = new int[] { 0x7f040442, 0x7f040443, 0x7f040444, 0x7f040445, 0x7f040446, 0x7f040447 };
}
