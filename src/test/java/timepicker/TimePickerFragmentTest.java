package timepicker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The shared time picker hands the chosen time to its host (names dialog, date/time stickers). */
@RunWith(RobolectricTestRunner.class)
public class TimePickerFragmentTest {

    public static class Host extends AppCompatActivity implements TimePickerFragment.OnTimeSetListener {
        int hour = -1, minute = -1;

        @Override
        public void onTimeSet(int hourOfDay, int minute) {
            this.hour = hourOfDay;
            this.minute = minute;
        }
    }

    @Test
    public void pickedTimeReachesTheHost() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        TimePickerFragment.newInstance().show(host.getSupportFragmentManager(), "time");
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(18, 45);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(18, host.hour);
        assertEquals(45, host.minute);
    }
}
