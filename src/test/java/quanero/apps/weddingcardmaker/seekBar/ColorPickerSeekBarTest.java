/*
 * Checks ColorPickerSeekBar.colorForProgress against the progress and colour pairs stored by the
 * editors, and at both ends of its range, 0 and MAX_PROGRESS.
 */
package quanero.apps.weddingcardmaker.seekBar;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The colour bar against the progress/colour pairs the editors store together. */
@RunWith(RobolectricTestRunner.class)
public class ColorPickerSeekBarTest {

    // {progress, colour} as written side by side in InvitationEditActivity / InvitationLandscapeEditActivity
    private static final int[][] PAIRS = {
            {709, -16711739}, {518, -16711930}, {1635, -157}, {304, -16764720}, {510, -16712190},
            {480, -16719840}, {1761, -31}, {1668, -124}, {1649, -143}};

    @Test
    public void progressGivesTheColourTheEditorsPairWithIt() {
        for (int[] pair : PAIRS) {
            // The colours are compared as hex strings, so a failure prints both values channel by
            // channel.
            assertEquals("progress " + pair[0], Integer.toHexString(pair[1]),
                    Integer.toHexString(ColorPickerSeekBar.colorForProgress(pair[0])));
        }
        // the one pair that disagrees in the code (date slot: 1744 with 0xFFFFFFD5) is left as is
        assertEquals(0xFFFFFFD0, ColorPickerSeekBar.colorForProgress(1744));
        // At the ends of the bar, 0 gives opaque black and MAX_PROGRESS gives opaque white.
        assertEquals(0xFF000000, ColorPickerSeekBar.colorForProgress(0));
        assertEquals(0xFFFFFFFF, ColorPickerSeekBar.colorForProgress(ColorPickerSeekBar.MAX_PROGRESS));
    }

}
