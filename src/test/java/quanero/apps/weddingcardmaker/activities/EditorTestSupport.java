/*
 * Drives the editor activities under Robolectric. It advances the main looper, waits for
 * TaskRunner work, finds the sticker view and its text stickers, walks the names and text dialogs,
 * and sends synthetic taps. The dialog helpers read ShadowDialog.getLatestDialog, so each must run
 * right after the click that shows its dialog. completeNames chains fillNames, pickDate, pickTime
 * and the Done click in that order, then idles so the delayed stickers land. The pixel helpers
 * draw a view into a throwaway bitmap so its layout-dependent rectangles exist, and write
 * solid-colour PNG files to hand back as results.
 */
package quanero.apps.weddingcardmaker.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.TaskRunner;
import sticker.StickerView2;
import sticker.TextSticker;
import sticker.TransformableItem;
import timepicker.TimePickerFragment;

/** Helpers shared by the editor tests: looper/task idling, the names flow, touches. */
final class EditorTestSupport {

    private EditorTestSupport() {
    }

    static void idle() {
        // Runs every task already due on the paused main looper without moving the clock; delayed
        // posts stay queued, which is what idleFor is for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        // Moves the looper clock forward by ms and runs everything that becomes due, e.g. the 500
        // ms used after Done so delayed sticker adds fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until every TaskRunner task has delivered its result. */
    static void waitForTasks() throws InterruptedException {
        // Polls at most 500 times with 10 ms sleeps, about five seconds in all. Background work
        // finishes on another thread and posts its result to the main looper, which only runs when
        // idled here. If the tasks never finish, the loop simply stops and the caller's assertions
        // fail.
        for (int i = 0; i < 500 && !TaskRunner.isIdle(); i++) {
            idle();
            Thread.sleep(10);
        }
        // One last idle delivers results posted between the final isIdle check and the loop's
        // exit.
        idle();
    }

    static StickerView2 stickerView(Activity activity) {
        ViewGroup textLayout = activity.findViewById(R.id.text_layout);
        // Returns the first StickerView2 child of text_layout; image stickers sit in the same
        // layout as separate views, so the type check skips them.
        for (int i = 0; i < textLayout.getChildCount(); i++) {
            if (textLayout.getChildAt(i) instanceof StickerView2) return (StickerView2) textLayout.getChildAt(i);
        }
        throw new AssertionError("no StickerView2 in text_layout");
    }

    static List<TextSticker> textStickers(Activity activity) {
        List<TextSticker> list = new ArrayList<>();
        // Casts every item to TextSticker, so a different TransformableItem kind in the sticker
        // view would throw ClassCastException here.
        for (TransformableItem item : stickerView(activity).getStickers()) list.add((TextSticker) item);
        return list;
    }

    static TextSticker stickerWithText(Activity activity, String text) {
        // Matches the exact text; if two stickers share it, the first in sticker order wins.
        for (TextSticker s : textStickers(activity)) if (text.equals(s.getText())) return s;
        throw new AssertionError("no sticker with text " + text);
    }

    static <T extends View> T inDialog(Dialog dialog, int id) {
        return dialog.findViewById(id);
    }

    /** Picks a date in the DatePickerDialog the last click opened, through its OK button. */
    static void pickDate(int year, int month, int day) {
        // Valid only straight after the click that opened a date picker; any later dialog would
        // make this cast fail.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        // Confirms through the positive button so the dialog's own date-set listener runs, as it
        // would for a user.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Sets a time through the TimePickerFragment the last click showed. */
    static void pickTime(FragmentActivity activity, int hour, int minute) {
        idle();
        // Looks the fragment up by its "time" tag; the idle before it lets the pending fragment
        // transaction commit so the lookup finds it.
        TimePickerFragment fragment = (TimePickerFragment) activity.getSupportFragmentManager().findFragmentByTag("time");
        // Calls onTimeSet directly with a null picker view, so only the hour and minute reach the
        // handler.
        fragment.onTimeSet(null, hour, minute);
        idle();
    }

    /** Opens the names dialog from the names button (expects it to open directly). */
    static Dialog openNamesDialog(Activity activity) {
        activity.findViewById(R.id.name_button).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    static void fillNames(Dialog names, String name1, String name2, String venue) {
        ((EditText) inDialog(names, R.id.edit_text_name1)).setText(name1);
        ((EditText) inDialog(names, R.id.edit_text_name2)).setText(name2);
        ((EditText) inDialog(names, R.id.edit_text_venue)).setText(venue);
    }

    /** The whole names flow on an open names dialog: fields, date, time, Done, then the delayed stickers. */
    static void completeNames(FragmentActivity activity, Dialog names, String name1, String name2, String venue) {
        fillNames(names, name1, name2, venue);
        inDialog(names, R.id.select_date_card_view).performClick();
        pickDate(2025, 5, 1);
        inDialog(names, R.id.select_time_card_view).performClick();
        pickTime(activity, 18, 30);
        inDialog(names, R.id.done_text_names_dialog).performClick();
        // Idles 500 ms of looper time because the stickers are added with a delay; a plain idle
        // would not reach them.
        idleFor(500);
    }

    /** Adds one free-text sticker through the text dialog. */
    static void addText(Activity activity, String text) {
        activity.findViewById(R.id.text_button).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) inDialog(dialog, R.id.edit_text_text_dialog)).setText(text);
        inDialog(dialog, R.id.done_text_dialog).performClick();
        idleFor(500);
    }

    static void draw(View view) {
        // Both sizes are clamped to at least 1 px because createBitmap rejects zero, which a view
        // that was never laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
    }

    /** A finger down and up at (x, y) in the view's own coordinates. */
    static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Both events share one down time; the up is stamped 10 ms later so the pair reads as a
        // short tap.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        // Recycled after dispatch because obtain takes events from a shared pool.
        down.recycle();
        up.recycle();
        idle();
    }

    /** Corner i (0..3) of a sticker in StickerView2 coordinates: 0 edit, 1 delete, 2 flip, 3 resize handle. */
    static float[] corner(StickerView2 view, TransformableItem sticker, int i) {
        float[] points = new float[8];
        view.computeCornerPoints(sticker, points);
        // computeCornerPoints fills x,y pairs, so corner i sits at indices 2i and 2i+1; e.g. i=3
        // reads points[6] and points[7].
        return new float[]{points[2 * i], points[2 * i + 1]};
    }

    static File writePng(File dir, String name, int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect; try-with-resources closes the
            // file before its path is returned.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
