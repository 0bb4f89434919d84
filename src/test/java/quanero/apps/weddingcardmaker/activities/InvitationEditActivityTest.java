/*
 * Drives the invitation editor through Robolectric. Each test opens InvitationEditActivity with a
 * "value" extra that chooses the canvas shape (2 gives 3:5, 3 a square) and a background drawable,
 * then clicks buttons, feeds activity results and reads the stickers back. Text stickers live in
 * one StickerView2 inside text_layout. Picked images and crops become separate EditableStickerView
 * children of the same layout, so two kinds of lookup are needed. Private fields of the views and
 * the activity are read through ReflectionHelpers where no getter exists.
 */
package quanero.apps.weddingcardmaker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quanero.apps.weddingcardmaker.activities.EditorTestSupport.*;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import quanero.apps.weddingcardmaker.CardElement;
import quanero.apps.weddingcardmaker.EditableStickerView;
import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.TestMediaStore;
import quanero.apps.weddingcardmaker.Stickers_Activity;
import quanero.apps.weddingcardmaker.custom_gallery.GalleryActivity;
import quanero.apps.weddingcardmaker.media.Media;
import quanero.apps.weddingcardmaker.seekBar.ColorPickerSeekBar;
import quanero.apps.weddingcardmaker.seekBar.DiscreteSeekBar;
import sticker.StickerView2;
import sticker.TextSticker;

