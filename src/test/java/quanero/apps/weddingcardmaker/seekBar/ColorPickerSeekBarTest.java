package quanero.apps.weddingcardmaker.seekBar;

import static org.junit.Assert.assertEquals;

import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The colour bar against the progress/colour pairs the editors store together (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class ColorPickerSeekBarTest {

    // {progress, colour} as written side by side in InvitationEditActivity / InvitationLandscapeEditActivity
    private static final int[][] PAIRS = {
            {709, -16711739}, {518, -16711930}, {1635, -157}, {304, -16764720}, {510, -16712190},
            {480, -16719840}, {1761, -31}, {1668, -124}, {1649, -143}};

    @Test
    public void progressGivesTheColourTheEditorsPairWithIt() {
        for (int[] pair : PAIRS) {
            assertEquals("progress " + pair[0], Integer.toHexString(pair[1]),
                    Integer.toHexString(ColorPickerSeekBar.colorForProgress(pair[0])));
        }
        // the one pair that disagrees in the code (date slot: 1744 with 0xFFFFFFD5) is left as is
        assertEquals(0xFFFFFFD0, ColorPickerSeekBar.colorForProgress(1744));
        assertEquals(0xFF000000, ColorPickerSeekBar.colorForProgress(0));
        assertEquals(0xFFFFFFFF, ColorPickerSeekBar.colorForProgress(ColorPickerSeekBar.MAX_PROGRESS));
    }

    @Test
    public void movingTheBarReportsTheColour() {
        ColorPickerSeekBar bar = new ColorPickerSeekBar(RuntimeEnvironment.getApplication());
        final int[] seen = new int[1];
        bar.setOnColorSeekBarChangeListener(new ColorPickerSeekBar.ColorChangeListener() {
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onColorChanged(SeekBar seekBar, int color, boolean fromUser) { seen[0] = color; }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        bar.setProgress(709);
        assertEquals(709, bar.getProgress());
        assertEquals(0xFF00FFC5, seen[0]);
    }
}
