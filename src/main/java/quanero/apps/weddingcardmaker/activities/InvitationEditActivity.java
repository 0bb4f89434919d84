/*
 * Runs the invitation editor: a background set from a resource id or a file path, a StickerView2
 * canvas of text stickers inside textLayout, free image views stacked above it, and bottom bars
 * for adding images, backgrounds, stickers, name sets and plain text. Text is first laid out on a
 * preview TextView, and 100 ms later applyTextStyle builds or resizes a TextSticker from that
 * measurement, with a CardElement holding its style. The canvas callbacks set currentSticker and
 * currentTextStyle, and the colour, shadow and font controls act on that shared pair, so a text
 * sticker must be added or selected before those controls take effect. Results from the gallery,
 * crop, hand-crop and sticker screens come back through onActivityResult. Bitmap loading and
 * saving run one at a time through the pendingTask slot.
 */
package quanero.apps.weddingcardmaker.activities;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import sticker.StickerView2;
import sticker.TextSticker;
import sticker.TransformableItem;

import timepicker.TimePickerFragment;

import imaging.BitmapLoader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import quanero.apps.weddingcardmaker.CardElement;
import quanero.apps.weddingcardmaker.EditTextNames;
import quanero.apps.weddingcardmaker.EditableStickerView;
import quanero.apps.weddingcardmaker.GridLayoutManager.GridLayoutManagerWrapper;
import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.Stickers_Activity;
import quanero.apps.weddingcardmaker.TaskRunner;
import quanero.apps.weddingcardmaker.custom_gallery.GalleryActivity;
import quanero.apps.weddingcardmaker.seekBar.ColorPickerSeekBar;
import quanero.apps.weddingcardmaker.seekBar.DiscreteSeekBar;

/**
 * Receives keyboard-dismiss events from the EditTextNames fields through onKeyboardDismissed and
 * picked times from TimePickerFragment through onTimeSet. Both lead to the same
 * preview-then-sticker path that the dialogs use.
 */
public class InvitationEditActivity extends AppCompatActivity implements EditTextNames.EditTextNameListener, TimePickerFragment.OnTimeSetListener {
    /**
     * Holds the last date picked in any date picker, and every picker opens on it. Until the first
     * pick it holds the moment the activity was created.
     */
    private final Calendar calendar = Calendar.getInstance();
    /**
     * Bundled stickers fill positions 0 to 9 of the sticker picker's result. A returned position
     * of 10 or more indexes the downloaded list at position minus this array's length.
     */
    private final int[] stickerIds = {R.drawable.sticker1, R.drawable.sticker2, R.drawable.sticker3,
            R.drawable.sticker4, R.drawable.sticker5, R.drawable.sticker6, R.drawable.sticker7, R.drawable.sticker8,
            R.drawable.sticker9, R.drawable.sticker10};
    /**
     * Bound to onDateSet in the constructor and shared by every DatePickerDialog here, so each
     * picked date goes through updateDateText.
     */
    final DatePickerDialog.OnDateSetListener dateSetListener;
    /**
     * fontIndex indexes fontFiles and decides which row the font list marks. fontPreviousIndex
     * lets a font tap redraw the row that lost its mark.
     */
    private int orientation, fontIndex, fontPreviousIndex;
    private RelativeLayout contentLayout, textLayout, textDialogRoot, textNamesRoot, sizeOptionsLayout;
    /**
     * Used as the Context for the dialogs and the font adapter. onDestroy clears it and sets it to
     * null.
     */
    private WeakReference<InvitationEditActivity> activityRef;
    private StickerView2 canvasView;
    /**
     * previewName1Text is the preview for every edit, font change and shadow change. The other
     * five previews are used only when the names dialog adds its six stickers.
     */
    private TextView previewName1Text, previewWedsText, previewName2Text, previewVenueText, previewDateText,
            previewTimeText, selectDateText, selectTimeText;
    /**
     * textEditField belongs to the single-text dialog. name1Edit, name2Edit and venueEdit belong
     * to the names dialog.
     */
    private EditTextNames textEditField, name1Edit, name2Edit, venueEdit;
    private LinearLayout addImageButton, bgsButton, stickersButton, nameButton, textButton, colorOptionsLayout, fontOptionsLayout,
            bottomLayout, keyboardLayout, textOptionsLayout;
    private ProgressBar progressBar;
    private ColorPickerSeekBar textColorSeekBar, shadowColorSeekBar;
    private DiscreteSeekBar shadowSeekBar;
    /**
     * textDialog and textNamesDialog are built once in onCreate and reused. cropOptionsDialog is
     * rebuilt on each gallery result, and exitDialog on each back press that asks to leave.
     */
    private Dialog cropOptionsDialog, exitDialog, textNamesDialog, textDialog;
    private String saveLabel;
    /**
     * Extras of the last gallery result. The crop launchers send its img_uri entry on, and with no
     * gallery result yet they start nothing.
     */
    private Bundle imageExtras;
    /**
     * isEditingExisting sends text, date and time results to the selected sticker instead of to a
     * new sticker or the names dialog. textChanged is tracked only while that flag is set. hasDate
     * and hasTime gate the names dialog's Done. shadowLocked makes the next shadow bar change use
     * 3.0.
     */
    private boolean fromMain, reopenOnFinish, shadowLocked, isEditingExisting = false, textChanged = false,
            hasDate = false, hasTime = false;
    private AdView adView;
    private Button yesButton, noButton;
    private FrameLayout adContainer;
    private CardView decorateCardView;
    /**
     * currentSticker and currentTextStyle are set together by the canvas callbacks, the style
     * being what currentSticker.getElement returns. Both are null until a text sticker is added or
     * selected.
     */
    private TextSticker currentSticker;
    /**
     * The EditableStickerView in edit mode. It is null until the first image view is added and is
     * never reset to null afterwards.
     */
    private EditableStickerView activeView;
    private CardElement currentTextStyle;
    private ImageButton saveButton;
    /**
     * Shadow offset in pixels. The shadow bar shows it times ten, so 3.0 appears as progress 30.
     */
    private float shadowSize = 3.f;
    private Bitmap croppedBitmap, framedBitmap;
    /**
     * Working colour values. The colour bars change them and syncControlsFromStyle copies them
     * from the selected style. updateDateText passes them when it rebuilds a date sticker.
     */
    private int textColorProgress = 709, shadowColorProgress = 1635, textColor = -16711739, shadowColor = -157;
    /**
     * Lets the delayed lambda in showPreviewText reach applyTextStyle with the activity passed
     * explicitly. It only forwards every argument in the same order.
     */
    public static void applyTextStyleStatic(InvitationEditActivity activity, boolean isNew, int newFontIndex, String text, String kind, int colorProgress, int shadowProgress, int shadowOffset, TextView textView, int shadowTint, int color, String gravity, float scale, int position) {
        activity.applyTextStyle(isNew, newFontIndex, text, kind, colorProgress, shadowProgress, shadowOffset, textView, shadowTint, color, gravity, scale, position);
    }

    // Accessors for the helper classes of this screen (BannerLayoutListener, BannerAdListener,
    // ShareSaveTask).
    static void setAdContainer(InvitationEditActivity activity, FrameLayout container) {
        activity.adContainer = container;
    }

    static FrameLayout getAdContainer(InvitationEditActivity activity) {
        return activity.adContainer;
    }

    static int getOrientation(InvitationEditActivity activity) {
        return activity.orientation;
    }

    static RelativeLayout getContentLayout(InvitationEditActivity activity) {
        return activity.contentLayout;
    }

    static void setAdView(InvitationEditActivity activity, AdView view) {
        activity.adView = view;
    }

    static AdView getAdView(InvitationEditActivity activity) {
        return activity.adView;
    }

    /**
     * Replaces the single task slot that keeps loads and saves from overlapping.
     */
    static void setPendingTask(InvitationEditActivity activity, TaskRunner.BackgroundTask<Boolean> task) {
        activity.pendingTask = task;
    }

    /**
     * Returns null once onDestroy has run.
     */
    static WeakReference<InvitationEditActivity> getActivityRef(InvitationEditActivity activity) {
        return activity.activityRef;
    }

    static String getSaveLabel(InvitationEditActivity activity) {
        return activity.saveLabel;
    }

    /**
     * Files in the fonts asset folder, indexed by fontIndex and by the font index stored in each
     * CardElement. The default indexes passed to showPreviewText (23, 22, 19 and 9) point into
     * this order, so inserting or reordering entries changes the font of newly added text.
     */
    private final String[] fontFiles = {"RalewayThin.ttf", "actionj.ttf", "barbatrick.ttf", "BRICK.TTF",
            "BroadcastTitling.ttf", "If.ttf", "chant.ttf", "CHLORINR.TTF", "ChopinScript.ttf",
            "DancingScript-Bold.otf", "RalewaySemiBold.ttf", "Precious.ttf", "glazkrak.ttf", "giant tigers.ttf",
            "RalewayExtraBold.ttf", "GreatVibes-Regular.ttf", "deftonestylus.ttf", "RalewayRegular.ttf", "ChopinScript.ttf",
            "LittleLordFontleroyNF.ttf", "RalewayBold.ttf", "CAROBTN.TTF", "RalewayMedium.ttf", "RalewayHeavy.ttf",
            "AlluraRegular.ttf", "BLKCHCRY.TTF", "Canterbury.ttf", "QUIGLEYW.TTF", "RalewayExtraLight.ttf",
            "RalewayLight.ttf"};

    /**
     * Stays null until the font panel is first opened. syncControlsFromStyle checks it before
     * refreshing the list.
     */
    private FontAdapter fontAdapter;

    /**
     * Invite stickers collected by showInviteStickerDialog. onNamesDialogDone removes them from
     * canvasView before the new set is added.
     */
    private final List<TransformableItem> stickerList = new ArrayList<>();
    /**
     * The one background job in flight, either a bitmap load or a save. While it is non-null, new
     * crop results and save taps are ignored. onDestroy cancels it.
     */
    private TaskRunner.BackgroundTask<Boolean> pendingTask;

    public InvitationEditActivity() {
        // The final listener field is bound here to this instance's onDateSet.
        dateSetListener = (InvitationEditActivity.this::onDateSet);
    }