/** The portrait/square editor, job by job, then the rules. Native graphics: real text and bitmap sizes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InvitationEditActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    private ActivityController<InvitationEditActivity> controller;

    /**
     * Opening again replaces the controller, so newIntent always reaches the most recently opened
     * activity.
     */
    private InvitationEditActivity open(int value) {
        Intent intent = new Intent(context, InvitationEditActivity.class)
                .putExtra("value", value).putExtra("selected_image", R.drawable.sticker1);
        // setup() runs create, start, resume and the first layout, so view sizes are real by the
        // time the test reads them.
        controller = Robolectric.buildActivity(InvitationEditActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    private static int imageStickerCount(Activity a) {
        ViewGroup textLayout = a.findViewById(R.id.text_layout);
        int n = 0;
        // Counts only EditableStickerView children; the StickerView2 holding the text stickers is
        // also a child and is skipped.
        for (int i = 0; i < textLayout.getChildCount(); i++) if (textLayout.getChildAt(i) instanceof EditableStickerView) n++;
        return n;
    }

    /**
     * Returns the last image sticker in child order, or null when there is none.
     */
    private static EditableStickerView lastImageSticker(Activity a) {
        ViewGroup textLayout = a.findViewById(R.id.text_layout);
        EditableStickerView last = null;
        for (int i = 0; i < textLayout.getChildCount(); i++) {
            if (textLayout.getChildAt(i) instanceof EditableStickerView) last = (EditableStickerView) textLayout.getChildAt(i);
        }
        return last;
    }

    // Background on the canvas, 3:5 or square, banner container (stand-in never fills).
    @Test
    public void openShowsBackgroundOnA35OrSquareCanvas() {
        InvitationEditActivity vertical = open(2);
        View canvas = vertical.findViewById(R.id.content_relative_layout);
        assertNotNull(canvas.getBackground());
        // 3:5 is checked by cross-multiplying, width × 5 against height × 3, with 8 px of slack
        // for rounding; e.g. 600x1000 gives 3000 against 3000.
        assertTrue("3:5 canvas " + canvas.getWidth() + "x" + canvas.getHeight(),
                canvas.getWidth() > 0 && Math.abs(canvas.getWidth() * 5 - canvas.getHeight() * 3) <= 8);
        assertEquals(View.GONE, vertical.findViewById(R.id.ad_view_container).getVisibility());

        InvitationEditActivity square = open(3);
        View squareCanvas = square.findViewById(R.id.content_relative_layout);
        assertEquals(squareCanvas.getWidth(), squareCanvas.getHeight());
        // The square editor must leave the banner container empty.
        assertEquals(0, ((ViewGroup) square.findViewById(R.id.ad_view_container)).getChildCount());
    }

    // The names dialog gives six styled stickers; a second set replaces the first.
    @Test
    public void namesSetAddsSixStyledStickersAndASecondSetReplacesThem() {
        InvitationEditActivity a = open(2);
        completeNames(a, openNamesDialog(a), "Anna", "Ben", "Rose Hall");

        List<TextSticker> stickers = textStickers(a);
        assertEquals(6, stickers.size());
        // The six stickers come in a fixed order: first name, the fixed word "weds", second name,
        // venue, date and time; the date and time texts are the formatted picks.
        assertEquals(Arrays.asList("Anna", "weds", "Ben", "Rose Hall", "Sunday 01st June 2025", "06:30 PM"),
                Arrays.asList(stickers.get(0).getText(), stickers.get(1).getText(), stickers.get(2).getText(),
                        stickers.get(3).getText(), stickers.get(4).getText(), stickers.get(5).getText()));
        CardElement name1 = stickers.get(0).getElement();
        assertEquals("Invite Text", name1.getKind());
        // The names-set style is asserted as constants: the element keeps the kind and font index,
        // and the sticker carries the applied colour and shadow.
        assertEquals(23, name1.getFontIndex());
        assertEquals(0xFF00FFC5, stickers.get(0).getTextColor());
        assertEquals(0xFF00FF06, stickers.get(0).getShadowColor());
        assertEquals(3f, stickers.get(0).getShadowDx(), 0.001f);
        assertEquals("Invite Date", stickers.get(4).getElement().getKind());
        assertEquals(9, stickers.get(4).getElement().getFontIndex());
        assertEquals("Invite Time", stickers.get(5).getElement().getKind());
        assertEquals(19, stickers.get(5).getElement().getFontIndex());
        // each preview was measured in its sticker's own font (the date's: font 9)
        assertSame(Typeface.createFromAsset(a.getAssets(), "fonts/DancingScript-Bold.otf"),
                ((TextView) a.findViewById(R.id.preview_text_view_date)).getTypeface());

        // A second set: the note dialog asks first, Remove opens the names dialog.
        a.findViewById(R.id.name_button).performClick();
        idle();
        Dialog note = ShadowDialog.getLatestDialog();
        // Remove on the note dialog clears the old set and opens the names dialog; the count of
        // six below shows that none of the first stickers remain.
        inDialog(note, R.id.remove_text_view).performClick();
        idle();
        completeNames(a, ShadowDialog.getLatestDialog(), "Cara", "Dan", "Lake House");
        List<TextSticker> second = textStickers(a);
        assertEquals(6, second.size());
        assertEquals("Cara", second.get(0).getText());
        assertEquals("Lake House", second.get(3).getText());
    }

    // The text dialog adds a "Normal Text" sticker; empty text is refused; edit rewrites.
    @Test
    public void freeTextAddsNormalTextAndEditingRewritesTheSelectedSticker() {
        InvitationEditActivity a = open(2);
        // Whitespace-only text is refused like empty text: a toast appears, no sticker is added
        // and the dialog stays open, which is why it is dismissed next.
        addText(a, "   ");
        assertEquals(a.getString(R.string.please_enter_text), ShadowToast.getTextOfLatestToast());
        assertEquals(0, textStickers(a).size());

        // Dismissed here so the next addText finds its own dialog as the latest one.
        ShadowDialog.getLatestDialog().dismiss();
        addText(a, "Save the date");
        TextSticker sticker = stickerWithText(a, "Save the date");
        assertEquals("Normal Text", sticker.getElement().getKind());

        // The new sticker is the current one: the edit button opens it in the text dialog.
        a.findViewById(R.id.keyboard).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = inDialog(dialog, R.id.edit_text_text_dialog);
        assertEquals("Save the date", field.getText().toString());
        field.setText("Join us");
        inDialog(dialog, R.id.done_text_dialog).performClick();
        idleFor(500);
        assertEquals(1, textStickers(a).size());
        // The same sticker object is rewritten in place, both its text and its element, so the
        // count stays at one.
        assertEquals("Join us", sticker.getText());
        assertEquals("Join us", sticker.getElement().getText());
    }

    // Colour bars, shadow bar and font grid act on the selected (just added) sticker.
    @Test
    public void styleBarsAndFontGridStyleTheSelectedSticker() {
        InvitationEditActivity a = open(2);
        addText(a, "Hello");
        TextSticker sticker = stickerWithText(a, "Hello");

        ((ColorPickerSeekBar) a.findViewById(R.id.text_color_seek_bar)).setProgress(304);
        // Setting the colour bar recolours the selected sticker at once and stores the progress
        // beside the colour in its element.
        assertEquals(0xFF0030D0, sticker.getTextColor());
        assertEquals(304, sticker.getElement().getTextColorProgress());
        ((ColorPickerSeekBar) a.findViewById(R.id.shadow_color_seek_bar)).setProgress(1635);
        assertEquals(0xFFFFFF63, sticker.getShadowColor());

        // Opens the size panel that holds the shadow bar.
        a.findViewById(R.id.size_options_image_view).performClick();
        ((DiscreteSeekBar) a.findViewById(R.id.shadow_seek_bar)).setProgress(25);
        // Shadow size is the progress divided by ten, so 25 gives 2.5; it lands both in the
        // element and as the sticker's shadow offset.
        assertEquals(2.5f, sticker.getElement().getShadowSize(), 0.001f);
        assertEquals(2.5f, sticker.getShadowDx(), 0.001f);

        a.findViewById(R.id.font_options_image_view).performClick();
        idle();
        RecyclerView fonts = a.findViewById(R.id.font_recycler_view);
        // The grid lists 30 fonts. Row 3 is tapped through its font_touch view, and the element's
        // font index must become 3.
        assertEquals(30, fonts.getAdapter().getItemCount());
        RecyclerView.ViewHolder row = fonts.findViewHolderForAdapterPosition(3);
        row.itemView.findViewById(R.id.font_touch).performClick();
        // Idles 200 ms so the posted font change is applied before it is read.
        idleFor(200);
        assertEquals(3, sticker.getElement().getFontIndex());
        assertNotNull(sticker.getTypeface());
    }

    // A bundled and a downloaded sticker from the picker become image stickers; delete and flip.
    @Test
    public void pickedStickersBecomeImageStickersThatDeleteAndFlip() throws Exception {
        InvitationEditActivity a = open(2);
        a.findViewById(R.id.stickers_button).performClick();
        // The stickers button starts Stickers_Activity for a result with request code 9; the same
        // request intent is reused for both results below.
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Stickers_Activity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(9, request.requestCode);

        // This first result carries only a position and a size, with no file paths, and still
        // yields one image sticker.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("position", 2).putExtra("downloaded_size", 11));
        assertEquals(1, imageStickerCount(a));

        File downloaded = writePng(tmp.getRoot(), "11.png", 300, 160, 0xFF3366CC);
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(downloaded.getAbsolutePath()));
        // The second result adds a list of file paths; the 300x160 PNG written to the temporary
        // folder becomes the second image sticker.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("position", 10).putExtra("downloaded_size", 11).putStringArrayListExtra("downloadedStickers", paths));
        assertEquals(2, imageStickerCount(a));

        EditableStickerView view = lastImageSticker(a);
        // Drawing computes the handle rectangles that are read next.
        draw(view);
        Bitmap before = ReflectionHelpers.getField(view, "bitmap");
        Rect flip = ReflectionHelpers.getField(view, "flipRect");
        tap(view, flip.centerX(), flip.centerY());
        Bitmap after = ReflectionHelpers.getField(view, "bitmap");
        // Flipping swaps in a new bitmap object of the same width, so the check is on identity
        // rather than pixels.
        assertNotSame(before, after);
        assertEquals(before.getWidth(), after.getWidth());

        // Redrawn so closeRect matches the flipped state before it is tapped.
        draw(view);
        Rect close = ReflectionHelpers.getField(view, "closeRect");
        tap(view, close.centerX(), close.centerY());
        // Tapping the close handle removes that view and leaves the first sticker.
        assertEquals(1, imageStickerCount(a));
    }

    // Photo -> gallery -> shape crop / hand crop -> the cropped PNG comes back as a sticker.
    @Test
    public void cropResultsAddTheCroppedPhotoOrReportTheFailure() throws Exception {
        InvitationEditActivity a = open(2);
        a.findViewById(R.id.add_image_button).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(GalleryActivity.class.getName(), gallery.intent.getComponent().getClassName());
        // The gallery returns a content URI string under "img_uri"; after 200 ms the crop choice
        // dialog is showing.
        shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().putExtra("img_uri", "content://media/external/images/media/7"));
        idleFor(200);
        Dialog choice = ShadowDialog.getLatestDialog();
        assertTrue(choice.isShowing());
        inDialog(choice, R.id.ib_crop).performClick();
        ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        // The shape crop is started with the same URI string, passed as "crop_imagePath".
        assertEquals("content://media/external/images/media/7", crop.intent.getStringExtra("crop_imagePath"));

        File png = writePng(tmp.getRoot(), "crop.png", 60, 60, 0xFF22AA44);
        // The crop returns a file path under "final". Loading it runs through TaskRunner, so
        // waitForTasks lets the result post back before the count is read.
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("final", png.getAbsolutePath()));
        waitForTasks();
        assertEquals(1, imageStickerCount(a));
        assertEquals(View.GONE, a.findViewById(R.id.progress_bar_main).getVisibility());

        // A failed second frame load is reported, the previous crop is not added again.
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("final", new File(tmp.getRoot(), "missing.png").getPath()));
        waitForTasks();
        // A path to a missing file leaves the count at one and shows the unable_to_frame toast.
        assertEquals(1, imageStickerCount(a));
        assertEquals(a.getString(R.string.unable_to_frame), ShadowToast.getTextOfLatestToast());

        // The choice dialog object from before is reused; its hand-crop button starts
        // HandCropImageActivity.
        inDialog(choice, R.id.ib_hand_crop).performClick();
        ShadowActivity.IntentForResult hand = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(HandCropImageActivity.class.getName(), hand.intent.getComponent().getClassName());
        // The file "/nowhere.png" does not exist, so the load fails: the unable_to_crop toast is
        // shown and the spinner is hidden again.
        shadowOf(a).receiveResult(hand.intent, Activity.RESULT_OK, new Intent().putExtra("final_hand_crop", "/nowhere.png"));
        waitForTasks();
        assertEquals(a.getString(R.string.unable_to_crop), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.progress_bar_main).getVisibility());
    }

    // Save writes a JPEG to Pictures/WEDDING CARD MAKER and opens the share screen.
    @Test
    public void saveWritesAJpegAndOpensTheShareScreen() throws Exception {
        TestMediaStore store = TestMediaStore.install();
        InvitationEditActivity a = open(2);
        a.findViewById(R.id.vertical_ib_ok_save).performClick();
        // Saving an empty card only shows a toast and writes nothing.
        assertEquals(a.getString(R.string.please_add_something), ShadowToast.getTextOfLatestToast());

        addText(a, "Our day");
        a.findViewById(R.id.vertical_ib_ok_save).performClick();
        waitForTasks();

        // TestMediaStore records the insert. Row 1 is the only row, and its display name carries a
        // number between vertical_card_ and .jpg.
        assertEquals(1, store.count());
        String name = store.row(1).getAsString("_display_name");
        assertTrue(name, name.matches("vertical_card_\\d+\\.jpg"));
        assertEquals("Pictures/WEDDING CARD MAKER/", store.row(1).getAsString("relative_path"));
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(store.file(1))) {
            assertEquals(2, in.read(head));
        }
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the saved bytes are a JPEG.
        assertEquals((byte) 0xFF, head[0]);
        assertEquals((byte) 0xD8, head[1]);

        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(MyShareActivity.class.getName(), share.getComponent().getClassName());
        Media media = share.getParcelableExtra("media_object");
        assertEquals("content://media/external/images/media/1", media.getUri());
        assertEquals(Long.valueOf(1), media.getId());
        // The share screen's media name is the display name without the vertical_card_ prefix, so
        // it still ends in .jpg.
        assertEquals(name.substring("vertical_card_".length()), media.getName());
        assertTrue(share.getBooleanExtra("isFrom", false));
    }

    // Back closes the panels, then asks; backgrounds goes to the grid and a new one comes back.
    @Test
    public void backClosesPanelsThenExitDialogAndBackgroundsComeBackThroughOnNewIntent() {
        InvitationEditActivity a = open(3);
        addText(a, "Hi");
        assertEquals(View.VISIBLE, a.findViewById(R.id.text_options).getVisibility());
        // The first back press only closes the text options and brings back the bottom bar; the
        // exit dialog comes on the next press.
        a.onBackPressed();
        assertEquals(View.GONE, a.findViewById(R.id.text_options).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.bottom_linear_layout).getVisibility());

        a.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.exit_alert), ((TextView) inDialog(exit, R.id.exit)).getText().toString());
        inDialog(exit, R.id.no).performClick();
        // "no" dismisses the exit dialog and leaves the editor open.
        assertFalse(exit.isShowing());
        assertFalse(a.isFinishing());

        a.findViewById(R.id.bgs_button).performClick();
        Intent grid = shadowOf(a).getNextStartedActivity();
        assertEquals(ShapeImagesActivityDownloadMain.class.getName(), grid.getComponent().getClassName());
        // The backgrounds grid is opened with main=false, key set to the current shape value 3,
        // and FLAG_ACTIVITY_REORDER_TO_FRONT.
        assertFalse(grid.getBooleanExtra("main", true));
        assertEquals(3, grid.getIntExtra("key", -1));
        assertTrue((grid.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

        View canvas = a.findViewById(R.id.content_relative_layout);
        android.graphics.drawable.Drawable old = canvas.getBackground();
        // onNewIntent with a new selected_image replaces the canvas background drawable.
        controller.newIntent(new Intent().putExtra("value", 3).putExtra("selected_image", R.drawable.sticker5));
        assertNotSame(old, canvas.getBackground());
        // Without the reorder flag onNewIntent no longer asks finish() to move the task to the front.
        assertFalse((Boolean) ReflectionHelpers.getField(a, "reopenOnFinish"));
        controller.newIntent(new Intent().addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtra("value", 3));
        // An intent that carries the reorder flag sets reopenOnFinish.
        assertTrue((Boolean) ReflectionHelpers.getField(a, "reopenOnFinish"));

        a.onBackPressed();
        // Yes on the exit dialog starts the grid with main=true and finishes the editor.
        inDialog(ShadowDialog.getLatestDialog(), R.id.yes).performClick();
        Intent back = shadowOf(a).getNextStartedActivity();
        assertEquals(ShapeImagesActivityDownloadMain.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("main", false));
        assertTrue(a.isFinishing());
    }

    // Rule: a handle tap reaches the editor through the joined StickerView2 listener.
    @Test
    public void handleTapsReachTheEditor() {
        InvitationEditActivity a = open(2);
        addText(a, "Tap me");
        StickerView2 view = stickerView(a);
        TextSticker sticker = stickerWithText(a, "Tap me");

        draw(view);
        // Corner 0 is the edit handle. Tapping it opens the text dialog filled with the sticker's
        // text, through the StickerView2 listener the editor joins.
        float[] edit = corner(view, sticker, 0);
        tap(view, edit[0], edit[1]);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tap me", ((EditText) inDialog(dialog, R.id.edit_text_text_dialog)).getText().toString());
        dialog.dismiss();

        // The user enlarges it first, so the four handles lie well apart.
        view.selectSticker(sticker);
        float[] c0 = corner(view, sticker, 0), c3 = corner(view, sticker, 3);
        // Scales the matrix 3x about the box centre, the midpoint of corners 0 and 3; e.g. corners
        // at (10,10) and (50,30) scale about (30,20), so the handles no longer overlap.
        sticker.getMatrix().postScale(3f, 3f, (c0[0] + c3[0]) / 2, (c0[1] + c3[1]) / 2);
        draw(view);
        float[] delete = corner(view, sticker, 1);
        // Corner 1 is the delete handle; a count of zero shows the tap hit the handle and not the
        // sticker body.
        tap(view, delete[0], delete[1]);
        assertEquals(0, view.getStickersCount());
        // onStickerRemoved closes the text options and brings the bottom bar back.
        assertEquals(View.GONE, a.findViewById(R.id.text_options).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.bottom_linear_layout).getVisibility());
    }

    // Rule: a double tap on the date sticker opens the date picker and rewrites that sticker.
    @Test
    public void doubleTapOnTheDateStickerEditsTheDate() {
        InvitationEditActivity a = open(2);
        completeNames(a, openNamesDialog(a), "Anna", "Ben", "Rose Hall");
        StickerView2 view = stickerView(a);
        TextSticker date = stickerWithText(a, "Sunday 01st June 2025");
        // The time sticker is the only one above it; out of the way, a tap in the date box hits the date.
        view.removeSticker(stickerWithText(a, "06:30 PM"), false);
        // The centre of the date box is the midpoint of its opposite corners 0 and 3.
        float[] c0 = corner(view, date, 0);
        float[] c3 = corner(view, date, 3);
        float x = (c0[0] + c3[0]) / 2, y = (c0[1] + c3[1]) / 2;
        tap(view, x, y);
        // Two taps at the same point make the double tap; each tap already idles the looper
        // between them.
        tap(view, x, y);
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        // Months are zero-based, as DatePickerDialog.updateDate takes them. The date sticker's own
        // text is rewritten with weekday, suffixed day, month name and year.
        pickDate(2025, 6, 22);
        idleFor(500);
        assertEquals("Tuesday 22nd July 2025", date.getText());
    }

    // Rule: the names dialog checks name 1, name 2, venue, date, time in that order.
    @Test
    public void namesValidationReportsTheFirstMissingFieldInOrder() {
        InvitationEditActivity a = open(2);
        Dialog names = openNamesDialog(a);
        View done = inDialog(names, R.id.done_text_names_dialog);
        done.performClick();
        // Done with every field empty reports the first name; each later fill clears one more
        // check.
        assertEquals(a.getString(R.string.first_name), ShadowToast.getTextOfLatestToast());
        fillNames(names, "Anna", "", "");
        done.performClick();
        assertEquals(a.getString(R.string.second_name), ShadowToast.getTextOfLatestToast());
        // A venue of a single space still counts as missing.
        fillNames(names, "Anna", "Ben", " ");
        done.performClick();
        assertEquals(a.getString(R.string.venue_detail), ShadowToast.getTextOfLatestToast());
        fillNames(names, "Anna", "Ben", "Hall");
        done.performClick();
        assertEquals(a.getString(R.string.select_date_wedding), ShadowToast.getTextOfLatestToast());
        inDialog(names, R.id.select_date_card_view).performClick();
        // With only a date picked, the time check becomes the first failure.
        pickDate(2025, 0, 4);
        done.performClick();
        assertEquals(a.getString(R.string.selecttime), ShadowToast.getTextOfLatestToast());
        idleFor(500);
        // No failed Done adds anything, even after waiting out the sticker delay.
        assertEquals(0, textStickers(a).size());
    }

    // Rule: each names-set colour is what the colour bar gives for the progress stored beside it.
    @Test
    public void storedColoursMatchTheColourBarAtTheirProgress() {
        InvitationEditActivity a = open(2);
        completeNames(a, openNamesDialog(a), "Anna", "Ben", "Rose Hall");
        for (TextSticker s : textStickers(a)) {
            CardElement e = s.getElement();
            // colorForProgress is the mapping the bar applies, so each stored colour must follow
            // from the progress stored beside it.
            assertEquals(s.getText(), e.getTextColor(), ColorPickerSeekBar.colorForProgress(e.getTextColorProgress()));
            assertEquals(s.getText(), e.getShadowColor(), ColorPickerSeekBar.colorForProgress(e.getShadowColorProgress()));
        }
        // Fixed pairs of progress and colour, including the values the names set and the style
        // test use, pin the mapping.
        int[][] pairs = {{709, 0xFF00FFC5}, {518, 0xFF00FF06}, {1761, 0xFFFFFFE1}, {304, 0xFF0030D0}, {510, 0xFF00FE02},
                {480, 0xFF00E020}, {1668, 0xFFFFFF84}, {1649, 0xFFFFFF71}, {1635, 0xFFFFFF63}};
        for (int[] pair : pairs) assertEquals(pair[1], ColorPickerSeekBar.colorForProgress(pair[0]));
    }

    // Rule: the date text gets st/nd/rd/th by the day.
    @Test
    public void dateSuffixes() {
        InvitationEditActivity a = open(2);
        Dialog names = openNamesDialog(a);
        TextView label = inDialog(names, R.id.select_date_text_view);
        // The days cover the teen cases: 11, 12 and 13 take "th" even though they end in 1, 2 and
        // 3, while 21, 22, 23 and 31 take "st", "nd" and "rd".
        int[] days = {1, 2, 3, 4, 11, 12, 13, 21, 22, 23, 30, 31};
        String[] expected = {"01st", "02nd", "03rd", "04th", "11th", "12th", "13th", "21st", "22nd", "23rd", "30th", "31st"};
        for (int i = 0; i < days.length; i++) {
            // The date picker is reopened for each day, because confirming a date closes it.
            inDialog(names, R.id.select_date_card_view).performClick();
            pickDate(2025, 0, days[i]);
            String text = label.getText().toString();
            // The day is zero-padded to two digits, so 1 gives "01st".
            assertTrue(text, text.contains(" " + expected[i] + " January 2025"));
        }
    }
}
