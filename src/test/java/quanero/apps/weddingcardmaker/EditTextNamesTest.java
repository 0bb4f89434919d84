package quanero.apps.weddingcardmaker;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The names and text fields report the back key (released) to the editor. */
@RunWith(RobolectricTestRunner.class)
public class EditTextNamesTest {

    @Test
    public void backKeyOnANameFieldReachesTheListener() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        EditTextNames field = new EditTextNames(host);
        final int[] calls = new int[1];
        field.setKeyEvent(closeKeyboard -> calls[0]++);
        field.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        field.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, calls[0]);
    }
}
