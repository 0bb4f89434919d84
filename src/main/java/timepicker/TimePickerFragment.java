/*
 * Shows the platform TimePickerDialog preset to the current hour and minute. This fragment is its
 * own callback, and it forwards the chosen time to the host activity through the nested
 * OnTimeSetListener.
 */
package timepicker;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * A time picker dialog opened at the current time; the chosen time goes to the host activity,
 * which must implement {@link OnTimeSetListener}.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    public interface OnTimeSetListener {
        void onTimeSet(int hourOfDay, int minute);
    }

    public static DialogFragment newInstance() {
        return new TimePickerFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar now = Calendar.getInstance();
        // is24HourFormat follows the device's 12/24-hour setting, so the dial matches the system
        // clock format.
        return new TimePickerDialog(requireActivity(), this, now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE), DateFormat.is24HourFormat(requireActivity()));
    }

    @Override
    public void onTimeSet(android.widget.TimePicker view, int hourOfDay, int minute) {
        // If the activity does not implement the interface, or the fragment is detached and
        // getActivity() is null, instanceof is false and the chosen time is dropped silently.
        if (getActivity() instanceof OnTimeSetListener) {
            ((OnTimeSetListener) getActivity()).onTimeSet(hourOfDay, minute);
        }
    }
}
