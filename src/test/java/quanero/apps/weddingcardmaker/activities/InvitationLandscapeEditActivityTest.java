/*
 * Robolectric tests for the landscape invitation editor, run on a landscape screen with native
 * graphics so that text and bitmaps draw at their real sizes. Each test opens the activity through
 * open(), drives it with the shared EditorTestSupport helpers, and reads the result back from
 * views, stickers, toasts, dialogs and started intents. The helpers cover the names dialog, text
 * entry, taps, date picks and waits. inkHeight rasterises a single text sticker to measure how
 * tall it really draws. The controller kept by open() lets a test continue the lifecycle
 * afterwards, for example by sending a new intent.
 */
package quanero.apps.weddingcardmaker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quanero.apps.weddingcardmaker.activities.EditorTestSupport.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.TestMediaStore;
import quanero.apps.weddingcardmaker.Stickers_ActivityLandscape;
import quanero.apps.weddingcardmaker.media.Media;
import quanero.apps.weddingcardmaker.seekBar.ColorPickerSeekBar;
import quanero.apps.weddingcardmaker.seekBar.DiscreteSeekBar;
import sticker.StickerView2;
import sticker.TextSticker;

/**
 * The landscape editor: where it differs from the portrait one (canvas, joins, picker, save, re-entry).
 * On a landscape screen, as the manifest declares it; native graphics: real text and bitmap sizes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class InvitationLandscapeEditActivityTest {

    /**
     * Each test gets a fresh directory for the PNGs it writes with writePng, and JUnit deletes it
     * after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The Robolectric application, used only to build the intents that open the activity.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Set by every call to open(), so a test can keep driving the same activity afterwards, as the
     * re-entry test does with newIntent.
     */
    private ActivityController<InvitationLandscapeEditActivity> controller;

    /**
     * setup() runs the activity through create, start and resume and makes it visible. The
     * following idle() runs work that was posted during start-up, so the test reads views only
     * after that work has finished.
     */
    private InvitationLandscapeEditActivity open(Intent intent) {
        controller = Robolectric.buildActivity(InvitationLandscapeEditActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    /**
     * This is the default opening: mode 1 in "value", and a bundled drawable given by
     * "selected_image". The first test instead passes a file through "selected_imagePath".
     */
    private InvitationLandscapeEditActivity open() {
        return open(new Intent(context, InvitationLandscapeEditActivity.class).putExtra("value", 1)
                .putExtra("selected_image", R.drawable.sticker2));
    }

    // A file background on a 5:3 canvas.
    @Test
    public void openShowsAFileBackgroundOnA53Canvas() throws Exception {
        // The source image is itself 5:3 (50x30) and filled with a single colour.
        File bg = writePng(tmp.getRoot(), "bg.png", 50, 30, 0xFFAA3366);
        InvitationLandscapeEditActivity a = open(new Intent(context, InvitationLandscapeEditActivity.class)
                .putExtra("value", 1).putExtra("selected_imagePath", bg.getAbsolutePath()));
        View canvas = a.findViewById(R.id.content_relative_layout);
        assertTrue(canvas.getBackground() instanceof BitmapDrawable);
        // The 5:3 ratio is checked by cross-multiplying, width*3 against height*5, with up to 8
        // pixels allowed for rounding. For example, 1000x600 gives 3000 - 3000 = 0, and 1000x601
        // gives a difference of 5, which still passes. The width > 0 part fails if layout never
        // ran.
        assertTrue("5:3 canvas " + canvas.getWidth() + "x" + canvas.getHeight(),
                canvas.getWidth() > 0 && Math.abs(canvas.getWidth() * 3 - canvas.getHeight() * 5) <= 8);
        // The text options bar is laid out to the same width as the canvas.
        assertEquals(canvas.getWidth(), a.findViewById(R.id.text_options).getLayoutParams().width);
    }

    /** Height in pixels of the rows a sticker inks when drawn alone on the sticker view's area. */
    private static int inkHeight(StickerView2 view, TextSticker sticker) {
        // The bitmap is the same size as the sticker view, so the sticker draws at its placed
        // position. A new ARGB_8888 bitmap starts fully transparent, so any non-zero alpha counts
        // as ink.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        sticker.draw(new Canvas(bitmap));
        int first = -1, last = -1;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // The unsigned shift isolates the alpha byte. An opaque pixel such as 0xFF112233
                // gives 255 instead of a negative number.
                if ((bitmap.getPixel(x, y) >>> 24) != 0) {
                    if (first < 0) {
                        first = y;
                    }
                    last = y;
                    // One inked pixel is enough to mark the row, so the rest of the row is
                    // skipped.
                    break;
                }
            }
        }
        // The result is the span from the first to the last inked row inclusive, so blank gaps
        // between wrapped lines are counted too. Ink on rows 10 to 49 gives 40. A sticker that
        // draws nothing gives 0.
        return first < 0 ? 0 : last - first + 1;
    }

    // Jobs 2 and 4 through the landscape names (CardElement rewritten onto the shared names).
    @Test
    public void namesSetAndStyleBarsUseTheJoinedNames() {
        InvitationLandscapeEditActivity a = open();
        String venue = "Rose Hall of the Grand Palace Hotel, 12 Long Street, Springfield";
        completeNames(a, openNamesDialog(a), "Anna", "Ben", venue);
        List<TextSticker> stickers = textStickers(a);
        // Six text stickers are made. The checks below show their order: index 0 holds the first
        // name, 3 the venue, 4 the date and 5 the time.
        assertEquals(6, stickers.size());
        // A long venue is drawn wrapped, as its preview was when the box was measured: its lines
        // fill the box's height instead of one line shrunk to the box width.
        StickerView2 view = stickerView(a);
        TextSticker venueSticker = stickers.get(3);
        assertEquals(venue, venueSticker.getText());
        // The box height is the y of corner 2 minus the y of corner 0, both taken from the sticker
        // as placed in the view.
        float boxHeight = corner(view, venueSticker, 2)[1] - corner(view, venueSticker, 0)[1];
        int venueInk = inkHeight(view, venueSticker);
        // Wrapped lines reach more than three quarters of the box height. A single line shrunk to
        // the box width would ink only a thin band.
        assertTrue("venue ink " + venueInk + " in a box " + boxHeight, venueInk > boxHeight * 3 / 4);
        assertEquals("Sunday 01st June 2025", stickers.get(4).getText());
        assertEquals("Invite Date", stickers.get(4).getElement().getKind());
        // each preview was measured in its sticker's own font (the date's: font 9)
        assertSame(Typeface.createFromAsset(a.getAssets(), "fonts/DancingScript-Bold.otf"),
                ((TextView) a.findViewById(R.id.preview_text_view_date)).getTypeface());
        assertEquals("Anna", stickers.get(0).getElement().getText());
        // The element keeps the colour bar progress 709, and the sticker is drawn in the colour
        // for that progress, 0xFF00FFC5.
        assertEquals(709, stickers.get(0).getElement().getTextColorProgress());
        assertEquals(0xFF00FFC5, stickers.get(0).getTextColor());

        // The last added sticker (time) is the current one: the panels style it.
        TextSticker time = stickers.get(5);
        // The colour panel is opened before its bar is moved. Progress 304 then recolours the time
        // sticker, the last one added, to 0xFF0030D0.
        a.findViewById(R.id.color_options_image_view).performClick();
        ((ColorPickerSeekBar) a.findViewById(R.id.text_color_seek_bar)).setProgress(304);
        assertEquals(0xFF0030D0, time.getTextColor());
        // The shadow bar is set twice, to 25 and then 40. Only the last value is kept, and 40 ends
        // as shadow size 4 on the element and a shadow dx of 4 on the sticker.
        a.findViewById(R.id.size_options_image_view).performClick();
        ((DiscreteSeekBar) a.findViewById(R.id.shadow_seek_bar)).setProgress(25);
        ((DiscreteSeekBar) a.findViewById(R.id.shadow_seek_bar)).setProgress(40);
        assertEquals(4f, time.getElement().getShadowSize(), 0.001f);
        assertEquals(4f, time.getShadowDx(), 0.001f);
    }

    // The edit handle opens the text dialog; Done rewrites the sticker.
    @Test
    public void editHandleOpensTheTextDialogAndDoneRewrites() {
        InvitationLandscapeEditActivity a = open();
        // Empty text is refused with a toast. The text dialog is then dismissed by hand before the
        // next entry.
        addText(a, "");
        assertEquals(a.getString(R.string.please_enter_text), ShadowToast.getTextOfLatestToast());
        ShadowDialog.getLatestDialog().dismiss();
        addText(a, "Welcome");
        TextSticker sticker = stickerWithText(a, "Welcome");
        // A text added through this dialog is given the element kind "Normal Text".
        assertEquals("Normal Text", sticker.getElement().getKind());

        StickerView2 view = stickerView(a);
        // The view is drawn first, then corner 0 of the sticker is tapped. The text dialog this
        // opens shows that corner is the edit handle.
        draw(view);
        float[] edit = corner(view, sticker, 0);
        tap(view, edit[0], edit[1]);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = inDialog(dialog, R.id.edit_text_text_dialog);
        assertEquals("Welcome", field.getText().toString());
        field.setText("Welcome all");
        inDialog(dialog, R.id.done_text_dialog).performClick();
        // 500 ms of main-looper time passes before the sticker's text is checked, so delayed work
        // after Done has run.
        idleFor(500);
        assertEquals("Welcome all", sticker.getText());
    }

    // The landscape picker, and a bundled sticker added as an image sticker.
    @Test
    public void stickersButtonOpensTheLandscapePicker() {
        InvitationLandscapeEditActivity a = open();
        a.findViewById(R.id.stickers_button).performClick();
        // The stickers button starts the landscape picker for a result instead of starting it
        // plainly.
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Stickers_ActivityLandscape.class.getName(), request.intent.getComponent().getClassName());
        // The child count is taken before the result so that exactly one added view can be
        // checked.
        int before = ((android.view.ViewGroup) a.findViewById(R.id.text_layout)).getChildCount();
        // Position 9 with downloaded_size 10 selects a bundled sticker, which is added as one more
        // child of text_layout.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("position", 9).putExtra("downloaded_size", 10));
        assertEquals(before + 1, ((android.view.ViewGroup) a.findViewById(R.id.text_layout)).getChildCount());
    }

    // The landscape crop screen; a failed frame load after a good one is reported.
    @Test
    public void cropUsesTheLandscapeScreenAndReportsAFailedLoad() throws Exception {
        InvitationLandscapeEditActivity a = open();
        a.findViewById(R.id.add_image_button).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(a).getNextStartedActivityForResult();
        // The gallery result is an image URI. After 200 ms a dialog with a crop button is showing.
        shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().putExtra("img_uri", "file:///x.png"));
        idleFor(200);
        inDialog(ShadowDialog.getLatestDialog(), R.id.ib_crop).performClick();
        ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CropImageActivityLandScape.class.getName(), crop.intent.getComponent().getClassName());
        int before = ((android.view.ViewGroup) a.findViewById(R.id.text_layout)).getChildCount();
        // The first crop result is a real 30x30 PNG and adds one view. The second points at a file
        // that does not exist and adds nothing.
        File png = writePng(tmp.getRoot(), "c.png", 30, 30, 0xFF112233);
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("final", png.getAbsolutePath()));
        // Each load's background work is waited for before the next result, so the two loads never
        // overlap.
        waitForTasks();
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("final", "/missing.png"));
        waitForTasks();
        assertEquals(before + 1, ((android.view.ViewGroup) a.findViewById(R.id.text_layout)).getChildCount());
        assertEquals(a.getString(R.string.unable_to_frame), ShadowToast.getTextOfLatestToast());
        // After the failed load, the progress bar is hidden again as well as the toast being
        // shown.
        assertEquals(View.GONE, a.findViewById(R.id.progress_bar_main).getVisibility());
    }

    // The landscape save writes a 5:3 card and opens LandScapeMyShareActivity with it.
    @Test
    public void saveOpensTheLandscapeShareScreen() {
        // The test media store is installed before the activity opens, so the save goes into it
        // and its rows and files can be read back.
        TestMediaStore store = TestMediaStore.install();
        InvitationLandscapeEditActivity a = open();
        a.findViewById(R.id.vertical_ib_ok_save).performClick();
        // Saving an empty card is refused with a toast, and the later row is still number 1.
        assertEquals(a.getString(R.string.please_add_something), ShadowToast.getTextOfLatestToast());
        addText(a, "Party");
        a.findViewById(R.id.vertical_ib_ok_save).performClick();
        idle();
        // The landscape card is stored with a display name starting with "horizontal_card_".
        assertTrue(store.row(1).getAsString("_display_name").startsWith("horizontal_card_"));
        Bitmap card = BitmapFactory.decodeFile(store.file(1).getPath());
        // The same 5:3 cross-multiplied check is applied to the decoded saved bitmap.
        assertTrue("5:3 card " + card.getWidth() + "x" + card.getHeight(), Math.abs(card.getWidth() * 3 - card.getHeight() * 5) <= 8);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(LandScapeMyShareActivity.class.getName(), share.getComponent().getClassName());
        Media media = share.getParcelableExtra("media_object");
        // The share screen receives a Media parcel whose URI points at row 1 of the store.
        assertEquals("content://media/external/images/media/1", media.getUri());
        assertNotNull(media.getName());
    }

    // Re-entry with a new background, and back to the grid.
    @Test
    public void newIntentSwapsTheBackgroundAndYesGoesBackToTheGrid() {
        InvitationLandscapeEditActivity a = open();
        View canvas = a.findViewById(R.id.content_relative_layout);
        Object old = canvas.getBackground();
        // A new intent with another bundled drawable is delivered to the running activity through
        // the controller kept by open().
        controller.newIntent(new Intent().putExtra("value", 1).putExtra("selected_image", R.drawable.sticker7));
        // Identity comparison: the canvas now holds a different background object.
        assertTrue(old != canvas.getBackground());
        // Read by reflection: re-entry leaves shouldMoveTaskToFront false.
        assertFalse((Boolean) ReflectionHelpers.getField(a, "shouldMoveTaskToFront"));

        a.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.exit_page), ((TextView) inDialog(exit, R.id.text_content)).getText().toString());
        inDialog(exit, R.id.yes).performClick();
        Intent grid = shadowOf(a).getNextStartedActivity();
        assertEquals(ShapeImagesActivityDownloadMain.class.getName(), grid.getComponent().getClassName());
        // The grid gets "key" 1, the same number as the "value" extra the editor was opened with.
        assertEquals(1, grid.getIntExtra("key", -1));
        assertTrue(a.isFinishing());
    }

    // Rules in the landscape code: validation order and the date suffixes (its own suffix table).
    @Test
    public void validationOrderAndDateSuffixes() {
        InvitationLandscapeEditActivity a = open();
        Dialog names = openNamesDialog(a);
        View done = inDialog(names, R.id.done_text_names_dialog);
        fillNames(names, "", "Ben", "Hall");
        done.performClick();
        // An empty first name is reported before any other missing field.
        assertEquals(a.getString(R.string.first_name), ShadowToast.getTextOfLatestToast());
        fillNames(names, "Anna", "Ben", "Hall");
        done.performClick();
        // With the names filled, the missing date is reported next.
        assertEquals(a.getString(R.string.select_date_wedding), ShadowToast.getTextOfLatestToast());

        TextView label = inDialog(names, R.id.select_date_text_view);
        // This table covers the exceptions: 11, 12 and 13 take "th" although they end in 1, 2 and
        // 3, while 21, 22, 23 and 31 take "st", "nd" and "rd". Days are padded to two digits, as
        // in "01st".
        int[] days = {1, 2, 3, 11, 12, 13, 21, 22, 23, 31};
        String[] expected = {"01st", "02nd", "03rd", "11th", "12th", "13th", "21st", "22nd", "23rd", "31st"};
        for (int i = 0; i < days.length; i++) {
            inDialog(names, R.id.select_date_card_view).performClick();
            // Month 0 is January, so the picker month is zero-based.
            pickDate(2025, 0, days[i]);
            assertTrue(label.getText().toString(), label.getText().toString().contains(" " + expected[i] + " January 2025"));
        }
        done.performClick();
        // With names and date set, a missing time is the last thing reported.
        assertEquals(a.getString(R.string.selecttime), ShadowToast.getTextOfLatestToast());
    }
}
