/*
 * Walks DetailsActivity through the form it checks before moving on to
 * InvitationVideoMakerActivity. setUp opens the activity with value, fromMain and selected_image
 * extras. createVideoToast presses the create button and returns the toast it shows, and pickPhoto
 * answers the gallery and crop screens in turn with a PNG written to the cache. The single test
 * fills the fields one at a time, checking after each one that the toast now asks for the next. It
 * then checks the extras handed on and the audio file that was written.
 */
package quanero.apps.weddingcardmaker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.TaskRunner;
import quanero.apps.weddingcardmaker.custom_gallery.GalleryActivity;

@RunWith(RobolectricTestRunner.class)
public class DetailsActivityTest {
    private Application context;
    private DetailsActivity activity;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, DetailsActivity.class);
        intent.putExtra("value", 3);
        intent.putExtra("fromMain", true);
        intent.putExtra("selected_image", R.drawable.square_1);
        activity = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        // Runs anything onCreate posted before a test touches the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String createVideoToast() {
        // Reset first, so a null result means no toast was shown at all rather than pointing at an
        // earlier one.
        ShadowToast.reset();
        activity.findViewById(R.id.create_video).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Gallery (img_uri) then crop ("final"), as the two screens answer. */
    private String pickPhoto(int viewId, String name, int color) throws Exception {
        // A 30 by 30 solid PNG is enough to stand as the cropped photo; each call writes its own
        // named file.
        Bitmap bitmap = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(viewId).performClick();
        Intent gallery = shadow.getNextStartedActivityForResult().intent;
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        // The gallery answer is only a Uri string, and the activity must pass it on unchanged to
        // the crop screen as crop_imagePath.
        shadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("img_uri", "content://media/external/images/media/5"));
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals("content://media/external/images/media/5", crop.getStringExtra("crop_imagePath"));
        // The crop answer points final at the PNG written above; the activity later hands this
        // same path on.
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("final", file.getAbsolutePath()));
        // Polls TaskRunner.isIdle up to 500 times, 5 ms apart, idling the main looper each round
        // so that results delivered from background work get applied.
        for (int i = 0; i < 500 && !TaskRunner.isIdle(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return file.getAbsolutePath();
    }

    @Test
    public void createVideoChecksEachFieldInOrderThenHandsAllOn() throws Exception {
        // The toasts follow a fixed order: groom photo, bride photo, the two names, date, time,
        // venue and note; each check only passes once every earlier field is filled.
        assertEquals(context.getString(R.string.groom_pic_add), createVideoToast());
        String groom = pickPhoto(R.id.profile, "groom.png", Color.BLUE);
        assertEquals(context.getString(R.string.bride_pic_add), createVideoToast());
        String bride = pickPhoto(R.id.profile_2, "bride.png", Color.RED);
        assertEquals(context.getString(R.string.groom_name_add), createVideoToast());
        ((EditText) activity.findViewById(R.id.groom_name)).setText("Arun");
        assertEquals(context.getString(R.string.bride_name_add), createVideoToast());
        ((EditText) activity.findViewById(R.id.bride_name)).setText("Meera");
        assertEquals(context.getString(R.string.select_date_wedding), createVideoToast());

        activity.findViewById(R.id.venue_date).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 5 is the sixth month.
        datePicker.updateDate(2025, 5, 1);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sunday 01st June 2025", ((TextView) activity.findViewById(R.id.venue_date)).getText().toString());
        assertEquals(context.getString(R.string.selecttime), createVideoToast());

        activity.findViewById(R.id.venue_time).performClick();
        // The time picker dialog exists only after this idle has run the click's posted work.
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The time is given in 24-hour form; the field shows it in 12-hour form with a PM marker.
        timePicker.updateTime(18, 30);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("06:30 PM", ((TextView) activity.findViewById(R.id.venue_time)).getText().toString());
        assertEquals(context.getString(R.string.venue_detail), createVideoToast());
        ((EditText) activity.findViewById(R.id.venue_name)).setText("Rose Garden");
        assertEquals(context.getString(R.string.welcome_note_add), createVideoToast());

        // The note list: the first preset fills the note and closes the list.
        activity.findViewById(R.id.spinner_text).performClick();
        RecyclerView list = activity.findViewById(R.id.recyclerViewTimeZonePicker);
        // measure(0, 0) passes UNSPECIFIED specs; layout then gives the list 320 by 400 pixels, so
        // a holder for position 0 exists.
        list.measure(0, 0);
        list.layout(0, 0, 320, 400);
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        assertNotNull(first);
        first.itemView.performClick();
        assertEquals("You are invited to be an honorable guest at our wedding ceremony", ((TextView) activity.findViewById(R.id.spinner_text)).getText().toString());

        ShadowToast.reset();
        activity.findViewById(R.id.create_video).performClick();
        // No toast at all means every check passed.
        assertEquals(0, ShadowToast.shownToastCount());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(InvitationVideoMakerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3, next.getIntExtra("value", -1));
        assertEquals(R.drawable.square_1, next.getIntExtra("selected_image", -1));
        assertEquals(groom, next.getStringExtra("fin_crop_image"));
        assertEquals(bride, next.getStringExtra("fin_crop_image2"));
        assertEquals("Arun", next.getStringExtra("groomName"));
        assertEquals("Meera", next.getStringExtra("brideName"));
        assertEquals("Sunday 01st June 2025", next.getStringExtra("venue_date"));
        assertEquals("06:30 PM", next.getStringExtra("venue_time"));
        assertEquals("Rose Garden", next.getStringExtra("venue_name"));
        assertEquals("You are invited to be an honorable guest at our wedding ceremony", next.getStringExtra("Welcome"));
        File audio = new File(next.getStringExtra("audio_sample"));
        // The name is audio_, four digits, a capitalised three-letter word and four two-digit
        // groups, ending in .mp3.
        assertTrue(audio.getName().matches("audio_\\d{4}_[A-Z][a-z]{2}_\\d{2}_\\d{2}_\\d{2}_\\d{2}\\.mp3"));
        // The file sits in the WEDDING CARD MAKER folder of the external files dir, and a length
        // above 0 shows that something was written to it.
        assertEquals(new File(context.getExternalFilesDir(null), "WEDDING CARD MAKER"), audio.getParentFile());
        assertTrue(audio.length() > 0);
        assertTrue(activity.isFinishing());
    }
}