    /**
     * Continue choice of the invite-sticker dialog. It closes the dialog and opens the names
     * dialog through resetNameFlow. The found stickers stay in stickerList for onNamesDialogDone
     * to remove.
     */
    private void dismissDialogAndReset(Dialog view, View v) {
        try {
            if (view.isShowing()) {
                view.dismiss();
            }
            resetNameFlow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the invite-sticker dialog without opening the names dialog. stickerList keeps its
     * entries until the next name-button tap rebuilds it.
     */
    private static void dismissRemoveDialog(Dialog view, View v) {
        try {
            if (view.isShowing()) {
                view.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same effect as dismissRemoveDialog, wired to the dialog's close icon.
     */
    private static void dismissCancelDialog(Dialog view, View v) {
        try {
            if (view.isShowing()) {
                view.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Before a fresh set of names is added, looks for stickers whose kind contains "Invite"
     * (case-sensitive). If any exist, a dialog asks first, and going on opens the names dialog.
     * The found stickers stay in stickerList and are removed once the new set is added. With none
     * found, the names dialog opens directly.
     */
    private void showInviteStickerDialog(View v) {
        try {
            // The active image view leaves edit mode before the name flow starts.
            clearInEditFlag();
            try {
                List<TransformableItem> stickers = canvasView.getStickers();
                stickerList.clear();
                if (stickers != null && stickers.size() > 0) {
                    for (TransformableItem sticker : stickers) {
                        // Every item on canvasView is cast to TextSticker. Any other type would
                        // throw here, ending the flow in the inner catch without opening a dialog.
                        TextSticker textSticker = (TextSticker) sticker;
                        if (textSticker.getElement().getKind().contains("Invite"))
                            stickerList.add(sticker);
                    }
                    if (stickerList.size() > 0) {
                        Dialog dialog = new Dialog(activityRef.get());
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        if (dialog.getWindow() != null) {
                            View dialogView = layoutInflater.inflate(R.layout.note_dialog, null);
                            dialog.setContentView(dialogView);
                            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                            layoutParams.copyFrom(dialog.getWindow().getAttributes());
                            // The dialog takes 85% of the screen width, e.g. 918 px on a 1080 px
                            // wide display.
                            layoutParams.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85f);
                            dialog.getWindow().setAttributes(layoutParams);
                            dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                            TextView option1Tv = dialogView.findViewById(R.id.remove_text_view),
                                    option2Tv = dialogView.findViewById(R.id.cancel_text_view);
                            ImageView cancelBtn = dialogView.findViewById(R.id.cancel_image_view);
                            option1Tv.setOnClickListener(view -> {
                                dismissDialogAndReset(dialog, view);
                            });
                            option2Tv.setOnClickListener(view -> {
                                dismissRemoveDialog(dialog, view);
                            });
                            cancelBtn.setOnClickListener(view -> {
                                dismissCancelDialog(dialog, view);
                            });
                            dialog.show();
                        }
                        // Returning here keeps the names dialog closed until the user picks the
                        // continue option.
                        return;
                    }
                }
                // Reached when the canvas is empty or holds no Invite stickers, so the names
                // dialog opens at once.
                resetNameFlow();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // After the normal finish, if this screen is not the task root and an intent carrying
        // REORDER_TO_FRONT reached it, its task is brought back to the front.
        if (!isTaskRoot()) {
            if (reopenOnFinish) {
                ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                Objects.requireNonNull(activityManager).moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_NO_USER_ACTION);
            }
        }
    }

    private void showTextDialog(View view) {
        try {
            clearInEditFlag();
            try {
                // Clearing the edit flags makes Done create a new sticker instead of changing the
                // selected one.
                isEditingExisting = false;
                textChanged = false;
                if (canvasView != null) {
                    canvasView.setLocked(false);
                    canvasView.clearSelection();
                }
                // Acts only when the dialog is not already showing, so a repeated tap leaves typed
                // text alone.
                if (textDialog != null && !textDialog.isShowing()) {
                    // The names-dialog fields lose focus and cursor, so the text field is the only
                    // one with a cursor.
                    if (null != name1Edit) {
                        name1Edit.clearFocus();
                        name1Edit.setCursorVisible(false);
                    }
                    if (null != name2Edit) {
                        name2Edit.clearFocus();
                        name2Edit.setCursorVisible(false);
                    }
                    if (null != venueEdit) {
                        venueEdit.clearFocus();
                        venueEdit.setCursorVisible(false);
                    }
                    textDialog.show();
                    textEditField.requestFocus();
                    textEditField.setCursorVisible(true);
                    // The root is made non-focusable so focus stays in the text field. The
                    // clear*Focus methods make it focusable again so that cleared focus can rest
                    // there.
                    textDialogRoot.setFocusable(false);
                    textDialogRoot.setFocusableInTouchMode(false);
                    Objects.requireNonNull(textEditField.getText()).clear();
                    // The keyboard call toggles its state, so after the field is focused a closed
                    // keyboard opens.
                    hideSoftKeyboard();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepares the names dialog for a fresh set. It clears the edit flags and both the date and
     * time picks, then deselects the canvas. If the dialog is not already open, it shows it with
     * empty fields and the placeholder date and time labels, so a new date and time must be picked
     * each time.
     */
    private void resetNameFlow() {
        try {
            isEditingExisting = false;
            textChanged = false;
            hasDate = false;
            hasTime = false;
            if (canvasView != null) {
                canvasView.setLocked(false);
                canvasView.clearSelection();
            }
            if (textNamesDialog != null && !textNamesDialog.isShowing()) {
                textNamesDialog.show();
                name1Edit.requestFocus();
                name1Edit.setCursorVisible(true);
                textNamesRoot.setFocusable(false);
                textNamesRoot.setFocusableInTouchMode(false);
                Objects.requireNonNull(name1Edit.getText()).clear();
                Objects.requireNonNull(name2Edit.getText()).clear();
                Objects.requireNonNull(venueEdit.getText()).clear();
                selectDateText.setText(getString(R.string.select_date));
                selectTimeText.setText(getString(R.string.select_time));
                hideSoftKeyboard();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveInvitation(View v) {
        try {
            clearInEditFlag();

            try {
                // textLayout always holds canvasView as a child, so one is subtracted. Canvas
                // alone with no stickers gives 1 - 1 + 0 = 0 and the message. The canvas plus two
                // image views gives 3 - 1 + 0 = 2, and the save goes ahead.
                if (textLayout.getChildCount() - 1 + canvasView.getStickersCount() == 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.please_add_something), Toast.LENGTH_SHORT).show();
                } else {
                    // Text stickers are deselected and image views leave edit mode, so no
                    // selection is drawn into the capture.
                    unlockAndDeselect();

                    clearInEditFlag();
                    restoreBottomBar();
                    // Captures contentLayout, background included, at its current on-screen size.
                    Bitmap bitmap = captureViewBitmap(contentLayout);
                    if (bitmap != null) {
                        try {
                            // A save tap while a load or save is running is ignored. The task
                            // receives a one-slot Uri array, the captured bitmap and the capture
                            // time in milliseconds.
                            if (pendingTask == null) {
                                long savedMs = System.currentTimeMillis();
                                pendingTask = new ShareSaveTask(this, new Uri[1], bitmap, savedMs);
                                TaskRunner.execute(pendingTask);
                            }
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        } catch (Exception e4) {
            e4.printStackTrace();
        }
    }

    /**
     * Wraps a drawable resource or a bitmap in an EditableStickerView sized to contentLayout and
     * orientation, then adds it to textLayout. A non-zero resId takes precedence over bmp.
     * Children draw in the order they were added, so the new view sits above the canvas and above
     * earlier image views.
     */
    public void addStickerView(final int resId, final Bitmap bmp) {
        try {
            EditableStickerView imageView = new EditableStickerView(this, this.contentLayout.getWidth(), this.contentLayout.getHeight(), this.orientation);

            if (resId != 0) {
                imageView.setImageResource(resId);
            } else if (bmp != null) {
                imageView.setBitmap(bmp);
            }
            imageView.setOperationListener(new EditableStickerView.OperationListener() {
                @Override
                public void onDelete() {
                    textLayout.removeView(imageView);
                }

                @Override
                public void onChanged(EditableStickerView selectedView) {
                    canvasView.setLocked(false);
                    canvasView.clearSelection();
                    activeView.setInEdit(false);
                    activeView = selectedView;
                    activeView.setInEdit(true);
                    if (textOptionsLayout != null && textOptionsLayout.getVisibility() == View.VISIBLE)
                        restoreBottomBar();
                }

                @Override
                public void onFlip(EditableStickerView selectedView) {
                    // The view being flipped is not the one passed in. Only the active view leaves
                    // edit mode here.
                    try {
                        if (activeView != null) {
                            activeView.setInEdit(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFlipBitmap(final Bitmap bitmap) {
                    try {
                        Bitmap flipBitmapHorizontal = flipBitmapHorizontal(bitmap);
                        imageView.setFlipBitmap(flipBitmapHorizontal);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            textLayout.addView(imageView, layoutParams);
            textLayout.invalidate();
            imageView.invalidate();
            // The new view becomes the one in edit mode, which keeps activeView non-null for
            // onChanged above.
            activateImageView(imageView);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Closes the single-text dialog without changing any sticker. Focus is cleared first, so the
     * cursor is gone and the keyboard toggled before the dialog closes.
     */
    private void onTextDialogBack(View view) {
        try {
            if (textEditField.hasFocus() || textEditField.isCursorVisible()) {
                clearTextEditFocus();
            }
            if (textDialog != null && textDialog.isShowing()) {
                textDialog.dismiss();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    private void onTextDialogDone(View view) {
        try {
            // Whitespace-only input counts as empty and keeps the dialog open.
            if (Objects.requireNonNull(textEditField.getText()).toString().trim().length() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.please_enter_text), Toast.LENGTH_SHORT).show();
            } else {
                // The shadow bar's next change uses the default 3.0 instead of its current
                // position.
                shadowLocked = true;
                // Editing that leaves the text unchanged only closes the dialog. Changed text
                // resizes the selected sticker through the update path.
                if (isEditingExisting) {
                    if (textChanged) {
                        showPreviewText(false, previewName1Text, textEditField.getText().toString(), currentTextStyle.getKind(), "No Need", 5, 0, -16711739, 709, -16711930, 518, 3, 23);
                        hideTextDialogs(true);
                    } else {
                        hideTextDialogs(true);
                    }
                } else {
                    // A new plain-text sticker is placed at position 0 with gravity Center, the
                    // fixed default colours and font 23.
                    showPreviewText(true, previewName1Text, textEditField.getText().toString(), "Normal Text", "Center", 5, 0, -16711739, 709, -16711930, 518, 3, 23);
                    hideTextDialogs(true);
                }
            }
        } catch (Exception e7) {
            e7.printStackTrace();
        }
    }

    /**
     * Lays text out on a preview TextView at size 60, with a 1.5 px shadow radius and shadowOffset
     * for both dx and dy, then builds or updates a sticker from that view's measurement 100 ms
     * later. On the update path only the text, the view's measured size and its shadow geometry
     * reach the style. The colour, kind, gravity, scale, position and font index arguments are not
     * read there.
     */
    private void showPreviewText(boolean isNew, TextView textView, String text, String kind, String gravity, float scale, int position,
                                 int color, int colorProgress, int shadowTint, int shadowProgress, int shadowOffset, int styleFontIndex) {
        try {
            textView.setText(text);
            textView.setTextSize(60.0f);
            float offset = shadowOffset;
            textView.setShadowLayer(1.5f, offset, offset, shadowTint);
            // A new sticker's preview takes its own font; an update takes the current fontIndex,
            // which the delayed step replaces only on the new-sticker path.
            textView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + fontFiles[isNew ? styleFontIndex : fontIndex]));
            // Wait for the preview to be measured before the sticker is built from it.
            new Handler(Looper.getMainLooper()).postDelayed(() -> applyTextStyleStatic(this, isNew, styleFontIndex, text, kind,
                    colorProgress, shadowProgress, shadowOffset, textView, shadowTint, color, gravity, scale, position), 100L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * toggleSoftInput flips the keyboard: an open keyboard closes and a closed one opens, with
     * SHOW_IMPLICIT as the show flag. The clear*Focus methods call it after dropping focus, to
     * close an open keyboard.
     */
    private void showSoftKeyboard() {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Also a toggle, with SHOW_FORCED as the show flag. The dialog-opening paths call it right
     * after focusing a field, so a closed keyboard opens.
     */
    private void hideSoftKeyboard() {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes both text dialogs. With true, it swaps the main bar for the text options with the
     * colour panel showing. With false, it restores the main bar, which happens only if the
     * options bar was visible.
     */
    private void hideTextDialogs(boolean showTextOptions) {
        try {
            if (textEditField.hasFocus() || textEditField.isCursorVisible()) {
                clearTextEditFocus();
            }
            if (textDialog != null && textDialog.isShowing()) {
                textDialog.dismiss();
            }
            if (textNamesDialog != null && textNamesDialog.isShowing()) {
                textNamesDialog.dismiss();
            }
            if (showTextOptions) {
                bottomLayout.setVisibility(View.GONE);
                textOptionsLayout.setVisibility(View.VISIBLE);
                decorateCardView.setVisibility(View.VISIBLE);
                colorOptionsLayout.setVisibility(View.VISIBLE);
                return;
            }
            restoreBottomBar();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only while the text options bar is visible: it hides every option panel and brings back
     * the main bar. Otherwise nothing changes.
     */
    private void restoreBottomBar() {
        try {
            if (this.textOptionsLayout != null && this.textOptionsLayout.getVisibility() == View.VISIBLE) {
                hideOptionPanels();
                this.bottomLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The style record keeps the kind ("Normal Text", "Invite Text", "Invite Date", "Invite Time"),
     * the padded measured width and the measured height. syncControlsFromStyle and the seek bar
     * listeners read the same fields, so a change here has to be made there too.
     */
    private void applyTextStyle(boolean isNew, int newFontIndex, String text, String kind, int colorProgress, int shadowProgress, int shadowOffset, TextView textView, int shadowTint, int color, String gravity, float scale, int position) {
        try {
            // New-sticker path. The style copies the preview's shadow geometry and alpha. Its
            // width adds one twentieth of the screen width to the measured width, e.g. 54 px on a
            // 1080 px screen.
            if (isNew) {
                // A new sticker's font becomes the current one, so a later update preview is set
                // in it.
                this.fontIndex = newFontIndex;
                CardElement style = new CardElement();
                style.setText(text);
                style.setKind(kind);
                style.setTextColorProgress(colorProgress);
                style.setShadowColorProgress(shadowProgress);
                // Size 60 matches the setTextSize in showPreviewText, so the measured width and
                // height belong to this size.
                style.setTextSize(60);
                style.setShadowSize(shadowOffset);
                style.setWidth(textView.getMeasuredWidth() + (getResources().getDisplayMetrics().widthPixels / 20));
                style.setHeight(textView.getMeasuredHeight());
                style.setShadowColor(shadowTint);
                style.setShadowRadius(textView.getShadowRadius());
                style.setShadowDx(textView.getShadowDx());
                style.setShadowDy(textView.getShadowDy());
                style.setFontIndex(this.fontIndex);
                style.setTextColor(color);
                style.setOpacity(textView.getAlpha());

                // The sticker is created at the padded measured size. attachStickerWithStyle then
                // applies the style and places the sticker.
                TextSticker textSticker = new TextSticker(getApplicationContext(), style.getWidth(), style.getHeight(), style.getTextSize());
                attachStickerWithStyle(textSticker, style, gravity, scale, position);
                this.canvasView.setLocked(false);
                // The bars move to the new sticker's values, with shadowOffset given to the shadow
                // bar unscaled. Both callers of this path set shadowLocked first, so the next
                // shadow callback uses 3.0.
                this.shadowSeekBar.setProgress(shadowOffset);
                this.textColorSeekBar.setProgress(colorProgress);
                this.shadowColorSeekBar.setProgress(shadowProgress);
            } else {
                // Update path. The selected sticker keeps its colours and font. The style's text,
                // size and shadow geometry, and the sticker's text and size, follow the preview.
                canvasView.selectSticker(currentSticker);
                currentTextStyle.setText(text);
                currentTextStyle.setWidth(textView.getMeasuredWidth() + (getResources().getDisplayMetrics().widthPixels / 20));
                currentTextStyle.setHeight(textView.getMeasuredHeight());
                currentTextStyle.setShadowRadius(textView.getShadowRadius());
                currentTextStyle.setShadowDx(textView.getShadowDx());
                currentTextStyle.setShadowDy(textView.getShadowDy());
                currentSticker.setText(text);
                currentSticker.setSize(textView.getMeasuredWidth() + (getResources().getDisplayMetrics().widthPixels / 20), textView.getMeasuredHeight());
                currentSticker.applyChanges();
                canvasView.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows only the colour panel and moves both colour bars to the progress values stored in the
     * selected style.
     */
    private void showColorOptions() {
        try {
            decorateCardView.setVisibility(View.VISIBLE);
            colorOptionsLayout.setVisibility(View.VISIBLE);
            sizeOptionsLayout.setVisibility(View.GONE);
            fontOptionsLayout.setVisibility(View.GONE);
            textColorSeekBar.setProgress(currentTextStyle.getTextColorProgress());
            shadowColorSeekBar.setProgress(currentTextStyle.getShadowColorProgress());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows only the size panel. The shadow bar shows the style's shadow size times ten, e.g. 2.5
     * as 25.
     */
    private void showSizeOptions() {
        try {
            decorateCardView.setVisibility(View.VISIBLE);
            colorOptionsLayout.setVisibility(View.GONE);
            sizeOptionsLayout.setVisibility(View.VISIBLE);
            fontOptionsLayout.setVisibility(View.GONE);
            shadowSeekBar.setProgress((int) (currentTextStyle.getShadowSize() * 10));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new two-column font list each time it opens, then shows only the font panel.
     * fontIndex is taken from the selected style so that the style's row is the marked one.
     */
    private void showFontPanel() {
        try {
            RecyclerView RecyclerView = findViewById(R.id.font_recycler_view);
            RecyclerView.setLayoutManager(new GridLayoutManagerWrapper(getApplicationContext(), 2, RecyclerView.VERTICAL, false));
            fontAdapter = new FontAdapter(activityRef.get());
            RecyclerView.setAdapter(fontAdapter);
            decorateCardView.setVisibility(View.VISIBLE);
            colorOptionsLayout.setVisibility(View.GONE);
            sizeOptionsLayout.setVisibility(View.GONE);
            fontOptionsLayout.setVisibility(View.VISIBLE);
            if (fontAdapter != null) {
                fontIndex = currentTextStyle.getFontIndex();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the style onto the sticker (text, shadow, colour and font) and applies the style's
     * opacity to the whole canvas. It then registers the canvas callbacks and places the sticker
     * through alignSticker. The listener is registered again for every sticker added; each
     * registration is identical and replaces the previous one.
     */
    private void attachStickerWithStyle(final TextSticker textSticker, final CardElement element, String gravity, float scale, final int position) {
        try {
            textSticker.setElement(element);
            textSticker.setText(element.getText());
            textSticker.setShadowLayer(element.getShadowRadius(), element.getShadowDx(), element.getShadowDy(), element.getShadowColor());
            textSticker.setTextColor(element.getTextColor());
            textSticker.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + fontFiles[element.getFontIndex()]));
            canvasView.setConstrained(true);
            // setAlpha acts on canvasView as a View, so the latest sticker's opacity applies to
            // every text sticker drawn in it.
            canvasView.setAlpha(element.getOpacity());
            textSticker.applyChanges();

            canvasView.setOnStickerOperationListener(new StickerView2.StickerOperationListener() {
                @Override
                public void onStickerAdded(TransformableItem item) {
                    // The new sticker is the selected one in canvasView, so the bars and panels
                    // act on it from now on.
                    try {
                        currentSticker = (TextSticker) item;
                        currentTextStyle = currentSticker.getElement();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStickerSelected(TransformableItem item) {
                    try {
                        if (activeView != null) {
                            activeView.setInEdit(false);
                        }
                        currentSticker = (TextSticker) item;
                        currentTextStyle = currentSticker.getElement();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStickerTapped(TransformableItem item) {
                    try {
                        if (activeView != null) {
                            activeView.setInEdit(false);
                        }
                        hideBottomBar();
                        currentSticker = (TextSticker) item;
                        currentTextStyle = currentSticker.getElement();
                        previewName1Text.setText(currentTextStyle.getText());
                        refreshPreviewDelayed();
                        decorateCardView.setVisibility(View.VISIBLE);
                        colorOptionsLayout.setVisibility(View.VISIBLE);
                        if (sizeOptionsLayout.getVisibility() == View.VISIBLE) {
                            colorOptionsLayout.setVisibility(View.INVISIBLE);
                        }
                        if (fontOptionsLayout.getVisibility() == View.VISIBLE) {
                            colorOptionsLayout.setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStickerEditRequested() {
                    try {
                        // Dispatches on the style's kind. Names-dialog
                        // stickers get their kind from R.string.invite_text, invite_date and
                        // invite_time, so those strings must equal these literals, ignoring case,
                        // for a tap to open the right editor. Any other kind does nothing.
                        if (currentTextStyle.getKind().equalsIgnoreCase("Normal Text") || currentTextStyle.getKind().equalsIgnoreCase("Invite Text")) {
                            keyboardLayout.performClick();
                        } else if (currentTextStyle.getKind().equalsIgnoreCase("Invite Date")) {
                            // Set so that the picked date replaces this sticker's text instead of
                            // filling the names dialog.
                            isEditingExisting = true;
                            // The picker opens on the last chosen date, or today on first use.
                            DatePickerDialog datePickerDialog = new DatePickerDialog(activityRef.get(), dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                            datePickerDialog.show();
                        } else if (currentTextStyle.getKind().equalsIgnoreCase("Invite Time")) {
                            // Set so that the picked time replaces this sticker's text instead of
                            // filling the names dialog.
                            isEditingExisting = true;
                            androidx.fragment.app.DialogFragment timePickerFragment = TimePickerFragment.newInstance();
                            timePickerFragment.show(getSupportFragmentManager(), "time");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStickerFlipped(TransformableItem item) {
                }

                @Override
                public void onStickerReleased(TransformableItem item) {
                }

                // Same dispatch as onStickerEditRequested; the two have to stay in step.
                @Override
                public void onStickerDoubleTapped(TransformableItem item) {
                    try {
                        if (currentTextStyle.getKind().equalsIgnoreCase("Normal Text") || currentTextStyle.getKind().equalsIgnoreCase("Invite Text")) {
                            keyboardLayout.performClick();
                        } else if (currentTextStyle.getKind().equalsIgnoreCase("Invite Date")) {
                            isEditingExisting = true;
                            DatePickerDialog datePickerDialog = new DatePickerDialog(activityRef.get(), dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                            datePickerDialog.show();
                        } else if (currentTextStyle.getKind().equalsIgnoreCase("Invite Time")) {
                            isEditingExisting = true;
                            androidx.fragment.app.DialogFragment timePickerFragment = TimePickerFragment.newInstance();
                            timePickerFragment.show(getSupportFragmentManager(), "time");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStickerScaled(TransformableItem item) {
                    try {
                        if (activeView != null) {
                            activeView.setInEdit(false);
                        }
                        currentSticker = (TextSticker) item;
                        currentTextStyle = currentSticker.getElement();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStickerRemoved(TransformableItem item) {
                    try {
                        restoreBottomBar();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            canvasView.alignSticker(scale, textSticker, orientation, gravity, position);
            canvasView.invalidate();
        } catch (Exception exception3) {
            exception3.printStackTrace();
        }
    }

    /**
     * Takes the image view out of edit mode and posts syncControlsFromStyle to the main thread 100
     * ms later.
     */
    private void refreshPreviewDelayed() {
        try {
            if (activeView != null) {
                activeView.setInEdit(false);
            }
            new Handler(Looper.getMainLooper()).postDelayed(this::syncControlsFromStyle, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs 100 ms after a sticker click. Copies the selected style back into the fields and bars,
     * using the same fields as applyTextStyle. The font list is touched only once the font
     * panel has been opened, since fontAdapter is created there.
     */
    private void syncControlsFromStyle() {
        textColor = currentTextStyle.getTextColor();
        textColorProgress = currentTextStyle.getTextColorProgress();
        fontIndex = currentTextStyle.getFontIndex();
        shadowColorProgress = currentTextStyle.getShadowColorProgress();
        shadowSize = currentTextStyle.getShadowSize();
        shadowColor = currentTextStyle.getShadowColor();
        // notifyItemChanged marks the new row, and notifyDataSetChanged rebinds every row, which
        // also clears the old mark.
        if (fontAdapter != null) {
            fontIndex = currentTextStyle.getFontIndex();
            fontAdapter.notifyItemChanged(fontIndex);
            fontAdapter.notifyDataSetChanged();
        }
        textColorSeekBar.setProgress(textColorProgress);
        shadowColorSeekBar.setProgress(shadowColorProgress);
        // A shadow size of 3.0 shows as progress 30.
        shadowSeekBar.setProgress((int) (shadowSize * 10.0f));
    }

    /**
     * The active image view leaves edit mode, but activeView still points to it, so later
     * onChanged and activation calls can switch it off.
     */
    private void clearInEditFlag() {
        try {
            if (activeView != null) {
                activeView.setInEdit(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // With the text options open, back only closes them and deselects. Otherwise it asks
            // whether to leave.
            if (this.textOptionsLayout != null && this.textOptionsLayout.getVisibility() == View.VISIBLE) {

                hideOptionPanels();
                this.bottomLayout.setVisibility(View.VISIBLE);
                unlockAndDeselect();
            } else {
                showExitDialog();
                // The listeners are attached after showExitDialog because that call inflates new
                // yes and no buttons each time.
                this.yesButton.setOnClickListener((view) -> {
                    exitToMain(view);
                });
                this.noButton.setOnClickListener((view) -> {
                    dismissExitDialogOnNo(view);
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideOptionPanels() {
        try {
            this.decorateCardView.setVisibility(View.GONE);
            this.colorOptionsLayout.setVisibility(View.GONE);
            this.sizeOptionsLayout.setVisibility(View.GONE);
            this.fontOptionsLayout.setVisibility(View.GONE);
            this.textOptionsLayout.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showExitDialog() {
        exitDialog = new Dialog(activityRef.get());
        exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater layoutInflater = (LayoutInflater) activityRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = Objects.requireNonNull(layoutInflater).inflate(R.layout.delete_conformation_dialog, null);
        exitDialog.setContentView(dialogView);
        exitDialog.setCancelable(true);
        Objects.requireNonNull(exitDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        exitDialog.getWindow().setGravity(Gravity.CENTER);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(exitDialog.getWindow().getAttributes());
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The width is seven eighths of the screen, e.g. 1080 - 135 = 945 px on a 1080 px display.
        layoutParams.width = displayMetrics.widthPixels - displayMetrics.widthPixels / 8;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        exitDialog.getWindow().setAttributes(layoutParams);
        yesButton = dialogView.findViewById(R.id.yes);
        TextView title = dialogView.findViewById(R.id.text_content);
        TextView message = dialogView.findViewById(R.id.exit);
        title.setText(getString(R.string.exit_page));
        message.setText(getString(R.string.exit_alert));
        noButton = dialogView.findViewById(R.id.no);
        AppCompatImageView cancelImg = dialogView.findViewById(R.id.cancel_conformationDialog);
        cancelImg.setOnClickListener(view -> dismissExitDialogOnCancel(view));
        exitDialog.show();
    }

    /**
     * The old view leaves edit mode before the new one becomes activeView, so this path leaves a
     * single image view in edit mode.
     */
    private void activateImageView(EditableStickerView stickerView) {
        try {
            clearInEditFlag();
            this.activeView = stickerView;
            this.activeView.setInEdit(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onNamesDialogDone(View view) {
        try {
            // The checks run in order: first name, second name, venue, date, then time. The first
            // one missing shows its message, and nothing is added.
            if (Objects.requireNonNull(name1Edit.getText()).toString().trim().length() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.first_name), Toast.LENGTH_SHORT).show();
            } else if (Objects.requireNonNull(name2Edit.getText()).toString().trim().length() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.second_name), Toast.LENGTH_SHORT).show();
            } else if (Objects.requireNonNull(venueEdit.getText()).toString().trim().length() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.venue_detail), Toast.LENGTH_SHORT).show();
            } else if (!hasDate) {
                Toast.makeText(getApplicationContext(), getString(R.string.select_date_wedding), Toast.LENGTH_SHORT).show();
            } else if (!hasTime) {
                Toast.makeText(getApplicationContext(), getString(R.string.selecttime), Toast.LENGTH_SHORT).show();
            } else {
                // Stickers collected by showInviteStickerDialog are removed (without a callback) before
                // the new set is added.
                if (stickerList.size() > 0) {
                    for (TransformableItem sticker : stickerList) {
                        canvasView.removeSticker(sticker, false);
                    }
                }
                try {
                    shadowLocked = true;
                    // The six stickers are built from six separate preview views, so each line is
                    // measured on its own. Positions 1 to 6 go to alignSticker, and the fixed
                    // colours and font indexes style each line. The date and time lines take the
                    // labels' current text.
                    showPreviewText(true, previewName1Text, name1Edit.getText().toString(), getString(R.string.invite_text), getString(R.string.top), 5, 1, -16711739, 709, -16711930, 518, 3, 23);
                    // The middle line is always the literal text weds.
                    showPreviewText(true, previewWedsText, "weds", getString(R.string.invite_text), getString(R.string.top), 5, 2, -31, 1761, -16764720, 304, 3, 22);
                    showPreviewText(true, previewName2Text, name2Edit.getText().toString(), getString(R.string.invite_text), getString(R.string.top), 5, 3, -16711739, 709, -16711930, 518, 3, 23);
                    showPreviewText(true, previewVenueText, venueEdit.getText().toString(), getString(R.string.invite_text), getString(R.string.center), 5, 4, -16712190, 510, -16719840, 480, 3, 22);
                    showPreviewText(true, previewDateText, selectDateText.getText().toString(), getString(R.string.invite_date), getString(R.string.top), 5, 5, -43, 1744, -16764720, 304, 3, 9);
                    showPreviewText(true, previewTimeText, selectTimeText.getText().toString(), getString(R.string.invite_time), getString(R.string.top), 5, 6, -124, 1668, -143, 1649, 3, 19);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The dialogs close now. The stickers appear when the six posted steps run 100 ms
                // later in the order they were posted, so the last one leaves fontIndex at 19.
                hideTextDialogs(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the cursor from the first focused field, checked in order name1, name2, venue, then
     * closes the dialog. Typed values are cleared by resetNameFlow the next time the dialog opens.
     */
    private void onNamesDialogBack(View view) {
        try {
            if (name1Edit.hasFocus() || name1Edit.isCursorVisible()) {
                clearName1Focus();
            } else if (name2Edit.hasFocus() || name2Edit.isCursorVisible()) {
                clearName2Focus();
            } else if (venueEdit.hasFocus() || venueEdit.isCursorVisible()) {
                clearVenueFocus();
            }
            if (textNamesDialog != null && textNamesDialog.isShowing()) {
                textNamesDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears focus from the first field found with focus or a cursor, checked in order name1,
     * name2, text, venue. It runs before a picker opens, so no field keeps a cursor under the
     * picker.
     */
    private void clearFocusedEditor() {
        try {
            if (name1Edit.hasFocus() || name1Edit.isCursorVisible()) {
                clearName1Focus();
            } else if (name2Edit.hasFocus() || name2Edit.isCursorVisible()) {
                clearName2Focus();
            } else if (textEditField.hasFocus() || textEditField.isCursorVisible()) {
                clearTextEditFocus();
            } else if (venueEdit.hasFocus() || venueEdit.isCursorVisible()) {
                clearVenueFocus();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlocks canvasView and clears its text selection. Image views are left as they are.
     */
    private void unlockAndDeselect() {
        try {
            if (canvasView != null) {
                canvasView.setLocked(false);
                canvasView.clearSelection();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without fromMain, it opens the background chooser in main mode with the current orientation
     * and finishes. With fromMain, it takes the normal back path. Either way the exit dialog is
     * dismissed 100 ms later.
     */
    private void exitToMain(View v) {
        try {
            if (!fromMain) {
                Intent intent = new Intent(getApplicationContext(), ShapeImagesActivityDownloadMain.class);
                intent.putExtra("main", true);
                intent.putExtra("key", orientation);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.slide_right_out_pending, R.anim.slide_right_in_pending);
            } else {
                super.onBackPressed();
                overridePendingTransition(R.anim.slide_right_out_pending, R.anim.slide_right_in_pending);
                finish();
            }
            // new Handler() uses the calling thread's looper, which here is the main thread.
            new Handler().postDelayed(this::dismissExitDialog, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses the exit dialog if it is still showing after the screen has been left.
     */
    private void dismissExitDialog() {
        try {
            if (exitDialog.isShowing()) {
                exitDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Close-icon handler: dismisses the exit dialog and stays on the screen.
     */
    private void dismissExitDialogOnCancel(View v) {
        try {
            if (exitDialog.isShowing()) {
                exitDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No-button handler: dismisses the exit dialog and stays on the screen.
     */
    private void dismissExitDialogOnNo(View v) {
        try {
            if (exitDialog.isShowing()) {
                exitDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            overridePendingTransition(R.anim.slide_left_in_pending, R.anim.slide_left_out_pending);
            Intent intent = getIntent();

            // The weak reference must exist before the canvas and dialogs below, which take it as
            // their Context.
            activityRef = new WeakReference<>(this);

            // The default 2 gives the vertical save label, and any other value gives the square
            // label. A value of 1 also picks the landscape crop screens.
            orientation = intent.getIntExtra("value", 2);
            int intExtra = intent.getIntExtra("selected_image", -1);
            // A file path is read only when no background resource id was passed, so a resource id
            // wins when both are present.
            String stringExtra = intExtra == -1 ? intent.getStringExtra("selected_imagePath") : null;
            shadowLocked = true;
            fromMain = intent.getBooleanExtra("fromMain", false);
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
            setContentView(R.layout.invitation_details);
            if (orientation == 2) {
                saveLabel = getString(R.string.vertical_save);
            } else {
                saveLabel = getString(R.string.square_save);
            }
            RelativeLayout rootLayout = findViewById(R.id.root_layout);
            contentLayout = findViewById(R.id.content_relative_layout);
            progressBar = findViewById(R.id.progress_bar_main);
            textLayout = findViewById(R.id.text_layout);
            // The canvas is added to textLayout first, so image views added later by
            // addStickerView are drawn over it.
            canvasView=new StickerView2(activityRef.get());
            canvasView.setLocked(false);
            RelativeLayout.LayoutParams layoutParamsTextLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            canvasView.setLayoutParams(layoutParamsTextLayout);
            textLayout.addView(canvasView);
            textOptionsLayout = findViewById(R.id.text_options);
            colorOptionsLayout = findViewById(R.id.text_color_layout);
            sizeOptionsLayout = findViewById(R.id.text_size_layout);
            fontOptionsLayout = findViewById(R.id.text_font_layout);
            keyboardLayout = findViewById(R.id.keyboard);
            LinearLayout textColorIcon = findViewById(R.id.color_options_image_view);
            LinearLayout textSizeIcon = findViewById(R.id.size_options_image_view);
            LinearLayout textFontIcon = findViewById(R.id.font_options_image_view);
            decorateCardView = findViewById(R.id.text_decorate_card_view);
            previewName1Text = findViewById(R.id.preview_text_view_name1);
            previewWedsText = findViewById(R.id.preview_text_view_weds);
            previewName2Text = findViewById(R.id.preview_text_view_name2);
            previewVenueText = findViewById(R.id.preview_text_view_venue);
            previewDateText = findViewById(R.id.preview_text_view_date);
            previewTimeText = findViewById(R.id.preview_text_view_time);
            bottomLayout = findViewById(R.id.bottom_linear_layout);
            textColorSeekBar = findViewById(R.id.text_color_seek_bar);
            shadowColorSeekBar = findViewById(R.id.shadow_color_seek_bar);
            shadowSeekBar = findViewById(R.id.shadow_seek_bar);
            rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new BannerLayoutListener(this, rootLayout));
            if (intExtra != -1) {
                try {
                    contentLayout.setBackgroundResource(intExtra);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (stringExtra != null) {
                try {
                    File file2 = new File(stringExtra);
                    // BitmapDrawable decodes the file at that path, and the drawable becomes the
                    // canvas background.
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), file2.getAbsolutePath());
                    contentLayout.setBackground(drawable);
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
            }
            // Tapping the canvas background ends all editing and brings back the main bar.
            contentLayout.setOnClickListener((view) -> {
                onCanvasClick(view);
            });
            addImageButton = findViewById(R.id.add_image_button);
            bgsButton = findViewById(R.id.bgs_button);
            stickersButton = findViewById(R.id.stickers_button);
            nameButton = findViewById(R.id.name_button);
            textButton = findViewById(R.id.text_button);
            saveButton = findViewById(R.id.vertical_ib_ok_save);
            addImageButton.setOnClickListener((view) -> {
                openAddImage(view);
            });
            bgsButton.setOnClickListener((view) -> {
                openBackgrounds(view);
            });
            stickersButton.setOnClickListener((view) -> {
                openStickers(view);
            });
            nameButton.setOnClickListener((view) -> {
                showInviteStickerDialog(view);
            });
            textButton.setOnClickListener((view) -> {
                showTextDialog(view);
            });
            saveButton.setOnClickListener((view) -> {
                saveInvitation(view);
            });
            // Both dialogs are built once here; the handlers above only show and hide them.
            createTextDialog();
            createTextNamesDialog();
            // The sticker edit callbacks also click keyboardLayout in code to reopen the text
            // editor on the selected sticker.
            keyboardLayout.setOnClickListener((view) -> {
                openNameEditor(view);
            });
            textColorIcon.setOnClickListener((view) -> {
                toggleColorPanel(view);
            });
            textSizeIcon.setOnClickListener((view) -> {
                toggleSizePanel(view);
            });
            textFontIcon.setOnClickListener((view) -> {
                toggleFontPanel(view);
            });
            textColorSeekBar.setOnColorSeekBarChangeListener(new ColorPickerSeekBar.ColorChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onColorChanged(SeekBar seekBar, int color, boolean fromUser) {
                    try {
                        // currentTextStyle and currentSticker are null until a text sticker is
                        // added or selected; the catch then absorbs the call after the colour
                        // fields are updated.
                        textColor = color;
                        textColorProgress = seekBar.getProgress();
                        // The text colour and the bar progress are both kept in the style,
                        // so syncControlsFromStyle can restore both.
                        currentTextStyle.setTextColor(textColor);
                        currentTextStyle.setTextColorProgress(textColorProgress);
                        currentSticker.setTextColor(textColor);
                        canvasView.invalidate();
                    } catch (Exception e4) {
                        e4.printStackTrace();
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            shadowColorSeekBar.setOnColorSeekBarChangeListener(new ColorPickerSeekBar.ColorChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onColorChanged(SeekBar seekBar, int color, boolean fromUser) {
                    try {
                        shadowColor = color;
                        shadowColorProgress = seekBar.getProgress();
                        currentTextStyle.setShadowColor(shadowColor);
                        currentTextStyle.setShadowColorProgress(shadowColorProgress);
                        // The shadow colour is kept in the style. Sending the full
                        // transform again applies it to the sticker.
                        currentSticker.setShadowLayer(currentTextStyle.getShadowRadius(), currentTextStyle.getShadowDx(), currentTextStyle.getShadowDy(), currentTextStyle.getShadowColor());
                        canvasView.invalidate();
                    } catch (Exception e4) {
                        e4.printStackTrace();
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            shadowSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnDiscreteProgressListener() {
                @Override
                public void onStartTrackingTouch(DiscreteSeekBar discreteSeekBar) {

                }

                @Override
                public void onProgressChanged(DiscreteSeekBar discreteSeekBar, int value, boolean fromUser) {
                    try {
                        // The first callback after shadowLocked is set uses 3.0 whatever the
                        // value, then unlocks. Later callbacks use value / 10, e.g. 25 gives 2.5.
                        if (shadowLocked) {
                            shadowSize = 3.0f;
                        } else {
                            shadowSize = value / 10.0f;
                        }
                        shadowLocked = false;
                        // The shadow is set on the preview first and its radius and offsets are
                        // read back, so the style and the sticker get the same values the preview
                        // holds.
                        previewName1Text.setShadowLayer(1.5f, shadowSize, shadowSize, shadowColor);
                        currentTextStyle.setShadowRadius(previewName1Text.getShadowRadius());
                        currentTextStyle.setShadowDx(previewName1Text.getShadowDx());
                        currentTextStyle.setShadowDy(previewName1Text.getShadowDy());
                        currentTextStyle.setShadowSize(shadowSize);
                        currentSticker.setShadowLayer(currentTextStyle.getShadowRadius(), currentTextStyle.getShadowDx(), currentTextStyle.getShadowDy(), currentTextStyle.getShadowColor());
                        currentSticker.applyChanges();
                        canvasView.invalidate();
                    } catch (Exception e4) {
                        e4.printStackTrace();
                    }
                }

                @Override
                public void onStopTrackingTouch(DiscreteSeekBar discreteSeekBar) {
                }
            });

        } catch (Exception e4) {
            e4.printStackTrace();
        }
    }

    /**
     * Runs from a step posted 100 ms after a gallery result, once the dialog has been built.
     */
    private void showCropDialog() {
        try {
            this.cropOptionsDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the gallery image to the rectangular crop screen as request 2, choosing the landscape
     * variant when orientation is 1. Without a gallery result nothing starts.
     */
    private void startCrop(View view) {
        try {
            if (this.cropOptionsDialog != null && this.cropOptionsDialog.isShowing()) {
                this.cropOptionsDialog.dismiss();
            }
            Intent intent = orientation == 1 ? new Intent(getApplicationContext(), CropImageActivityLandScape.class) : new Intent(getApplicationContext(), CropImageActivity.class);
            Bundle bundle = this.imageExtras;
            if (bundle != null) {
                intent.putExtra("crop_imagePath", bundle.getString("img_uri"));
                startActivityForResult(intent, 2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the gallery image to the hand-crop screen as request 4, choosing the landscape variant
     * when orientation is 1. Without a gallery result nothing starts.
     */
    private void startHandCrop(View view) {
        try {
            if (this.cropOptionsDialog != null && this.cropOptionsDialog.isShowing()) {
                this.cropOptionsDialog.dismiss();
            }
            Intent intent = orientation == 1 ? new Intent(getApplicationContext(), HandCropImageActivityLandScape.class) : new Intent(getApplicationContext(), HandCropImageActivity.class);
            Bundle bundle = this.imageExtras;
            if (bundle != null) {
                intent.putExtra("hand_crop_imagePath", bundle.getString("img_uri"));
                startActivityForResult(intent, 4);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openAddImage(View v) {
        try {
            clearInEditFlag();
            try {
                openGallery();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * The gallery returns as request 1, which opens the crop choice dialog.
     */
    private void openGallery() {
        try {
            Intent intent = new Intent(getApplicationContext(), GalleryActivity.class);
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the background chooser with main false and the current orientation. REORDER_TO_FRONT
     * brings an existing instance of that screen forward instead of creating a new one.
     */
    private void openBackgrounds(View v) {
        try {
            clearInEditFlag();
            try {
                Intent intent = new Intent(getApplicationContext(), ShapeImagesActivityDownloadMain.class);
                intent.putExtra("main", false);
                intent.putExtra("key", orientation);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        } catch (Exception e3) {
            e3.printStackTrace();
        }
    }

    /**
     * The sticker picker returns as request 9 with a position and the downloaded sticker list.
     */
    private void openStickers(View v) {
        try {
            clearInEditFlag();
            try {
                Intent intent = new Intent(getApplicationContext(), Stickers_Activity.class);
                startActivityForResult(intent, 9);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        } catch (Exception e3) {
            e3.printStackTrace();
        }
    }

    /**
     * Opens the text dialog filled with the selected sticker's text, cursor at the end, and sets
     * the edit flag so Done updates that sticker. With no sticker selected, reading its text
     * throws after the dialog is already showing.
     */
    private void openNameEditor(View v) {
        try {
            isEditingExisting = true;
            textDialog.show();
            textEditField.setText(currentSticker.getText());
            textEditField.requestFocus();
            textEditField.setCursorVisible(true);
            textEditField.setSelection(Objects.requireNonNull(currentSticker.getText()).length());
            textDialogRoot.setFocusable(false);
            textDialogRoot.setFocusableInTouchMode(false);
            hideSoftKeyboard();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Handles three cases. A hidden card opens the colour panel. A card showing another panel
     * switches to colour. A card already showing colour is hidden, and the panel keeps its own
     * visibility for the next tap.
     */
    private void toggleColorPanel(View v) {
        try {
            if (decorateCardView.getVisibility() != View.VISIBLE) {
                showColorOptions();
                return;
            }
            if (colorOptionsLayout.getVisibility() != View.VISIBLE) {
                showColorOptions();
            } else {
                decorateCardView.setVisibility(View.GONE);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Same three cases as toggleColorPanel, for the size panel.
     */
    private void toggleSizePanel(View v) {
        try {
            if (decorateCardView.getVisibility() != View.VISIBLE) {
                showSizeOptions();
                return;
            }
            if (sizeOptionsLayout.getVisibility() != View.VISIBLE) {
                showSizeOptions();
            } else {
                decorateCardView.setVisibility(View.GONE);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Same three cases as toggleColorPanel, for the font panel.
     */
    private void toggleFontPanel(View v) {
        try {
            if (decorateCardView.getVisibility() != View.VISIBLE) {
                showFontPanel();
                return;
            }
            if (fontOptionsLayout.getVisibility() != View.VISIBLE) {
                showFontPanel();
            } else {
                decorateCardView.setVisibility(View.GONE);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    private void createTextDialog() {
        try {
            textDialog = new Dialog(activityRef.get(), R.style.AppTheme);
            textDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View textDialogView = Objects.requireNonNull(layoutInflater).inflate(R.layout.text_dialog, null);
            textDialog.setContentView(textDialogView);
            if (textDialog.getWindow() != null) {
                // -1 is MATCH_PARENT, so the dialog fills the screen over a semi-transparent
                // background.
                textDialog.getWindow().getAttributes().width = -1;
                textDialog.getWindow().getAttributes().height = -1;
                textDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
            }
            textDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.semi_transparent_color)));
            ImageView closeImg = textDialogView.findViewById(R.id.close_text_dialog);
            ImageView doneImg = textDialogView.findViewById(R.id.done_text_dialog);
            textDialogRoot = textDialogView.findViewById(R.id.text_dialog_root_layout);
            textEditField = (EditTextNames) textDialogView.findViewById(R.id.edit_text_text_dialog);
            // Registers this activity for keyboard-dismiss events from the field.
            textEditField.setKeyEvent(this);
            // The keyboard's Done key clicks the dialog's done icon, so both routes run
            // onTextDialogDone.
            textEditField.setOnEditorActionListener((TextView.OnEditorActionListener) (textView, i, keyEvent) -> onTextDoneAction(doneImg, textView, i, keyEvent));
            textEditField.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable editable) {
                }

                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    try {
                        if (isEditingExisting) {
                            // Compares against the style's text, the sticker's
                            // current text. The flag is tracked only while an existing sticker is
                            // being edited.
                            textChanged = !currentTextStyle.getText().equals(Objects.requireNonNull(textEditField.getText()).toString());
                        }
                    } catch (Exception e5) {
                        e5.printStackTrace();
                    }
                }
            });
            closeImg.setOnClickListener((view) -> {
                onTextDialogBack(view);
            });
            doneImg.setOnClickListener((view) -> {
                onTextDialogDone(view);
            });
        } catch (Exception e6) {
            e6.printStackTrace();
        }
    }

    private void createTextNamesDialog() {
        try {
            textNamesDialog = new Dialog(activityRef.get(), R.style.AppTheme);
            textNamesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = layoutInflater.inflate(R.layout.text_names_dialog, null);
            textNamesDialog.setContentView(dialogView);
            if (textNamesDialog.getWindow() != null) {
                textNamesDialog.getWindow().getAttributes().width = -1;
                textNamesDialog.getWindow().getAttributes().height = -1;
                textNamesDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
                textNamesDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.semi_transparent_color)));
            }
            textNamesRoot = dialogView.findViewById(R.id.text_names_dialog_root_layout);
            ImageView closeImageView = dialogView.findViewById(R.id.close_text_names_dialog);
            ImageView doneImageView = dialogView.findViewById(R.id.done_text_names_dialog);
            CardView selectDateCardView = dialogView.findViewById(R.id.select_date_card_view);
            CardView selectTimeCardView = dialogView.findViewById(R.id.select_time_card_view);
            selectDateText = dialogView.findViewById(R.id.select_date_text_view);
            selectTimeText = dialogView.findViewById(R.id.select_time_text_view);
            // The marquee scrolls only when the view is selected and single-line, which lets long
            // date and time labels scroll.
            selectDateText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            selectDateText.setSelected(true);
            selectDateText.setSingleLine(true);
            selectTimeText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            selectTimeText.setSelected(true);
            selectTimeText.setSingleLine(true);
            name1Edit = dialogView.findViewById(R.id.edit_text_name1);
            name2Edit = dialogView.findViewById(R.id.edit_text_name2);
            venueEdit = dialogView.findViewById(R.id.edit_text_venue);
            name1Edit.setKeyEvent(this);
            name2Edit.setKeyEvent(this);
            venueEdit.setKeyEvent(this);
            // Gaining focus shows the cursor. Losing focus leaves the cursor to the clear*Focus
            // methods.
            name1Edit.setOnFocusChangeListener((view, z) -> onName1Focus(view, z));
            name1Edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            name2Edit.setOnFocusChangeListener((view, z) -> onName2Focus(view, z));
            name2Edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            venueEdit.setOnFocusChangeListener((view, z) -> onVenueFocus(view, z));
            venueEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            venueEdit.setOnEditorActionListener(this::onVenueAction);
            closeImageView.setOnClickListener(this::onNamesDialogBack);
            doneImageView.setOnClickListener(this::onNamesDialogDone);
            selectDateCardView.setOnClickListener(this::onDateClick);
            selectTimeCardView.setOnClickListener(this::onTimeClick);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true for every action, so non-Done actions are consumed as well.
     */
    private static boolean onTextDoneAction(ImageView imageView, TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            imageView.performClick();
        }
        return true;
    }

    private void onName1Focus(View view, boolean hasFocus) {
        if (hasFocus) {
            try {
                if (this.name1Edit != null) {
                    this.name1Edit.setCursorVisible(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void onName2Focus(View view, boolean hasFocus) {
        if (hasFocus) {
            try {
                if (this.name2Edit != null) {
                    this.name2Edit.setCursorVisible(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void onVenueFocus(View view, boolean hasFocus) {
        if (hasFocus) {
            try {
                if (this.venueEdit != null) {
                    this.venueEdit.setCursorVisible(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Done on the venue field drops focus from all three fields and toggles the keyboard instead
     * of moving on. Every action is consumed.
     */
    private boolean onVenueAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            clearVenueFocus();
        }
        return true;
    }

    /**
     * Opens on the last picked date. resetNameFlow cleared isEditingExisting when this dialog
     * opened, so the pick fills the label.
     */
    private void onDateClick(View view) {
        try {
            clearFocusedEditor();
            DatePickerDialog datePickerDialog = new DatePickerDialog(activityRef.get(), dateSetListener, this.calendar.get(Calendar.YEAR), this.calendar.get(Calendar.MONTH), this.calendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The picker is created before focus is cleared, then shown under the tag time.
     */
    private void onTimeClick(View view) {
        try {
            androidx.fragment.app.DialogFragment fragment = TimePickerFragment.newInstance();
            clearFocusedEditor();
            fragment.show(getSupportFragmentManager(), "time");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts 24-hour input to a zero-padded 12-hour label. For example, 0:05 gives 12:05 AM,
     * 12:00 gives 12:00 PM, 13:30 gives 01:30 PM and 9:07 gives 09:07 AM.
     */
    @Override
    public void onTimeSet(int hourOfDay, int minute) {
        String amPm = "PM";
        int hour = hourOfDay;
        if (hour == 0) {
            hour += 12;
            amPm = "AM";
        } else if (hour != 12) {
            if (hour > 12) {
                hour -= 12;
            } else {
                amPm = "AM";
            }
        }
        try {
            String sb = (hour < 10 ? "0" + hour : String.valueOf(hour)) +
                    ":" +
                    ((minute < 10 ? "0" + minute : String.valueOf(minute))) +
                    " " +
                    (amPm);
            // While editing, the selected sticker's text is rebuilt. Otherwise the label shows the
            // time, turns white and counts as picked.
            if (isEditingExisting) {
                showPreviewText(false, previewName1Text, sb, "Invite Time", "No Need", 5, 0, -16711739, 709, -16711930, 518, 3, 23);
            } else {
                selectTimeText.setText(sb);
                selectTimeText.setTextColor(getResources().getColor(R.color.white_color));
                hasTime = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the pick in calendar so that the next picker opens on it, then rebuilds the text.
     */
    private void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        try {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateDateText();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the text as weekday, day with ordinal suffix, month name and year, all in US English.
     */
    private void updateDateText() {
        try {
            Locale locale = Locale.US;
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE", locale);
            SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("dd", locale);
            String format = simpleDateFormat2.format(this.calendar.getTime());
            char c = '\uffff';
            // Each case label is the String hashCode of the two-digit day it then confirms with
            // equals. The inner switch falls through into the 31 case, whose equals check fails
            // for other days, so c is left unchanged there.
            switch (format.hashCode()) {
                case 1537:
                    if (format.equals("01")) {
                        c = 0;
                        break;
                    }
                    break;
                case 1538:
                    if (format.equals("02")) {
                        c = 3;
                        break;
                    }
                    break;
                case 1539:
                    if (format.equals("03")) {
                        c = 5;
                        break;
                    }
                    break;
                default:
                    switch (format.hashCode()) {
                        case 1599:
                            if (format.equals("21")) {
                                c = 1;
                                break;
                            }
                            break;
                        case 1600:
                            if (format.equals("22")) {
                                c = 4;
                                break;
                            }
                            break;
                        case 1601:
                            if (format.equals("23")) {
                                c = 6;
                                break;
                            }
                            break;
                    }
                case 1630:
                    if (format.equals("31")) {
                        c = 2;
                        break;
                    }
                    break;
            }
            // c values 0 to 2 give st, 3 and 4 give nd, 5 and 6 give rd, and anything else gives
            // th. For example, day 22 sets c to 4, giving 22nd, and day 12 keeps the initial
            // value, giving 12th.
            String ordinalSuffix = c != 0 && c != 1 && c != 2 ? (c == 3 || c == 4) ? "nd" : (c == 5 || c == 6) ? "rd" : "th" : "st";
            SimpleDateFormat simpleDateFormat3 = new SimpleDateFormat("MMMM yyyy", locale);
            String weekday = simpleDateFormat.format(this.calendar.getTime());
            String dayString = simpleDateFormat2.format(this.calendar.getTime()) + ordinalSuffix + " " + simpleDateFormat3.format(this.calendar.getTime());
            String dateString = weekday + " " + dayString;
            // The edit path passes the working colour, shadow and font values. The shadow offset
            // is cast to int, so 2.5 becomes 2.
            if (this.isEditingExisting) {
                showPreviewText(false, previewName1Text, dateString, "Invite Date", "No Need", 5, 0, textColor, textColorProgress, shadowColor, shadowColorProgress, (int) shadowSize, fontIndex);
            } else {
                selectDateText.setText(dateString);
                selectDateText.setTextColor(getResources().getColor(R.color.white_color));
                hasDate = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tapping the canvas ends image edit mode, deselects text and restores the main bar.
     */
    private void onCanvasClick(View view) {
        try {
            clearInEditFlag();
            unlockAndDeselect();
            restoreBottomBar();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the view into a new ARGB_8888 bitmap of its current size, after taking the image view
     * out of edit mode. A view with zero width or height makes createBitmap throw. The failure is
     * logged and null is returned, which saveInvitation reports as an error.
     */
    public Bitmap captureViewBitmap(View view) {
        clearActiveEdit();
        Bitmap bitmap = null;
        if (view != null) {
            try {
                bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(bitmap));
            } catch (Exception e) {
                Log.d("ScreenShotActivity", "Failed to capture screenshot because:" + e.getMessage());
            }
        }
        System.gc();
        return bitmap;
    }

    public void clearActiveEdit() {
        try {
            if (this.activeView != null) {
                this.activeView.setInEdit(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the dialog root focusable so that cleared focus settles there rather than on another
     * field. It then drops focus and cursor from all three fields and toggles the keyboard.
     */
    private void clearName1Focus() {
        try {
            textNamesRoot.setFocusable(true);
            textNamesRoot.setFocusableInTouchMode(true);
            name1Edit.clearFocus();
            name1Edit.setCursorVisible(false);
            if (null != name2Edit) {
                name2Edit.clearFocus();
                name2Edit.setCursorVisible(false);
            }
            if (null != venueEdit) {
                venueEdit.clearFocus();
                venueEdit.setCursorVisible(false);
            }
            showSoftKeyboard();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same steps as clearName1Focus, starting from the second name field.
     */
    private void clearName2Focus() {
        try {
            textNamesRoot.setFocusable(true);
            textNamesRoot.setFocusableInTouchMode(true);
            name2Edit.clearFocus();
            name2Edit.setCursorVisible(false);
            if (null != name1Edit) {
                name1Edit.clearFocus();
                name1Edit.setCursorVisible(false);
            }
            if (null != venueEdit) {
                venueEdit.clearFocus();
                venueEdit.setCursorVisible(false);
            }
            showSoftKeyboard();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as clearName1Focus, starting from the venue field.
     */
    private void clearVenueFocus() {
        try {
            textNamesRoot.setFocusable(true);
            textNamesRoot.setFocusableInTouchMode(true);
            venueEdit.clearFocus();
            venueEdit.setCursorVisible(false);
            if (null != name1Edit) {
                name1Edit.clearFocus();
                name1Edit.setCursorVisible(false);
            }
            if (null != name2Edit) {
                name2Edit.clearFocus();
                name2Edit.setCursorVisible(false);
            }
            showSoftKeyboard();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A dismissal while a field has focus or a cursor only clears that field, checked in order
     * name1, name2, venue, text. A dismissal with no such field closes whichever dialog is open,
     * the names dialog first, and toggles the keyboard.
     */
    @Override
    public void onKeyboardDismissed(boolean closeKeyboard) {
        try {
            if (name1Edit.hasFocus() || name1Edit.isCursorVisible()) {
                clearName1Focus();
                return;
            }
            if (name2Edit.hasFocus() || name2Edit.isCursorVisible()) {
                clearName2Focus();
                return;
            }
            if (venueEdit.hasFocus() || venueEdit.isCursorVisible()) {
                clearVenueFocus();
                return;
            }
            if (textEditField.hasFocus() || textEditField.isCursorVisible()) {
                clearTextEditFocus();
                return;
            }
            if (textNamesDialog != null && textNamesDialog.isShowing()) {
                textNamesDialog.dismiss();
                showSoftKeyboard();
            } else if (textDialog != null && textDialog.isShowing()) {
                textDialog.dismiss();
                showSoftKeyboard();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the text dialog root focusable so cleared focus settles there, drops the field's
     * cursor and toggles the keyboard.
     */
    private void clearTextEditFocus() {
        try {
            textDialogRoot.setFocusable(true);
            textDialogRoot.setFocusableInTouchMode(true);
            textEditField.clearFocus();
            textEditField.setCursorVisible(false);
            showSoftKeyboard();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the text options bar is missing or already showing. Otherwise it swaps the
     * main bar for the options bar.
     */
    private void hideBottomBar() {
        try {
            if (this.textOptionsLayout == null || this.textOptionsLayout.getVisibility() == View.VISIBLE) {
                return;
            }
            this.bottomLayout.setVisibility(View.GONE);
            showTextOptions();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showTextOptions() {
        try {
            this.textOptionsLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the weak reference, cancels any running task, empties the ad container and destroys
     * the AdView. pendingTask is cancelled but keeps its value.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (this.activityRef != null) {
                this.activityRef.clear();
                this.activityRef = null;
            }
            if (this.pendingTask != null) {
                this.pendingTask.cancel(true);
            }
            if (this.adContainer != null) {
                this.adContainer.removeAllViews();
            }
            if (this.adView != null) {
                this.adView.destroy();
                this.adView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs when this instance is reused. An intent carrying REORDER_TO_FRONT makes finish bring
     * the task forward later. Extras are read as in onCreate and can replace the orientation,
     * fromMain, save label and background. Without extras, only the flag and the transition apply.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
            reopenOnFinish = true;
        }
        try {
            overridePendingTransition(R.anim.slide_left_in_pending, R.anim.slide_left_out_pending);
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                orientation = bundle.getInt("value", 2);
                fromMain = bundle.getBoolean("fromMain", false);
                int imageResId = bundle.getInt("selected_image", -1);
                String imagePath = imageResId == -1 ? bundle.getString("selected_imagePath", null) : null;
                if (orientation == 2) {
                    saveLabel = getString(R.string.vertical_save);
                } else {
                    saveLabel = getString(R.string.square_save);
                }
                if (imageResId != -1) {
                    try {
                        contentLayout.setBackgroundResource(imageResId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (imagePath != null) {
                    try {
                        File file = new File(imagePath);
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), file.getAbsolutePath());
                        contentLayout.setBackground(bitmapDrawable);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
        } catch (Exception e3) {
            e3.printStackTrace();
        }
    }

    /**
     * Request codes are 1 for the gallery, 2 for the crop, 4 for the hand crop and 9 for the
     * sticker picker. Results other than RESULT_OK are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1 && data != null) {
                // The outer catch only sees failures raised while reporting the inner one.
                try {
                    try {
                        // Kept for the crop launchers, which send its img_uri entry on.
                        imageExtras = data.getExtras();
                        cropOptionsDialog = null;
                        cropOptionsDialog = new Dialog(activityRef.get(), R.style.AppTheme);
                        cropOptionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View dialogView = layoutInflater.inflate(R.layout.dialog_button, null);
                        cropOptionsDialog.setContentView(dialogView);
                        if (cropOptionsDialog.getWindow() != null) {
                            cropOptionsDialog.getWindow().getAttributes().width = -1;
                            cropOptionsDialog.getWindow().getAttributes().height = -1;
                            cropOptionsDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
                            cropOptionsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.semi_transparent_color)));
                        }
                        cropOptionsDialog.setCancelable(true);
                        cropOptionsDialog.setCanceledOnTouchOutside(true);
                        // The dialog is shown from a step posted 100 ms later rather than
                        // directly.
                        new Handler(Looper.getMainLooper()).postDelayed(this::showCropDialog, 100);
                        LinearLayout cropLayout = dialogView.findViewById(R.id.ib_crop),
                                handCropLayout = dialogView.findViewById(R.id.ib_hand_crop);
                        cropLayout.setOnClickListener(this::startCrop);
                        handCropLayout.setOnClickListener(this::startHandCrop);
                        return;
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                } catch (Exception e3) {
                    Toast.makeText(this, getString(R.string.something_wrong), Toast.LENGTH_LONG).show();
                }
            } else if (requestCode == 2) {
                try {
                    Bundle extras;
                    try {
                        extras = data != null ? data.getExtras() : null;
                        try {
                            // A crop result that arrives while another task is running is dropped.
                            if (extras != null && this.pendingTask == null) {
                                if (this.progressBar != null) {
                                    this.progressBar.setVisibility(View.VISIBLE);
                                }
                                this.pendingTask = new TaskRunner.BackgroundTask<Boolean>() {
                                    @Override
                                    public void onCancelled() {
                                        super.onCancelled();
                                        InvitationEditActivity.this.pendingTask = null;
                                    }

                                    @Override
                                    public void onError(Throwable th) {
                                        super.onError(th);
                                        InvitationEditActivity.this.pendingTask = null;
                                    }

                                    @Override
                                    public Boolean doInBackground() {
                                        Bundle bundle = data.getExtras();
                                        String imagePath = bundle.getString("final");
                                        // maxSize is a static setting. It is set to 800 here and
                                        // lowered to 512 for one retry after an OutOfMemoryError.
                                        BitmapLoader.maxSize = 800;
                                        // Reset so that a failed load is reported instead of adding
                                        // the previous frame again.
                                        framedBitmap = null;
                                        try {
                                            framedBitmap = BitmapLoader.loadBitmap(imagePath);
                                        } catch (OutOfMemoryError e) {
                                            e.printStackTrace();
                                            BitmapLoader.maxSize = 512;
                                            try {
                                                framedBitmap = BitmapLoader.loadBitmap(imagePath);
                                            } catch (OutOfMemoryError e2) {
                                                e2.printStackTrace();
                                                runOnUiThread(() -> Toast.makeText(getApplicationContext(), getString(R.string.less_memory), Toast.LENGTH_SHORT).show());
                                            }
                                        }
                                        // Always returns TRUE. onPostExecute decides from
                                        // framedBitmap whether anything loaded.
                                        return Boolean.TRUE;
                                    }

                                    @Override
                                    public void onPostExecute(Boolean param) {
                                        try {
                                            // pendingTask is cleared first, so the next result or
                                            // save can run even if adding the view throws.
                                            pendingTask = null;
                                            progressBar.setVisibility(View.GONE);
                                            if (framedBitmap != null) {
                                                addStickerView(0, framedBitmap);
                                            } else {
                                                Toast.makeText(getApplicationContext(), getString(R.string.unable_to_frame), Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                };
                                TaskRunner.execute(this.pendingTask);
                            }
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    } catch (Exception e3) {
                        e3.printStackTrace();
                    }
                } catch (Exception e4) {
                    Toast.makeText(this, getString(R.string.something_wrong), Toast.LENGTH_LONG).show();
                }
            } else if (requestCode == 4) {
                try {
                    Bundle extras;
                    try {
                        extras = data != null ? data.getExtras() : null;
                        if (extras != null && this.pendingTask == null) {
                            if (this.progressBar != null) {
                                this.progressBar.setVisibility(View.VISIBLE);
                            }
                            this.pendingTask = new TaskRunner.BackgroundTask<Boolean>() {
                                @Override
                                public void onCancelled() {
                                    super.onCancelled();
                                    InvitationEditActivity.this.pendingTask = null;
                                }

                                @Override
                                public void onError(Throwable th) {
                                    super.onError(th);
                                    InvitationEditActivity.this.pendingTask = null;
                                }

                                @Override
                                public Boolean doInBackground() {
                                    Bundle bundle = data.getExtras();
                                    String imagePath = bundle.getString("final_hand_crop");
                                    // Reset so that a failed load reports unable_to_crop instead
                                    // of adding the previous crop again.
                                    croppedBitmap = null;
                                    try {
                                        croppedBitmap = BitmapLoader.loadBitmap(imagePath);
                                    } catch (OutOfMemoryError e) {
                                        e.printStackTrace();
                                        BitmapLoader.maxSize = 512;
                                        try {
                                            croppedBitmap = BitmapLoader.loadBitmap(imagePath);
                                        } catch (OutOfMemoryError e2) {
                                            e2.printStackTrace();
                                            runOnUiThread(() -> Toast.makeText(getApplicationContext(), getString(R.string.less_memory), Toast.LENGTH_SHORT).show());
                                        }
                                    }
                                    // Always returns TRUE. onPostExecute decides from
                                    // croppedBitmap whether anything loaded.
                                    return Boolean.TRUE;
                                }

                                @Override
                                public void onPostExecute(Boolean param) {
                                    try {
                                        pendingTask = null;
                                        progressBar.setVisibility(View.GONE);
                                        if (croppedBitmap != null) {
                                            addStickerView(0, croppedBitmap);
                                        } else {
                                            Toast.makeText(getApplicationContext(), getString(R.string.unable_to_crop), Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                            TaskRunner.execute(this.pendingTask);
                        }
                    } catch (Exception e3) {
                        e3.printStackTrace();
                    }
                } catch (Exception e4) {
                    Toast.makeText(this, getString(R.string.something_wrong), Toast.LENGTH_LONG).show();
                }
            } else {
                Bitmap bitmap = null;
                try {
                    try {
                        if (requestCode == 9) {
                            Bundle bundle = data != null ? data.getExtras() : null;
                            if (bundle != null) {
                                // Positions 0 to 9 are bundled stickers. From 10 up to
                                // downloaded_size, a position indexes downloadedStickers at
                                // position minus 10, e.g. position 12 reads entry 2. Positions at
                                // or beyond downloaded_size add nothing.
                                int position = data.getIntExtra("position", 0);
                                int downloadedStickersSize = data.getIntExtra("downloaded_size", 0);
                                try {
                                    if (position < this.stickerIds.length) {
                                        addStickerView(0, BitmapFactory.decodeResource(getResources(), this.stickerIds[position]));
                                    } else if (position < downloadedStickersSize) {
                                        try {
                                            ArrayList<String> downloadedStickerPaths = data.getStringArrayListExtra("downloadedStickers");
                                            if (downloadedStickerPaths != null) {
                                                bitmap = BitmapFactory.decodeFile(downloadedStickerPaths.get(position - this.stickerIds.length));
                                            }
                                            addStickerView(0, bitmap);
                                        } catch (Exception e2) {
                                            e2.printStackTrace();
                                        }
                                    }
                                } catch (Exception e3) {
                                    e3.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e4) {
                        e4.printStackTrace();
                    }
                } catch (Exception e5) {
                    Toast.makeText(this, getString(R.string.something_wrong), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Scaling x by -1 mirrors the image left to right. createBitmap returns a new bitmap of the
     * same size with filtering on.
     */
    public Bitmap flipBitmapHorizontal(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.preScale(-1.0f, 1.0f);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Two-column list of every entry in fontFiles, each row drawn in its own font, with fontIndex
     * deciding the marked row.
     */
    private class FontAdapter extends RecyclerView.Adapter<FontAdapter.FontViewHolder> {
        private final Context context;

        FontAdapter(Context context) {
            this.context = context;
        }

        class FontViewHolder extends RecyclerView.ViewHolder {
            private final View touchView;
            private final TextView fontNameView;
            private final ImageView selectedImageView;

            FontViewHolder(View view) {
                super(view);
                touchView = view.findViewById(R.id.font_touch);
                fontNameView = view.findViewById(R.id.tv_font);
                selectedImageView = view.findViewById(R.id.font_selected_img_view);
            }
        }

        /**
         * Sets the row's sample from fontFiles[position]. The row is marked when fontIndex equals
         * the holder's adapter position.
         */
        @Override
        public void onBindViewHolder(final FontAdapter.FontViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            try {
                holder.fontNameView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + fontFiles[position]));
                holder.touchView.setOnClickListener((view) -> {
                    onFontSelected(holder, position, view);
                });
                if (fontIndex == holder.getAdapterPosition()) {
                    holder.selectedImageView.setImageResource(R.drawable.ic_radiobutton_selected);
                } else {
                    holder.selectedImageView.setImageResource(R.drawable.ic_radiobutton_un_selected);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * fontPreviousIndex has to be read before fontIndex is overwritten; both indexes are then
         * passed to notifyItemChanged.
         */
        private void onFontSelected(FontViewHolder holder, int position, View v) {
            try {
                fontPreviousIndex = fontIndex;
                fontIndex = holder.getAdapterPosition();
                notifyItemChanged(fontPreviousIndex);
                notifyItemChanged(holder.getAdapterPosition());
                Typeface selectedTypeface = Typeface.createFromAsset(getAssets(), "fonts/" + fontFiles[position]);
                previewName1Text.setTypeface(selectedTypeface);
                new Handler(Looper.getMainLooper()).postDelayed(() -> applyTypefaceToPreview(selectedTypeface), 100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs 100 ms after a font tap, so the preview has been measured in the new font. The
         * style's font index, the sticker's typeface and its padded size then follow the preview.
         */
        private void applyTypefaceToPreview(Typeface typeface) {
            currentTextStyle.setFontIndex(fontIndex);
            currentSticker.setTypeface(typeface);
            currentSticker.setSize(previewName1Text.getMeasuredWidth() + (getResources().getDisplayMetrics().widthPixels / 20), previewName1Text.getMeasuredHeight());
            currentSticker.applyChanges();
            canvasView.invalidate();
        }

        @Override
        public FontAdapter.FontViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Inflates with the activity passed in at construction, attached later by the
            // RecyclerView.
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.font_item_layout, viewGroup, false);
            return new FontAdapter.FontViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return fontFiles.length;
        }
    }
}
