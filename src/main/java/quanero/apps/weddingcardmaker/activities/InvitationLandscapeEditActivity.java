/*
 * Runs a landscape invitation-card editor. A 5:3 content area holds a background image, text
 * stickers drawn by one StickerView2, and photo or clip-art images added as EditableStickerView
 * children of textLayout; saving draws that area into a bitmap stored through MediaFileUtils. Text
 * reaches the canvas in two steps: showTextPreview lays the text into a preview TextView, then 100
 * ms later updateTextView reads that view's measured size and either builds a new TextSticker from
 * a CardElement or rewrites the one in mTextSticker. mTextSticker and textStyle hold the sticker
 * last added, selected, tapped or scaled, and the colour, shadow and font controls write through
 * them, while editingText decides whether the date, time and text dialogs create or update a
 * sticker. Images come back through onActivityResult, where request codes 1, 2, 4 and 9 cover
 * gallery pick, crop, hand crop and sticker choice.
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
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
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

import sticker.StickerView2;
import sticker.TextSticker;
import sticker.TransformableItem;

import timepicker.TimePickerFragment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import imaging.BitmapLoader;

import quanero.apps.weddingcardmaker.EditTextNames;
import quanero.apps.weddingcardmaker.GridLayoutManager.GridLayoutManagerWrapper;
import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.Stickers_ActivityLandscape;
import quanero.apps.weddingcardmaker.application.WeddingCardMakerApplication;
import quanero.apps.weddingcardmaker.custom_gallery.GalleryActivity;
import quanero.apps.weddingcardmaker.MediaFileUtils;
import quanero.apps.weddingcardmaker.CardElement;
import quanero.apps.weddingcardmaker.TaskRunner;
import quanero.apps.weddingcardmaker.EditableStickerView;
import quanero.apps.weddingcardmaker.seekBar.ColorPickerSeekBar;
import quanero.apps.weddingcardmaker.seekBar.DiscreteSeekBar;

/**
 * Receives onKeyboardDismissed from the EditTextNames fields, which register this activity through
 * setKeyEvent in both dialog setups, and onTimeSet from TimePickerFragment; the date picker
 * callback arrives separately through dateSetListener.
 */
public class InvitationLandscapeEditActivity extends AppCompatActivity implements EditTextNames.EditTextNameListener, TimePickerFragment.OnTimeSetListener {

    // Day-of-month values whose index selects the ordinal suffix (st, nd, rd)
    private static final String[] ORDINAL_DAYS = {"01", "21", "31", "02", "22", "03", "23"};
    /**
     * Bound to onDateSet in the constructor and handed to each DatePickerDialog this screen opens,
     * so the names dialog's picker and the date-sticker edit both end in updateDateText.
     */
    final DatePickerDialog.OnDateSetListener dateSetListener;
    /**
     * Holds the last picked date. Pickers open on it and onDateSet writes year, month and day into
     * it before updateDateText formats it, so a second pick starts from the day chosen first.
     */
    private final Calendar calendar = Calendar.getInstance();
    /**
     * Built-in clip art. In the sticker result, a position below this array's length (10) indexes
     * it directly, and higher positions index the downloaded list after subtracting that length.
     */
    private final int[] mSticker_Array = {R.drawable.sticker1, R.drawable.sticker2, R.drawable.sticker3, R.drawable.sticker4, R.drawable.sticker5, R.drawable.sticker6, R.drawable.sticker7, R.drawable.sticker8, R.drawable.sticker9, R.drawable.sticker10};
    /**
     * Asset file names under fonts/, indexed by CardElement font index, fontIndex and FontAdapter
     * position; with thirty entries, valid indexes run from 0 to 29, and the fixed indexes passed
     * by callers (23, 22, 19, 9) fall inside that range.
     */
    private final String[] fontFiles = {"RalewayThin.ttf", "actionj.ttf", "barbatrick.ttf", "BRICK.TTF", "BroadcastTitling.ttf", "If.ttf", "chant.ttf", "CHLORINR.TTF", "ChopinScript.ttf", "DancingScript-Bold.otf", "RalewaySemiBold.ttf", "Precious.ttf", "glazkrak.ttf", "giant tigers.ttf", "RalewayExtraBold.ttf", "GreatVibes-Regular.ttf", "deftonestylus.ttf", "RalewayRegular.ttf", "ChopinScript.ttf", "LittleLordFontleroyNF.ttf", "RalewayBold.ttf", "CAROBTN.TTF", "RalewayMedium.ttf", "RalewayHeavy.ttf", "AlluraRegular.ttf", "BLKCHCRY.TTF", "Canterbury.ttf", "QUIGLEYW.TTF", "RalewayExtraLight.ttf", "RalewayLight.ttf"};
    /**
     * Invite stickers collected by onNamesButtonClicked; onNamesDialogDone removes each of them
     * from mStickerView before queuing the new set. It is cleared at the start of every scan, so
     * it holds only what the latest scan found.
     */
    private final List<TransformableItem> keyList = new ArrayList<>();
    private Dialog textDialog, namesDialog, exitDialog;
    private EditTextNames mEditTextName, mEditTextNameScnd, mEditTextAddress, mEditTextTextDialog;
    private TextView preview_text_view_name1, preview_text_view_weds, preview_text_view_name2, preview_text_view_venue, preview_text_view_date;
    private LinearLayout textOptions, text_color_layout, text_font_layout, keyboard, bottomLayout;
    private RelativeLayout text_layout_names_dialog_root, text_layout_text_dialog_root, text_size_layout;
    private CardView text_decorate_card_view;
    private ColorPickerSeekBar textColorSeekBar, shadowColorSeekBar;
    private FontAdapter fontAdapter;
    /**
     * The text sticker the style controls act on, assigned from the sticker listener callbacks.
     * Until the first text sticker exists it is null, so slider or font handlers reached before
     * then throw inside their try blocks and only print the trace.
     */
    private TextSticker mTextSticker;
    /**
     * The CardElement of mTextSticker, taken from mTextSticker.getElement() wherever mTextSticker
     * is set, so style values written here stay with that sticker and are read back by
     * loadStyleIntoControls.
     */
    private CardElement textStyle;
    private DiscreteSeekBar shadowSizeSeekBar;
    /**
     * Weak self reference used as the Context for dialogs, pickers and the font adapter; onDestroy
     * clears and nulls it.
     */
    private WeakReference<InvitationLandscapeEditActivity> selfRef;
    private TextView dateTextView, timeTextView;
    private Button noButton, yesButton;

    private Bitmap croppedBitmap, handCroppedBitmap;
    /**
     * The running crop or hand-crop load. While it is non-null, a further crop result is ignored;
     * onPostExecute, onError and onCancelled set it back to null.
     */
    private TaskRunner.BackgroundTask<Boolean> loadTask;
    private ProgressBar progressBar;

    /**
     * Current slider positions and colours for text and shadow. They seed the controls until
     * loadStyleIntoControls replaces them with the tapped sticker's stored values.
     */
    private int textColorProgress = 709;
    private int shadowColorProgress = 1635;
    private int textColor = 0xff00ffc5;
    private int shadowColor = 0xffffff63;
    /**
     * cameFromMain chooses the route taken by onBackClicked; shouldMoveTaskToFront is set by
     * onNewIntent and read by finish; dateSelected and timeSelected gate onNamesDialogDone and are
     * reset by openNamesDialog.
     */
    private boolean cameFromMain, shouldMoveTaskToFront, dateSelected = false, timeSelected = false;
    private Dialog imageDialog;
    /**
     * Extras of the gallery result; its img_uri entry is the path passed on to both crop screens.
     */
    private Bundle bundle;
    private TextView timePreviewView;
    /**
     * Index into fontFiles for the marked font row and for the preview font used when a sticker is
     * updated; each new sticker sets it to its own font in updateTextView.
     */
    private int fontIndex = 0;
    /**
     * editingText routes text, date and time results to updating mTextSticker instead of adding a
     * sticker; textChanged records, while editing, whether the edit field differs from textStyle's
     * stored text.
     */
    private boolean textChanged, editingText;
    private int savedFontIndex = 0;
    private StickerView2 mStickerView;
    private int invitationType;
    /**
     * The image sticker currently in edit mode. setActiveView and the onChanged callback replace
     * it; the clear methods only switch its edit state off and keep the reference.
     */
    private EditableStickerView activeItemView;
    /**
     * Holds mStickerView plus one EditableStickerView per added image, which is why onSaveClicked
     * subtracts one from its child count.
     */
    private RelativeLayout textLayout;
    /**
     * The 5:3 card area: it carries the background, is resized on the first layout pass, and is
     * what captureView draws when saving.
     */
    private RelativeLayout contentLayout;
    /**
     * Shadow offset in pixels. The shadow slider shows it times ten, so 3.0 is slider position 30.
     */
    private float shadowSize = 3.0f;
    private String saveLabel;
    /**
     * Set on each text or names commit and in onCreate. The next shadow-slider change sees it,
     * applies 3.0 instead of the slider value, and clears it.
     */
    private boolean hasChanges;

    /**
     * Binding the date callback at construction gives the final field its value before onCreate or
     * any picker runs.
     */
    public InvitationLandscapeEditActivity() {
        dateSetListener = this::onDateSet;
    }

    /**
     * Arguments arrive from showTextPreview. kind is the type ("Normal Text", "Invite Date", ...),
     * shadowOffset the shadow size, gravity the placement label handed to alignSticker, and
     * position the slot number.
     */
    private void updateTextView(boolean newSticker, int fontIndex, String text, String kind, int colorProgress, int shadowProgress,
                                int shadowOffset, TextView preview_text_view, int shadowTint, int color, String gravity, float scale, int position) {
        try {
            // newSticker picks between building a fresh CardElement and TextSticker and rewriting
            // the sticker held in mTextSticker.
            if (newSticker) {
                // Records the new sticker's font as current, so the font list marks that row and
                // later update previews use the same face.
                this.fontIndex = fontIndex;

                CardElement cardElement = new CardElement();
                cardElement.setText(text);
                cardElement.setKind(kind);
                cardElement.setTextColorProgress(colorProgress);
                cardElement.setShadowColorProgress(shadowProgress);
                // Text size is fixed at 60, the same size showTextPreview gave the preview, so the
                // measured preview and the sticker match.
                cardElement.setTextSize(60);
                cardElement.setShadowSize(shadowOffset);
                // Width pads the preview's measured width by a twentieth of the screen width: a
                // 500 px measurement on a 2000 px wide screen gives 500 + 100 = 600. Height is the
                // measured height unchanged.
                int viewWidth = preview_text_view.getMeasuredWidth() + getResources().getDisplayMetrics().widthPixels / 20;
                int viewHeight = preview_text_view.getMeasuredHeight();
                cardElement.setWidth(viewWidth);
                cardElement.setHeight(viewHeight);

                cardElement.setShadowColor(shadowTint);
                // Shadow radius and offsets are copied back from the preview, so they carry
                // showTextPreview's 1.5 radius and its shadowOffset on both axes.
                cardElement.setShadowRadius(preview_text_view.getShadowRadius());
                cardElement.setShadowDx(preview_text_view.getShadowDx());
                cardElement.setShadowDy(preview_text_view.getShadowDy());
                cardElement.setFontIndex(this.fontIndex);
                cardElement.setTextColor(color);
                // Opacity is the preview view's alpha; addTextSticker later applies it to the
                // whole mStickerView.
                cardElement.setOpacity(preview_text_view.getAlpha());

                // The sticker is created at the measured size and text size; addTextSticker then
                // fills in text, shadow, colour and font.
                TextSticker sticker = new TextSticker(getApplicationContext(), cardElement.getWidth(), cardElement.getHeight(), cardElement.getTextSize());
                addTextSticker(sticker, cardElement, gravity, scale, position);
                mStickerView.setLocked(false);
            } else {
                // Update branch: only the text, the padded size and the shadow geometry change.
                // The colour, tint, progress and font arguments are not read here, so the sticker
                // keeps its current colours and typeface.
                mStickerView.selectSticker(mTextSticker);

                textStyle.setText(text);
                int viewWidth = preview_text_view.getMeasuredWidth() + getResources().getDisplayMetrics().widthPixels / 20;
                int viewHeight = preview_text_view.getMeasuredHeight();

                textStyle.setWidth(viewWidth);
                textStyle.setHeight(viewHeight);

                textStyle.setShadowRadius(preview_text_view.getShadowRadius());
                textStyle.setShadowDx(preview_text_view.getShadowDx());
                textStyle.setShadowDy(preview_text_view.getShadowDy());

                // The sticker gets the same padded width and measured height as textStyle, so the
                // element and the sticker stay the same size; applyChanges runs before the redraw.
                mTextSticker.setText(text);
                mTextSticker.setSize(preview_text_view.getMeasuredWidth() + getResources().getDisplayMetrics().widthPixels / 20, preview_text_view.getMeasuredHeight());
                mTextSticker.applyChanges();

                mStickerView.invalidate();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the selected sticker's style into this screen's fields and sliders so the panels show
     * that sticker's values. scheduleStyleLoad runs it 100 ms after a tap.
     */
    private void loadStyleIntoControls() {
        textColor = textStyle.getTextColor();
        textColorProgress = textStyle.getTextColorProgress();
        fontIndex = textStyle.getFontIndex();

        shadowColorProgress = textStyle.getShadowColorProgress();
        shadowSize = textStyle.getShadowSize();
        shadowColor = textStyle.getShadowColor();

        // When the font list has been built, its adapter is told to redraw so the radio mark moves
        // to the sticker's font.
        if (fontAdapter != null) {
            fontIndex = textStyle.getFontIndex();
            fontAdapter.notifyItemChanged(fontIndex);
            fontAdapter.notifyDataSetChanged();
        }


        textColorSeekBar.setProgress(textColorProgress);
        shadowColorSeekBar.setProgress(shadowColorProgress);
        // The shadow slider works in tenths, so a stored shadow size of 2.5 becomes position 25.
        shadowSizeSeekBar.setProgress((int) (shadowSize * 10f));
    }

    /**
     * Switches off the edit handles of the active image sticker when one exists, keeping the
     * reference.
     */
    private void clearActiveInEdit() {
        try {
            if (activeItemView != null) {
                activeItemView.setInEdit(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops focus from the first of the four edit fields that has focus or a visible cursor. The
     * checks run in order and stop at the first match, so only one clear method runs.
     */
    private void clearActiveFocus() {
        try {
            if (mEditTextName.hasFocus() || mEditTextName.isCursorVisible()) {
                clearName1Focus();
            } else if (mEditTextNameScnd.hasFocus() || mEditTextNameScnd.isCursorVisible()) {
                clearName2Focus();
            } else if (mEditTextTextDialog.hasFocus() || mEditTextTextDialog.isCursorVisible()) {
                clearTextDialogFocus();
            } else if (mEditTextAddress.hasFocus() || mEditTextAddress.isCursorVisible()) {
                clearVenueFocus();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finishes a new text sticker from its element: text, shadow, colour and font are applied, the
     * style panels are hidden, the operation listener is installed, and alignSticker places it
     * using scale, invitationType, gravity and position.
     */
    private void addTextSticker(TextSticker sticker, CardElement element, String gravity, float scale, int position) {
        try {
            sticker.setElement(element);
            sticker.setText(element.getText());
            sticker.setShadowLayer(element.getShadowRadius(), element.getShadowDx(), element.getShadowDy(), element.getShadowColor());
            sticker.setTextColor(element.getTextColor());
            // The typeface comes from the element's font index, an index into fontFiles.
            sticker.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + this.fontFiles[element.getFontIndex()]));
            mStickerView.setConstrained(true);
            // Alpha is applied to mStickerView as a whole, not to this one sticker.
            mStickerView.setAlpha(element.getOpacity());
            sticker.applyChanges();

            // The decorate card and colour panel close after an addition; tapping a sticker
            // reopens them.
            text_decorate_card_view.setVisibility(View.GONE);
            text_color_layout.setVisibility(View.GONE);

            // The callbacks that receive a sticker cast it to TextSticker; images are kept out of
            // mStickerView as EditableStickerView children of textLayout.
            mStickerView.setOnStickerOperationListener(new StickerView2.StickerOperationListener() {
                @Override
                public void onStickerAdded(TransformableItem sticker) {
                    // The new sticker is the selected one in mStickerView, so the panels act on
                    // it from now on.
                    try {
                        mTextSticker = (TextSticker) sticker;
                        textStyle = mTextSticker.getElement();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Selecting a text sticker ends any image edit and points mTextSticker and
                // textStyle at it.
                @Override
                public void onStickerSelected(TransformableItem sticker) {
                    try {
                        if (activeItemView != null) {
                            activeItemView.setInEdit(false);
                        }
                        mTextSticker = (TextSticker) sticker;
                        textStyle = mTextSticker.getElement();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // A tap opens the options bar, copies the sticker's text into the first preview
                // view, which later font changes measure, and loads the sticker's style into the
                // controls after 100 ms.
                @Override
                public void onStickerTapped(TransformableItem sticker) {
                    try {
                        if (activeItemView != null) {
                            activeItemView.setInEdit(false);
                        }
                        ensureTextOptionsVisible();
                        mTextSticker = (TextSticker) sticker;
                        textStyle = mTextSticker.getElement();
                        preview_text_view_name1.setText(textStyle.getText());
                        scheduleStyleLoad();

                        text_decorate_card_view.setVisibility(View.VISIBLE);
                        text_color_layout.setVisibility(View.VISIBLE);
                        // When the size or font panel is already open, the colour layout is hidden
                        // again so only that panel shows inside the decorate card.
                        if (text_size_layout.getVisibility() == View.VISIBLE) {
                            text_color_layout.setVisibility(View.INVISIBLE);
                        }
                        if (text_font_layout.getVisibility() == View.VISIBLE) {
                            text_color_layout.setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStickerFlipped(TransformableItem sticker) {

                }

                // The element's kind picks the editor: plain and invite text go through the
                // keyboard button to onTextEditClicked, while date and time open a picker with
                // editingText set so the result rewrites this sticker.
                @Override
                public void onStickerEditRequested() {
                    try {
                        if (textStyle.getKind().equalsIgnoreCase("Normal Text") || textStyle.getKind().equalsIgnoreCase("Invite Text")) {
                            keyboard.performClick();
                        } else if (textStyle.getKind().equalsIgnoreCase("Invite Date")) {
                            editingText = true;
                            new DatePickerDialog(selfRef.get(), InvitationLandscapeEditActivity.this.dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
                        } else if (textStyle.getKind().equalsIgnoreCase("Invite Time")) {
                            editingText = true;
                            TimePickerFragment.newInstance().show(getSupportFragmentManager(), "time");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Same routing as onStickerEditRequested, reached by a double tap.
                @Override
                public void onStickerDoubleTapped(TransformableItem sticker) {
                    try {
                        if (textStyle.getKind().equalsIgnoreCase("Normal Text") || textStyle.getKind().equalsIgnoreCase("Invite Text")) {
                            keyboard.performClick();
                        } else if (textStyle.getKind().equalsIgnoreCase("Invite Date")) {
                            editingText = true;
                            new DatePickerDialog(selfRef.get(), InvitationLandscapeEditActivity.this.dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
                        } else if (textStyle.getKind().equalsIgnoreCase("Invite Time")) {
                            editingText = true;
                            TimePickerFragment.newInstance().show(getSupportFragmentManager(), "time");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Removing a sticker collapses the options bar if it is showing.
                @Override
                public void onStickerRemoved(TransformableItem sticker) {
                    try {
                        hideBottomOptions();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Scaling also makes the scaled sticker the one the controls act on.
                @Override
                public void onStickerScaled(TransformableItem sticker) {
                    try {
                        if (activeItemView != null) {
                            activeItemView.setInEdit(false);
                        }
                        mTextSticker = (TextSticker) sticker;
                        textStyle = mTextSticker.getElement();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStickerReleased(TransformableItem sticker) {

                }
            });
            // Placement is left to alignSticker. Only the new-sticker branch of updateTextView
            // reaches addTextSticker, so the "No Need" gravity and position 0 passed by update
            // calls never arrive here.
            mStickerView.alignSticker(scale, sticker, invitationType, gravity, position);

            mStickerView.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlocks mStickerView and clears its selection, leaving no text sticker chosen; used when the
     * canvas is tapped, before saving and when back collapses the options bar.
     */
    private void lockStickers() {
        try {
            if (mStickerView != null) {
                mStickerView.setLocked(false);
                mStickerView.clearSelection();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh confirmation dialog on each call and stores its yes and no buttons in fields.
     * onBackPressed attaches their listeners right after this returns, so this must run first.
     */
    private void showExitDialog() {
        exitDialog = new Dialog(selfRef.get());
        exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater layoutInflater = (LayoutInflater) selfRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Objects.requireNonNull(layoutInflater);
        View view = layoutInflater.inflate(R.layout.delete_conformation_dialog, null);
        exitDialog.setContentView(view);
        exitDialog.setCancelable(true);
        Objects.requireNonNull(exitDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        exitDialog.getWindow().setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(exitDialog.getWindow().getAttributes());
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The dialog is seven eighths of the screen wide: 1600 px gives 1600 - 200 = 1400.
        lp.width = (int) (metrics.widthPixels - metrics.widthPixels / 8);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        exitDialog.getWindow().setAttributes(lp);

        yesButton = view.findViewById(R.id.yes);
        TextView txtHeader = view.findViewById(R.id.text_content);
        TextView textView = view.findViewById(R.id.exit);

        txtHeader.setText(getString(R.string.exit_page));
        textView.setText(getString(R.string.exit_alert));
        noButton = view.findViewById(R.id.no);
        AppCompatImageView close = view.findViewById(R.id.cancel_conformationDialog);
        // The close icon only dismisses; the yes and no buttons are wired by the caller.
        close.setOnClickListener(this::dismissExitDialog);

        exitDialog.show();

    }

    /**
     * The picked image returns as request code 1 in onActivityResult.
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
     * shadowOffset is both the shadow offset and the shadow size. The preview is
     * drawn at 60 with a fixed 1.5 shadow radius and dx = dy = shadowOffset, e.g. 3 px for
     * callers passing 3.
     */
    private void showTextPreview(boolean newSticker, TextView previewTextView, String text, String kind, String gravity, float scale, int position, int color, int colorProgress, int shadowTint, int shadowProgress, int shadowOffset, int styleFontIndex) {
        try {
            // The preview gets the final text, size, shadow and font before layout, so the delayed
            // updateTextView measures exactly what the sticker will show.
            previewTextView.setText(text);
            previewTextView.setTextSize(60.0f);
            previewTextView.setShadowLayer(1.5f, shadowOffset, shadowOffset, shadowTint);
            // A new sticker is measured in its own font; an update keeps the current one.
            previewTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + this.fontFiles[newSticker ? styleFontIndex : this.fontIndex]));
            // Wait for the preview to be measured before creating or updating the sticker
            new Handler(Looper.getMainLooper()).postDelayed(() -> updateTextView(newSticker, styleFontIndex, text, kind, colorProgress, shadowProgress, shadowOffset, previewTextView, shadowTint, color, gravity, scale, position), 100L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps one image in edit mode: the previous one is switched off before the new one is stored
     * and marked.
     */
    private void setActiveView(EditableStickerView mCurrentView) {
        try {
            clearActiveInEdit();
            activeItemView = mCurrentView;
            mCurrentView.setInEdit(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * toggleSoftInput flips the keyboard's state, so calling this while the keyboard is up hides
     * it; the clear-focus methods call it after dropping focus.
     */
    private void showKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats calendar as the weekday, the two-digit day with an English ordinal suffix, then the
     * month name and year, all in US English.
     */
    private void updateDateText() {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE", Locale.US);

            SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("dd", Locale.US);

            // The day is compared as the zero-padded "dd" string, so day 1 is matched as "01".
            String suf = "", thisDate = simpleDateFormat2.format(calendar.getTime());

            // The index in ORDINAL_DAYS picks the suffix: "22" is index 4, giving "nd"; "11", "12"
            // and "13" are absent, land in default and get "th".
            switch (Arrays.asList(ORDINAL_DAYS).indexOf(thisDate)) {
                case 0:
                case 1:
                case 2:
                    suf = "st";
                    break;
                case 3:
                case 4:
                    suf = "nd";
                    break;
                case 5:
                case 6:
                    suf = "rd";
                    break;
                default:
                    suf = "th";
                    break;
            }

            SimpleDateFormat simpleDateFormat3 = new SimpleDateFormat("MMMM yyyy", Locale.US);

            String weekday = simpleDateFormat.format(calendar.getTime());
            // Because "dd" pads, the day keeps its leading zero, so day 3 reads "03rd".
            String dayString = simpleDateFormat2.format(calendar.getTime()) + suf + " " + simpleDateFormat3.format(calendar.getTime());
            String formatted = weekday + " " + dayString;
            // When a date sticker is being edited, the text rewrites that sticker through
            // showTextPreview; otherwise it fills the names dialog's date label, turns it white
            // and satisfies the date check in onNamesDialogDone.
            if (editingText) {
                showTextPreview(false, preview_text_view_name1, formatted, "Invite Date", "No Need", 10f, 0, textColor, textColorProgress, shadowColor, shadowColorProgress, (int) shadowSize, fontIndex);
            } else {
                dateTextView.setText(formatted);

                dateTextView.setTextColor(getResources().getColor(R.color.white_color));
                dateSelected = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the text field's focus and closes both text dialogs. keepOpen true leaves the options
     * bar, decorate card and colour panel showing for the sticker just made; false collapses them.
     */
    private void finishTextEdit(boolean keepOpen) {
        try {
            if (mEditTextTextDialog.hasFocus() || mEditTextTextDialog.isCursorVisible()) {
                clearTextDialogFocus();
            }
            if (textDialog != null && textDialog.isShowing()) {
                textDialog.dismiss();
            }
            if (namesDialog != null && namesDialog.isShowing()) {
                namesDialog.dismiss();
            }
            if (keepOpen) {
                textOptions.setVisibility(View.VISIBLE);
                text_decorate_card_view.setVisibility(View.VISIBLE);
                text_color_layout.setVisibility(View.VISIBLE);
            } else {
                hideBottomOptions();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows textOptions only when it exists and is not already visible.
     */
    private void ensureTextOptionsVisible() {
        try {
            if (textOptions != null && textOptions.getVisibility() != View.VISIBLE) {
                showTextOptions();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the decorate card, the three style panels and the options bar; callers show
     * bottomLayout again themselves.
     */
    private void hideAllPanels() {
        try {
            text_decorate_card_view.setVisibility(View.GONE);
            text_color_layout.setVisibility(View.GONE);
            text_size_layout.setVisibility(View.GONE);
            text_font_layout.setVisibility(View.GONE);
            textOptions.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends image editing now and loads the style after 100 ms on the main looper; by then the tap
     * callback has already assigned textStyle.
     */
    private void scheduleStyleLoad() {
        try {
            if (activeItemView != null) {
                activeItemView.setInEdit(false);
            }

            // Posted to the main looper so loadStyleIntoControls touches the sliders on the UI
            // thread.
            new Handler(Looper.getMainLooper()).postDelayed(this::loadStyleIntoControls, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the dialog root focusable so focus can leave the field, hides the cursor, then toggles
     * the keyboard through showKeyboard.
     */
    private void clearTextDialogFocus() {
        try {
            text_layout_text_dialog_root.setFocusable(true);
            text_layout_text_dialog_root.setFocusableInTouchMode(true);
            mEditTextTextDialog.clearFocus();
            mEditTextTextDialog.setCursorVisible(false);
            showKeyboard();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows only the colour panel in the decorate card and moves both colour sliders to the
     * selected sticker's stored positions.
     */
    private void showColorPanel() {
        try {
            text_decorate_card_view.setVisibility(View.VISIBLE);
            text_color_layout.setVisibility(View.VISIBLE);
            text_size_layout.setVisibility(View.GONE);
            text_font_layout.setVisibility(View.GONE);
            textColorSeekBar.setProgress(textStyle.getTextColorProgress());
            shadowColorSeekBar.setProgress(textStyle.getShadowColorProgress());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears focus and cursor from the first name field, then from the other two names fields, and
     * toggles the keyboard; the root is made focusable first so focus can move there.
     */
    private void clearName1Focus() {
        try {
            text_layout_names_dialog_root.setFocusable(true);
            text_layout_names_dialog_root.setFocusableInTouchMode(true);
            mEditTextName.clearFocus();
            mEditTextName.setCursorVisible(false);
            if (mEditTextNameScnd != null) {
                mEditTextNameScnd.clearFocus();
                mEditTextNameScnd.setCursorVisible(false);
            }
            if (mEditTextAddress != null) {
                mEditTextAddress.clearFocus();
                mEditTextAddress.setCursorVisible(false);
            }
            showKeyboard();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new FontAdapter on a four-column vertical grid each time the font panel opens, then
     * shows only the font panel inside the decorate card.
     */
    private void showFontList() {
        try {
            RecyclerView fontRecyclerView = findViewById(R.id.font_recycler_view);
            GridLayoutManagerWrapper layoutManager = new GridLayoutManagerWrapper(getApplicationContext(), 4, RecyclerView.VERTICAL, false);
            fontRecyclerView.setLayoutManager(layoutManager);
            fontAdapter = new FontAdapter(selfRef.get());
            fontRecyclerView.setAdapter(fontAdapter);

            text_decorate_card_view.setVisibility(View.VISIBLE);
            text_color_layout.setVisibility(View.GONE);
            text_size_layout.setVisibility(View.GONE);
            text_font_layout.setVisibility(View.VISIBLE);

            // fontAdapter has just been assigned, so this syncs fontIndex with the selected
            // sticker's font; the adapter reads fontIndex when it binds rows to place the radio
            // mark.
            if (fontAdapter != null) {
                fontIndex = textStyle.getFontIndex();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as clearName1Focus, starting from the second name field.
     */
    private void clearName2Focus() {
        try {
            text_layout_names_dialog_root.setFocusable(true);
            text_layout_names_dialog_root.setFocusableInTouchMode(true);
            mEditTextNameScnd.clearFocus();
            mEditTextNameScnd.setCursorVisible(false);
            if (mEditTextName != null) {
                mEditTextName.clearFocus();
                mEditTextName.setCursorVisible(false);
            }
            if (mEditTextAddress != null) {
                mEditTextAddress.clearFocus();
                mEditTextAddress.setCursorVisible(false);
            }
            showKeyboard();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * SHOW_FORCED toggle, used right after a dialog opens so the keyboard comes up for the focused
     * field.
     */
    private void showKeyboardForced() {
        try {
            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps, starting from the venue field; also reached through the venue field's done key.
     */
    private void clearVenueFocus() {
        try {
            text_layout_names_dialog_root.setFocusable(true);
            text_layout_names_dialog_root.setFocusableInTouchMode(true);
            mEditTextAddress.clearFocus();
            mEditTextAddress.setCursorVisible(false);
            if (mEditTextName != null) {
                mEditTextName.clearFocus();
                mEditTextName.setCursorVisible(false);
            }
            if (mEditTextNameScnd != null) {
                mEditTextNameScnd.clearFocus();
                mEditTextNameScnd.setCursorVisible(false);
            }
            showKeyboard();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows only the shadow size panel and sets its slider to ten times the sticker's shadow size.
     */
    private void showSizePanel() {
        try {
            text_decorate_card_view.setVisibility(View.VISIBLE);
            text_color_layout.setVisibility(View.GONE);
            text_size_layout.setVisibility(View.VISIBLE);
            text_font_layout.setVisibility(View.GONE);
            shadowSizeSeekBar.setProgress((int) (textStyle.getShadowSize() * 10f));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the names flow: editing off, date and time unchosen, text stickers deselected, then
     * shows the names dialog with emptied fields and the prompt labels.
     */
    private void openNamesDialog() {
        try {
            editingText = false;
            textChanged = false;
            dateSelected = false;
            timeSelected = false;
            if (mStickerView != null) {
                mStickerView.setLocked(false);
                mStickerView.clearSelection();
            }

            // Nothing happens when the dialog is already showing, so a second press does not wipe
            // what the user has typed.
            if (namesDialog != null && !namesDialog.isShowing()) {

                namesDialog.show();
                mEditTextName.requestFocus();
                mEditTextName.setCursorVisible(true);
                // The root is made non-focusable while typing so the first name field keeps focus;
                // the clear methods make it focusable again.
                text_layout_names_dialog_root.setFocusable(false);
                text_layout_names_dialog_root.setFocusableInTouchMode(false);
                Objects.requireNonNull(mEditTextName.getText()).clear();
                Objects.requireNonNull(mEditTextNameScnd.getText()).clear();
                Objects.requireNonNull(mEditTextAddress.getText()).clear();
                // Labels go back to their prompt strings; dateSelected and timeSelected were reset
                // above, so a new date and time must be picked before Done succeeds.
                dateTextView.setText(getString(R.string.select_date));
                timeTextView.setText(getString(R.string.select_time));
                showKeyboardForced();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideBottomOptions() {
        try {
            if (textOptions != null && textOptions.getVisibility() == View.VISIBLE) {
                hideAllPanels();
                bottomLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showTextOptions() {
        try {
            textOptions.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the full-screen single-field text dialog once; the same dialog serves new text from
     * onTextButtonClicked and edits from onTextEditClicked.
     */
    private void setupTextDialog() {
        try {
            // The app theme makes the dialog take the whole window, with a semi-transparent
            // background set below.
            textDialog = new Dialog(selfRef.get(), R.style.AppTheme);
            textDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Objects.requireNonNull(layoutInflater);
            View view = layoutInflater.inflate(R.layout.text_dialog, null);
            textDialog.setContentView(view);
            if (textDialog.getWindow() != null) {
                textDialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
                textDialog.getWindow().getAttributes().height = ViewGroup.LayoutParams.MATCH_PARENT;
                textDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
            }
            textDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.semi_transparent_color)));

            ImageView close_text_dialog = view.findViewById(R.id.close_text_dialog);
            ImageView done_text_dialog = view.findViewById(R.id.done_text_dialog);

            text_layout_text_dialog_root = view.findViewById(R.id.text_dialog_root_layout);
            mEditTextTextDialog = view.findViewById(R.id.edit_text_text_dialog);
            mEditTextTextDialog.setKeyEvent(this);
            // The keyboard's done action presses the done icon, so it goes through
            // onTextDialogDone and its blank-text check.
            mEditTextTextDialog.setOnEditorActionListener((v, actionId, event) -> onTextEditorAction(done_text_dialog, v, actionId, event));
            mEditTextTextDialog.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence stext, int start, int before, int count) {
                    try {
                        if (editingText) {
                            // While editing, textChanged tracks whether the field differs from the
                            // sticker's stored text; onTextDialogDone skips the rewrite when it is
                            // false.
                            textChanged = !textStyle.getText().equals(Objects.requireNonNull(mEditTextTextDialog.getText()).toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            close_text_dialog.setOnClickListener(this::onTextDialogClose);
            done_text_dialog.setOnClickListener(this::onTextDialogDone);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the names dialog once: two name fields and a venue field, plus date and time buttons
     * whose picker results fill the two label views.
     */
    private void setupNamesDialog() {
        try {
            namesDialog = new Dialog(selfRef.get(), R.style.AppTheme);
            namesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.text_names_dialog, null);
            namesDialog.setContentView(view);
            if (namesDialog.getWindow() != null) {
                namesDialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
                namesDialog.getWindow().getAttributes().height = ViewGroup.LayoutParams.MATCH_PARENT;
                namesDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
                namesDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.semi_transparent_color)));
            }

            text_layout_names_dialog_root = view.findViewById(R.id.text_names_dialog_root_layout);
            ImageView close_text_names_dialog = view.findViewById(R.id.close_text_names_dialog);
            ImageView done_text_names_dialog = view.findViewById(R.id.done_text_names_dialog);

            CardView select_date_button = view.findViewById(R.id.select_date_card_view);
            CardView select_time_button = view.findViewById(R.id.select_time_card_view);

            dateTextView = view.findViewById(R.id.select_date_text_view);
            timeTextView = view.findViewById(R.id.select_time_text_view);
            // Marquee scrolling of a long date or time label needs a single line and
            // setSelected(true).
            dateTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            dateTextView.setSelected(true);
            dateTextView.setSingleLine(true);
            timeTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            timeTextView.setSelected(true);
            timeTextView.setSingleLine(true);

            mEditTextName = view.findViewById(R.id.edit_text_name1);
            mEditTextNameScnd = view.findViewById(R.id.edit_text_name2);
            mEditTextAddress = view.findViewById(R.id.edit_text_venue);
            // Each field reports keyboard dismissal back to onKeyboardDismissed.
            mEditTextName.setKeyEvent(this);
            mEditTextNameScnd.setKeyEvent(this);
            mEditTextAddress.setKeyEvent(this);

            // The focus listeners only show the cursor when a field gains focus; losing focus is
            // handled by the clear methods.
            mEditTextName.setOnFocusChangeListener((v, hasFocus) -> onName1FocusChanged(v, hasFocus));
            mEditTextName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            mEditTextNameScnd.setOnFocusChangeListener((v, hasFocus) -> onName2FocusChanged(v, hasFocus));
            mEditTextNameScnd.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            mEditTextAddress.setOnFocusChangeListener((v, hasFocus) -> onVenueFocusChanged(v, hasFocus));
            mEditTextAddress.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // Done on the venue field clears focus instead of submitting; submission needs the
            // done icon.
            mEditTextAddress.setOnEditorActionListener((v, actionId, event) -> onVenueEditorAction(v, actionId, event));

            close_text_names_dialog.setOnClickListener(this::onNamesDialogClose);
            done_text_names_dialog.setOnClickListener(this::onNamesDialogDone);

            select_date_button.setOnClickListener(this::onSelectDateClicked);
            select_time_button.setOnClickListener(this::onSelectTimeClicked);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismiss handler for the exit dialog's close icon; the dialog is checked for showing first.
     */
    private void dismissExitDialog(View view) {
        try {
            if (exitDialog.isShowing()) {
                exitDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns true for every action, so the field consumes them all; only IME_ACTION_DONE presses
     * the done icon.
     */
    private static boolean onTextEditorAction(ImageView done_text_dialog, TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            done_text_dialog.performClick();
        }
        return true;
    }

    /**
     * Closing drops the field's focus and dismisses the dialog without touching any sticker; the
     * typed text stays until the next open clears or replaces it.
     */
    private void onTextDialogClose(View view) {
        try {
            if (mEditTextTextDialog.hasFocus() || mEditTextTextDialog.isCursorVisible()) {
                clearTextDialogFocus();
            }
            if (textDialog != null && textDialog.isShowing()) {
                textDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blank or whitespace-only text shows a toast and leaves the dialog open.
     */
    private void onTextDialogDone(View view) {
        try {
            if (Objects.requireNonNull(mEditTextTextDialog.getText()).toString().trim().length() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.please_enter_text), Toast.LENGTH_SHORT).show();
            } else {
                hasChanges = true;
                // While editing, changed text rewrites the current sticker and unchanged text only
                // closes the dialog; the colour and font arguments are not read in that update
                // path.
                if (editingText) {
                    if (textChanged) {
                        showTextPreview(false, preview_text_view_name1, mEditTextTextDialog.getText().toString(), textStyle.getKind(), "No Need", 10f, 0,
                                0xff00ffc5, 709, 0xff00ff06, 518, 3, 23);
                        finishTextEdit(true);
                    } else {
                        finishTextEdit(true);
                    }
                } else {
                    // New text becomes a "Normal Text" sticker placed with "Center" gravity at
                    // position 0, using font index 23.
                    showTextPreview(true, preview_text_view_name1, mEditTextTextDialog.getText().toString(), "Normal Text", "Center", 10f, 0,
                            0xff00ffc5, 709, 0xff00ff06, 518, 3, 23);
                    finishTextEdit(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the cursor when the first name field gains focus; the other two listeners do the same
     * for their fields.
     */
    private void onName1FocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            try {
                if (mEditTextName != null) {
                    mEditTextName.setCursorVisible(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void onName2FocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            try {
                if (mEditTextNameScnd != null) {
                    mEditTextNameScnd.setCursorVisible(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void onVenueFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            try {
                if (mEditTextAddress != null) {
                    mEditTextAddress.setCursorVisible(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true for every action, consuming them all on the venue field.
     */
    private boolean onVenueEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            clearVenueFocus();
        }
        return true;
    }

    /**
     * Clears focus from the first focused names field, then dismisses; the typed values stay until
     * openNamesDialog clears them.
     */
    private void onNamesDialogClose(View view) {
        try {
            if (mEditTextName.hasFocus() || mEditTextName.isCursorVisible()) {
                clearName1Focus();
            } else if (mEditTextNameScnd.hasFocus() || mEditTextNameScnd.isCursorVisible()) {
                clearName2Focus();
            } else if (mEditTextAddress.hasFocus() || mEditTextAddress.isCursorVisible()) {
                clearVenueFocus();
            }

            if (namesDialog != null && namesDialog.isShowing()) {
                namesDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks first name, second name, venue, date and time in that order and shows the toast for
     * the first missing item only.
     */
    private void onNamesDialogDone(View view) {
        try {
            if (Objects.requireNonNull(mEditTextName.getText()).toString().trim().length() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.first_name), Toast.LENGTH_SHORT).show();
            } else if (Objects.requireNonNull(mEditTextNameScnd.getText()).toString().trim().length() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.second_name), Toast.LENGTH_SHORT).show();
            } else if (Objects.requireNonNull(mEditTextAddress.getText()).toString().trim().length() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.venue_detail), Toast.LENGTH_SHORT).show();
            } else if (!dateSelected) {
                Toast.makeText(getApplicationContext(), getString(R.string.select_date_wedding), Toast.LENGTH_SHORT).show();
            } else if (!timeSelected) {
                Toast.makeText(getApplicationContext(), getString(R.string.selecttime), Toast.LENGTH_SHORT).show();
            } else {
                // keyList holds the invite stickers gathered by onNamesButtonClicked, and each is
                // passed to removeSticker with false before the new set is added.
                if (keyList.size() > 0) {
                    for (TransformableItem item : keyList) {
                        mStickerView.removeSticker(item, false);
                    }
                }
                // hasChanges makes the next shadow-slider change use 3.0.
                hasChanges = true;
                // Six stickers are queued at positions 1 to 6: first name, "weds" and second name
                // at the top, venue at the centre, then date and time at the top. Each uses its
                // own preview view, so the six delayed measurements do not read one another's
                // text.
                showTextPreview(true, preview_text_view_name1, mEditTextName.getText().toString(), getString(R.string.invite_text), getString(R.string.top), 10f, 1,
                        0xff00ffc5, 709, 0xff00ff06, 518, 3, 23);
                showTextPreview(true, preview_text_view_weds, "weds", getString(R.string.invite_text), getString(R.string.top), 10f, 2,
                        0xffffffe1, 1761, 0xff0030d0, 304, 3, 22);
                showTextPreview(true, preview_text_view_name2, mEditTextNameScnd.getText().toString(), getString(R.string.invite_text), getString(R.string.top), 10f, 3,
                        0xff00ffc5, 709, 0xff00ff06, 518, 3, 23);
                showTextPreview(true, preview_text_view_venue, mEditTextAddress.getText().toString(), getString(R.string.invite_text), getString(R.string.center), 10f, 4,
                        0xff00fe02, 510, 0xff00e020, 480, 3, 22);
                // Date and time stickers take their text from the dialog labels, so they carry
                // exactly what updateDateText and onTimeSet wrote there.
                showTextPreview(true, preview_text_view_date, dateTextView.getText().toString(), getString(R.string.invite_date), getString(R.string.top), 10f, 5, 0xffffffd5, 1744, 0xff0030d0, 304, 3, 9);
                showTextPreview(true, timePreviewView, timeTextView.getText().toString(), getString(R.string.invite_time), getString(R.string.top), 10f, 6, 0xffffff84, 1668, 0xffffff71, 1649, 3, 19);
                // Runs before the six delayed updates, so the dialog closes first and the stickers
                // appear about 100 ms later.
                finishTextEdit(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Focus is cleared and the keyboard toggled before the picker opens; the result goes through
     * onDateSet, with editingText false as openNamesDialog left it.
     */
    private void onSelectDateClicked(View view) {
        try {
            clearActiveFocus();
            new DatePickerDialog(selfRef.get(), dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same for the time picker; its result arrives in onTimeSet.
     */
    private void onSelectTimeClicked(View view) {
        try {
            androidx.fragment.app.DialogFragment newFragment = TimePickerFragment.newInstance();
            clearActiveFocus();
            newFragment.show(getSupportFragmentManager(), "time");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The picker's month is zero-based, the same as Calendar.MONTH, so it is stored unchanged.
     */
    private void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        try {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateDateText();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown through a call posted 100 ms after the gallery result.
     */
    private void showImageDialog() {
        try {
            imageDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the choice dialog and opens the crop screen on the picked image; the result returns
     * as request code 2. With no gallery bundle, nothing opens.
     */
    private void openCropLandscape(View view) {
        try {
            if (imageDialog != null && imageDialog.isShowing()) {
                imageDialog.dismiss();
            }
            Intent intent = new Intent(getApplicationContext(), CropImageActivityLandScape.class);
            if (bundle != null) {
                String imgUri = bundle.getString("img_uri");
                intent.putExtra("crop_imagePath", imgUri);
                startActivityForResult(intent, 2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same for hand crop, whose result returns as request code 4.
     */
    private void openHandCrop(View view) {
        try {
            if (imageDialog != null && imageDialog.isShowing()) {
                imageDialog.dismiss();
            }
            Intent intent = new Intent(getApplicationContext(), HandCropImageActivityLandScape.class);
            if (bundle != null) {
                String imgUri = bundle.getString("img_uri");
                intent.putExtra("hand_crop_imagePath", imgUri);
                startActivityForResult(intent, 4);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs 100 ms after leaving and closes the exit dialog if it is still showing.
     */
    private void dismissExit() {
        try {
            if (exitDialog.isShowing()) {
                exitDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Not from main: reopens ShapeImagesActivityDownloadMain with main true and the invitation
     * type, reordered to front. From main: normal back. Both end this screen with the right-slide
     * animation.
     */
    private void onBackClicked(View view) {
        try {
            if (!cameFromMain) {
                Intent intent = new Intent(getApplicationContext(), ShapeImagesActivityDownloadMain.class);
                intent.putExtra("main", true);
                intent.putExtra("key", invitationType);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.slide_right_out_pending, R.anim.slide_right_in_pending);
            } else {
                super.onBackPressed();
                overridePendingTransition(R.anim.slide_right_out_pending, R.anim.slide_right_in_pending);
                finish();
            }
            // new Handler() uses the calling thread's looper, the main one for a click.
            new Handler().postDelayed(this::dismissExit, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The no button only closes the dialog and keeps the editor open.
     */
    private void onExitCancel(View view) {
        try {
            if (exitDialog.isShowing()) {
                exitDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tapping the bare canvas ends image editing, deselects text and collapses the options bar.
     */
    private void onCanvasClicked(View view) {
        try {
            clearActiveInEdit();
            lockStickers();
            hideBottomOptions();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends image editing, then opens the gallery; the picked image returns as request code 1.
     */
    private void onAddImageClicked(View view) {
        try {
            clearActiveInEdit();

            try {
                openGallery();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Edits the selected text sticker: sets editingText, fills the field with the sticker's text
     * and puts the cursor at its end so typing appends.
     */
    private void onTextEditClicked(View view) {
        try {
            editingText = true;
            textDialog.show();
            mEditTextTextDialog.setText(mTextSticker.getText());
            mEditTextTextDialog.requestFocus();
            mEditTextTextDialog.setCursorVisible(true);
            mEditTextTextDialog.setSelection(Objects.requireNonNull(mTextSticker.getText()).length());
            text_layout_text_dialog_root.setFocusable(false);
            text_layout_text_dialog_root.setFocusableInTouchMode(false);
            showKeyboardForced();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggle: the colour panel opens when the card is hidden or showing another panel, and a press
     * while the colour panel is open hides the card.
     */
    private void onColorButtonClicked(View view) {
        try {
            if (text_decorate_card_view.getVisibility() != View.VISIBLE) {
                showColorPanel();
            } else if (text_color_layout.getVisibility() != View.VISIBLE) {
                showColorPanel();
            } else {
                text_decorate_card_view.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same toggle for the shadow size panel.
     */
    private void onSizeButtonClicked(View view) {
        try {
            if (text_decorate_card_view.getVisibility() != View.VISIBLE) {
                showSizePanel();
            } else if (text_size_layout.getVisibility() != View.VISIBLE) {
                showSizePanel();
            } else {
                text_decorate_card_view.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same toggle for the font list, which is rebuilt each time it opens.
     */
    private void onFontButtonClicked(View view) {
        try {
            if (text_decorate_card_view.getVisibility() != View.VISIBLE) {
                showFontList();
            } else if (text_font_layout.getVisibility() != View.VISIBLE) {
                showFontList();
            } else {
                text_decorate_card_view.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the background chooser with main false and the invitation type; this screen is not
     * finished, and onNewIntent applies any background extras if it is brought forward again.
     */
    private void onBackgroundsClicked(View view) {
        try {
            clearActiveInEdit();

            try {
                Intent intent = new Intent(getApplicationContext(), ShapeImagesActivityDownloadMain.class);
                intent.putExtra("main", false);
                intent.putExtra("key", invitationType);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The sticker choice returns as request code 9.
     */
    private void onStickersClicked(View view) {
        try {
            clearActiveInEdit();
            try {
                Intent intent = new Intent(getApplicationContext(), Stickers_ActivityLandscape.class);
                startActivityForResult(intent, 9);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirming only opens the names dialog; the invite stickers in keyList are removed when that
     * dialog is completed.
     */
    private void onRemoveConfirmed(Dialog textDialog, View view) {
        try {
            if (textDialog.isShowing()) {
                textDialog.dismiss();
            }
            openNamesDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses the confirmation dialog from its cancel text.
     */
    private static void dismissDialogOnClick(Dialog dialog, View view) {
        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses the confirmation dialog from its cancel icon.
     */
    private static void dismissDialogOnCancel(Dialog dialog, View view) {
        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects the existing invite stickers into keyList; if any exist it asks for confirmation
     * first, otherwise it opens the names dialog directly.
     */
    private void onNamesButtonClicked(View view) {
        try {
            clearActiveInEdit();
            try {
                List<TransformableItem> stickers = mStickerView.getStickers();
                keyList.clear();

                if (stickers != null && stickers.size() > 0) {
                    for (TransformableItem sticker : stickers) {
                        // The kind check is a substring test, so any kind containing "Invite" is
                        // collected.
                        TextSticker textSticker = (TextSticker) sticker;
                        if (textSticker.getElement().getKind().contains("Invite")) {
                            keyList.add(sticker);
                        }
                    }

                    if (keyList.size() > 0) {
                        Dialog textDialog = new Dialog(selfRef.get());
                        textDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        if (textDialog.getWindow() != null) {
                            View view2 = inflater.inflate(R.layout.note_dialog, null);
                            textDialog.setContentView(view2);

                            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                            layoutParams.copyFrom(textDialog.getWindow().getAttributes());
                            // The dialog is 85% of the screen wide: 2000 px gives 1700.
                            int windowWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.85f);
                            layoutParams.width = windowWidth;
                            textDialog.getWindow().setAttributes(layoutParams);
                            textDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
                            textDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                            TextView removeTextView = view2.findViewById(R.id.remove_text_view);
                            TextView cancelTextView = view2.findViewById(R.id.cancel_text_view);
                            ImageView cancel_image_view = view2.findViewById(R.id.cancel_image_view);
                            removeTextView.setOnClickListener(view1 -> onRemoveConfirmed(textDialog, view1));
                            cancelTextView.setOnClickListener(view1 -> dismissDialogOnClick(textDialog, view1));
                            cancel_image_view.setOnClickListener(view1 -> dismissDialogOnCancel(textDialog, view1));
                            textDialog.show();
                        }
                    } else {
                        // No invite stickers found, so the names dialog opens without
                        // confirmation.
                        openNamesDialog();
                    }
                } else {
                    openNamesDialog();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts new plain text: editing off, text deselected, names fields unfocused, then the text
     * dialog opens with an empty field and the keyboard forced up.
     */
    private void onTextButtonClicked(View view) {
        try {
            clearActiveInEdit();
            try {
                editingText = false;
                textChanged = false;
                if (mStickerView != null) {
                    mStickerView.setLocked(false);
                    mStickerView.clearSelection();
                }
                // Skipped when the dialog is already showing, so typed text is kept.
                if (textDialog != null && !textDialog.isShowing()) {
                    if (mEditTextName != null) {
                        mEditTextName.clearFocus();
                        mEditTextName.setCursorVisible(false);
                    }
                    if (mEditTextNameScnd != null) {
                        mEditTextNameScnd.clearFocus();
                        mEditTextNameScnd.setCursorVisible(false);
                    }
                    if (mEditTextAddress != null) {
                        mEditTextAddress.clearFocus();
                        mEditTextAddress.setCursorVisible(false);
                    }
                    textDialog.show();
                    mEditTextTextDialog.requestFocus();
                    mEditTextTextDialog.setCursorVisible(true);
                    text_layout_text_dialog_root.setFocusable(false);
                    text_layout_text_dialog_root.setFocusableInTouchMode(false);
                    Objects.requireNonNull(mEditTextTextDialog.getText()).clear();
                    showKeyboardForced();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the canvas as an image when it holds at least one item, then offers sharing after an
     * interstitial.
     */
    private void onSaveClicked(View view) {
        try {
            clearActiveInEdit();

            try {
                // textLayout gets mStickerView in onCreate and one view per added image, so one
                // less than its child count counts the images when no other children exist;
                // getStickersCount adds the text stickers.
                int totalCount = (textLayout.getChildCount() - 1) + mStickerView.getStickersCount();
                if (totalCount == 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.please_add_something), Toast.LENGTH_SHORT).show();
                } else {
                    // Deselecting and collapsing first keeps handles and panels out of the
                    // captured image.
                    lockStickers();
                    clearActiveInEdit();
                    hideBottomOptions();
                    Bitmap bitmap = captureView(contentLayout);
                    if (bitmap != null) {
                        try {
                            long tsLong = System.currentTimeMillis();
                            // The current time is the save's timestamp and is handed to the share
                            // listener along with the returned Uri.
                            Uri saveImg = MediaFileUtils.saveBitmapToGallery(selfRef.get(), saveLabel, bitmap, tsLong);
                            if (saveImg != null) {
                                // The interstitial is shown only after the save returned a Uri;
                                // ShareAfterAdListener receives that Uri and the timestamp.
                                WeddingCardMakerApplication.getInstance().getAdsManager().showInterstitial(
                                        new ShareAfterAdListener(this, saveImg, tsLong),
                                        1
                                );
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Adds an image sticker sized to the canvas, from a drawable when resource is non-zero, else
     * from bitmap; with neither, no image is given to the view.
     */
    public void addStickerView(int resource, Bitmap bitmap) {
        try {
            final EditableStickerView mCurrentView = new EditableStickerView(InvitationLandscapeEditActivity.this, contentLayout.getWidth(), contentLayout.getHeight(), invitationType);
            if (resource != 0) {
                mCurrentView.setImageResource(resource);
            } else if (bitmap != null) {
                mCurrentView.setBitmap(bitmap);
            }
            mCurrentView.setOperationListener(new EditableStickerView.OperationListener() {
                @Override
                public void onDelete() {
                    // Deleting removes the view from textLayout, which also lowers the count
                    // onSaveClicked uses.
                    textLayout.removeView(mCurrentView);
                }

                @Override
                public void onChanged(EditableStickerView fontView) {
                    // Activating an image deselects any text sticker, moves the edit mark from the
                    // previous image to this one and collapses the options bar.
                    mStickerView.setLocked(false);
                    mStickerView.clearSelection();
                    activeItemView.setInEdit(false);
                    activeItemView = fontView;
                    activeItemView.setInEdit(true);
                    if (textOptions != null && textOptions.getVisibility() == View.VISIBLE) {
                        hideBottomOptions();
                    }
                }

                @Override
                public void onFlip(EditableStickerView fontView) {
                    try {
                        if (activeItemView != null) {
                            activeItemView.setInEdit(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFlipBitmap(Bitmap bitmap) {
                    try {
                        // The view hands out its bitmap and takes back the mirrored copy from
                        // flipBitmap.
                        Bitmap flippedBitmap = flipBitmap(bitmap);
                        mCurrentView.setFlipBitmap(flippedBitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // The view is laid out over the whole of textLayout.
            RelativeLayout.LayoutParams rlParams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            textLayout.addView(mCurrentView, rlParams2);
            textLayout.invalidate();
            mCurrentView.invalidate();
            // Made active at once, so the new image shows its edit handles.
            setActiveView(mCurrentView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws v into a new ARGB_8888 bitmap of its current size; returns null when v is null or the
     * bitmap cannot be created, for example when a side is zero.
     */
    public Bitmap captureView(View v) {
        // Edit handles are switched off first so they are not captured.
        clearActiveEdit();
        Bitmap bitmap = null;
        if (v != null) {
            try {
                bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bitmap);
                v.draw(c);
            } catch (Exception e) {
                Log.d("ScreenShotActivity", "Failed to capture screenshot because:" + e.getMessage());
            }
        }
        System.gc();
        return bitmap;
    }

    /**
     * Public counterpart of clearActiveInEdit, called by captureView.
     */
    public void clearActiveEdit() {
        try {
            if (activeItemView != null) {
                activeItemView.setInEdit(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors horizontally: pre-scaling by (-1, 1) flips x, and createBitmap applies it with
     * filtering into a new bitmap of the source's size.
     */
    public Bitmap flipBitmap(Bitmap mBitmap) {
        Matrix matrix = new Matrix();
        matrix.preScale(-1.0f, 1.0f);
        return Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
    }

    @Override
    public void finish() {
        super.finish();
        // When onNewIntent saw REORDER_TO_FRONT and this is not the task root, the task is moved
        // to the front after finishing.
        if (!isTaskRoot() && shouldMoveTaskToFront) {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            Objects.requireNonNull(manager).moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_NO_USER_ACTION);
        }
    }

    /**
     * Turns 24-hour input into 12-hour text: 0 becomes 12 AM, 12 stays 12 PM, 13 to 23 lose 12 and
     * stay PM, 1 to 11 are AM. 13:05 gives "01:05 PM".
     */
    @Override
    public void onTimeSet(int hourOfDay, int minute) {
        int hour = hourOfDay;
        String am_pm = "PM";

        if (hour == 0) {
            hour += 12;
            am_pm = "AM";
        } else if (hour == 12) {
            am_pm = "PM";
        } else if (hour > 12) {
            hour -= 12;
        } else {
            am_pm = "AM";
        }

        try {
            // Hour and minute are zero-padded to two digits, so 9 and 5 read "09:05".
            String hourDate = hour < 10 ? "0" + hour : String.valueOf(hour);
            String minuteDate = minute < 10 ? "0" + minute : String.valueOf(minute);
            // When a time sticker is being edited its text is rewritten; otherwise the names
            // dialog's time label is filled, turned white, and timeSelected is set.
            if (editingText) {
                showTextPreview(false, preview_text_view_name1, hourDate + ":" + minuteDate + " " + am_pm, "Invite Time", "No Need", 10f, 0,
                        0xff00ffc5, 709, 0xff00ff06, 518, 3, 23);
            } else {
                timeTextView.setText(hourDate + ":" + minuteDate + " " + am_pm);
                timeTextView.setTextColor(getResources().getColor(R.color.white_color));
                timeSelected = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when a field reports the keyboard closing. It first clears focus from whichever field
     * still has it; with none focused, it closes the open names or text dialog and toggles the
     * keyboard, so a dismissal with no field focused closes the dialog.
     */
    @Override
    public void onKeyboardDismissed(boolean visible) {
        try {
            if (mEditTextName.hasFocus() || mEditTextName.isCursorVisible()) {
                clearName1Focus();
            } else if (mEditTextNameScnd.hasFocus() || mEditTextNameScnd.isCursorVisible()) {
                clearName2Focus();
            } else if (mEditTextAddress.hasFocus() || mEditTextAddress.isCursorVisible()) {
                clearVenueFocus();
            } else if (mEditTextTextDialog.hasFocus() || mEditTextTextDialog.isCursorVisible()) {
                clearTextDialogFocus();
            } else if (namesDialog != null && namesDialog.isShowing()) {
                namesDialog.dismiss();
                showKeyboard();
            } else if (textDialog != null && textDialog.isShowing()) {
                textDialog.dismiss();
                showKeyboard();
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled; other results are ignored.
        if (resultCode == RESULT_OK) {
            try {
                // Gallery pick: keeps the extras in bundle and, 100 ms later, shows a new dialog
                // offering crop or hand crop of that image.
                if (requestCode == 1 && data != null) {
                    try {
                        Bundle extras = data.getExtras();
                        bundle = extras;
                        imageDialog = null;
                        imageDialog = new Dialog(selfRef.get(), R.style.AppTheme);
                        imageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        View view = inflater.inflate(R.layout.dialog_button, null);
                        imageDialog.setContentView(view);

                        if (imageDialog.getWindow() != null) {
                            imageDialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
                            imageDialog.getWindow().getAttributes().height = ViewGroup.LayoutParams.MATCH_PARENT;
                            imageDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
                            imageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.semi_transparent_color)));
                        }
                        imageDialog.setCancelable(true);
                        imageDialog.setCanceledOnTouchOutside(true);
                        new Handler(Looper.getMainLooper()).postDelayed(this::showImageDialog, 100);
                        LinearLayout ib_Crop = view.findViewById(R.id.ib_crop);
                        LinearLayout ib_hand_crop = view.findViewById(R.id.ib_hand_crop);

                        ib_Crop.setOnClickListener(this::openCropLandscape);
                        ib_hand_crop.setOnClickListener(this::openHandCrop);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (requestCode == 2) {
                    // Crop result: the "final" path is loaded in a TaskRunner task and added as an
                    // image sticker; a result arriving while loadTask is set is dropped.
                    try {
                        Bundle extras = data != null ? data.getExtras() : null;
                        if (extras != null && loadTask == null) {
                            ProgressBar pb = progressBar;
                            if (pb != null) {
                                // onPostExecute hides the progress bar again.
                                pb.setVisibility(View.VISIBLE);
                            }
                            loadTask = new TaskRunner.BackgroundTask<Boolean>() {
                                @Override
                                public void onCancelled() {
                                    super.onCancelled();
                                    loadTask = null;
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                    super.onError(throwable);
                                    loadTask = null;
                                }

                                @Override
                                public Boolean doInBackground() {
                                    String path = data.getExtras().getString("final");
                                    // The first load is capped at 800 px, and on OutOfMemoryError
                                    // it retries once at 512. maxSize is static on
                                    // BitmapLoader, so the lowered value stays for later loads.
                                    BitmapLoader.maxSize = 800;

                                    // Cleared first so a failed load reports unable_to_frame
                                    // instead of adding the previous crop again.
                                    croppedBitmap = null;
                                    try {
                                        croppedBitmap = BitmapLoader.loadBitmap(path);
                                    } catch (OutOfMemoryError e) {
                                        e.printStackTrace();
                                        BitmapLoader.maxSize = 512;
                                        try {
                                            croppedBitmap = BitmapLoader.loadBitmap(path);
                                        } catch (OutOfMemoryError inner) {
                                            inner.printStackTrace();
                                            runOnUiThread(() -> Toast.makeText(getApplicationContext(), InvitationLandscapeEditActivity.this.getString(R.string.less_memory), Toast.LENGTH_SHORT).show());
                                        }
                                    }
                                    // Returns true whatever happened; onPostExecute decides by
                                    // whether croppedBitmap is null.
                                    return true;
                                }

                                @Override
                                public void onPostExecute(Boolean ignored) {
                                    try {
                                        // loadTask is cleared first so the next crop result can
                                        // start a load.
                                        loadTask = null;
                                        progressBar.setVisibility(View.GONE);
                                        if (croppedBitmap != null) {
                                            addStickerView(0, croppedBitmap);
                                        } else {
                                            Toast.makeText(getApplicationContext(), InvitationLandscapeEditActivity.this.getString(R.string.unable_to_frame), Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                            TaskRunner.execute(loadTask);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (requestCode == 4) {
                    try {
                        Bundle extras = data != null ? data.getExtras() : null;
                        // Hand-crop result: same flow with the "final_hand_crop" path and
                        // handCroppedBitmap.
                        if (extras != null && loadTask == null) {
                            ProgressBar pb = progressBar;
                            if (pb != null) {
                                pb.setVisibility(View.VISIBLE);
                            }
                            loadTask = new TaskRunner.BackgroundTask<Boolean>() {
                                @Override
                                public void onCancelled() {
                                    super.onCancelled();
                                    loadTask = null;
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                    super.onError(throwable);
                                    loadTask = null;
                                }

                                @Override
                                public Boolean doInBackground() {
                                    String path = data.getExtras().getString("final_hand_crop");
                                    // maxSize is not reset to 800 in this branch, so this load
                                    // uses whatever value the last load left on BitmapLoader.
                                    handCroppedBitmap = null;

                                    try {
                                        handCroppedBitmap = BitmapLoader.loadBitmap(path);
                                    } catch (OutOfMemoryError e) {
                                        e.printStackTrace();
                                        BitmapLoader.maxSize = 512;
                                        try {
                                            handCroppedBitmap = BitmapLoader.loadBitmap(path);
                                        } catch (OutOfMemoryError inner) {
                                            inner.printStackTrace();
                                            runOnUiThread(() -> Toast.makeText(getApplicationContext(), InvitationLandscapeEditActivity.this.getString(R.string.less_memory), Toast.LENGTH_SHORT).show());
                                        }
                                    }
                                    return true;
                                }

                                @Override
                                public void onPostExecute(Boolean ignored) {
                                    try {
                                        loadTask = null;
                                        progressBar.setVisibility(View.GONE);
                                        if (handCroppedBitmap != null) {
                                            addStickerView(0, handCroppedBitmap);
                                        } else {
                                            Toast.makeText(getApplicationContext(), InvitationLandscapeEditActivity.this.getString(R.string.unable_to_crop), Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                            TaskRunner.execute(loadTask);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (requestCode == 9) {
                    try {
                        Bundle extras = data != null ? data.getExtras() : null;
                        if (extras != null) {
                            // position and downloaded_size default to 0; position is one index
                            // over the built-in stickers followed by the downloaded ones.
                            int selectedNumber = data.getIntExtra("position", 0);
                            int mDownloadedSticker_Size = data.getIntExtra("downloaded_size", 0);

                            try {
                                // Positions 0 to 9 load a built-in drawable; position 12 with
                                // downloaded_size above 12 loads downloaded entry 12 - 10 = 2. A
                                // position at or past downloaded_size adds nothing.
                                if (selectedNumber < mSticker_Array.length) {
                                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), mSticker_Array[selectedNumber]);
                                    addStickerView(0, bitmap);
                                } else if (selectedNumber < mDownloadedSticker_Size) {
                                    Bitmap bitmap = null;
                                    ArrayList<String> downloadedStickers_String_Array = data.getStringArrayListExtra("downloadedStickers");
                                    if (downloadedStickers_String_Array != null) {
                                        // decodeFile returns null when it cannot decode the path,
                                        // and that null goes to addStickerView as the bitmap.
                                        bitmap = BitmapFactory.decodeFile(downloadedStickers_String_Array.get(selectedNumber - mSticker_Array.length));
                                    }
                                    addStickerView(0, bitmap);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                // An exception that escapes the branch handlers shows a generic toast.
                Toast.makeText(this, getString(R.string.something_wrong), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Back first collapses an open options bar and deselects text; with the bar closed, it asks
     * for confirmation to leave.
     */
    @Override
    public void onBackPressed() {
        try {
            if (textOptions != null && textOptions.getVisibility() == View.VISIBLE) {
                hideAllPanels();
                bottomLayout.setVisibility(View.VISIBLE);
                lockStickers();
            } else {
                showExitDialog();
                // showExitDialog has just assigned yesButton and noButton, so these listeners go
                // onto the current dialog's buttons.
                yesButton.setOnClickListener(this::onBackClicked);
                noButton.setOnClickListener(this::onExitCancel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the launch extras, builds the canvas and controls, sizes the canvas on the first
     * layout pass, and wires the buttons, dialogs and sliders.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            overridePendingTransition(R.anim.slide_left_in_pending, R.anim.slide_left_out_pending);

            Intent intent = getIntent();
            selfRef = new WeakReference<>(InvitationLandscapeEditActivity.this);
            // value defaults to 2 and is passed on to alignSticker, EditableStickerView and the
            // background chooser as key.
            invitationType = intent.getIntExtra("value", 2);
            // -1 means no drawable was passed; a file path is read instead.
            int selectedImageResID = intent.getIntExtra("selected_image", -1);
            String selectedImagePath = null;
            if (selectedImageResID == -1) {
                selectedImagePath = intent.getStringExtra("selected_imagePath");
            }

            cameFromMain = intent.getBooleanExtra("fromMain", false);

            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
            setContentView(R.layout.invitation_details);

            saveLabel = getString(R.string.horizontal_save);
            // Starting true makes the first shadow-slider change apply 3.0.
            hasChanges = true;

            RelativeLayout root_layout = findViewById(R.id.root_layout);
            // The 5:3 canvas is sized from the display height below, so its area takes the whole
            // height and the bottom bar lies over the canvas's lower edge.
            ((RelativeLayout.LayoutParams) root_layout.getLayoutParams()).removeRule(RelativeLayout.ABOVE);
            contentLayout = findViewById(R.id.content_relative_layout);
            progressBar = findViewById(R.id.progress_bar_main);
            textLayout = findViewById(R.id.text_layout);
            // One StickerView2 holds the text stickers and is added to textLayout, which also
            // receives the image stickers.
            mStickerView = new StickerView2(selfRef.get());
            mStickerView.setLocked(false);
            RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mStickerView.setLayoutParams(mParams);
            textLayout.addView(mStickerView);

            textOptions = findViewById(R.id.text_options);
            text_color_layout = findViewById(R.id.text_color_layout);
            text_size_layout = findViewById(R.id.text_size_layout);
            text_font_layout = findViewById(R.id.text_font_layout);
            keyboard = findViewById(R.id.keyboard);

            LinearLayout colorButton = findViewById(R.id.color_options_image_view);
            LinearLayout sizeButton = findViewById(R.id.size_options_image_view);
            LinearLayout fontButton = findViewById(R.id.font_options_image_view);

            text_decorate_card_view = findViewById(R.id.text_decorate_card_view);
            preview_text_view_name1 = findViewById(R.id.preview_text_view_name1);
            preview_text_view_weds = findViewById(R.id.preview_text_view_weds);
            preview_text_view_name2 = findViewById(R.id.preview_text_view_name2);
            preview_text_view_venue = findViewById(R.id.preview_text_view_venue);
            preview_text_view_date = findViewById(R.id.preview_text_view_date);
            timePreviewView = findViewById(R.id.preview_text_view_time);

            bottomLayout = findViewById(R.id.bottom_linear_layout);
            textColorSeekBar = findViewById(R.id.text_color_seek_bar);
            shadowColorSeekBar = findViewById(R.id.shadow_color_seek_bar);
            shadowSizeSeekBar = findViewById(R.id.shadow_seek_bar);
            // The canvas is sized once, on the first global layout, and the listener then removes
            // itself.
            ViewTreeObserver vto2 = root_layout.getViewTreeObserver();
            vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try {
                        // Fit a 5:3 canvas into the screen
                        int mLayoutHeight2 = getResources().getDisplayMetrics().widthPixels * 3 / 5;
                        int mLayoutWidth2 = getResources().getDisplayMetrics().widthPixels;
                        // Height is three fifths of the width unless that exceeds the screen
                        // height; then height is the screen height and width five thirds of it.
                        // 2400 x 1080 gives 1440 > 1080, so the canvas is 1800 x 1080.
                        if (mLayoutHeight2 > getResources().getDisplayMetrics().heightPixels) {
                            mLayoutWidth2 = getResources().getDisplayMetrics().heightPixels * 5 / 3;
                            mLayoutHeight2 = getResources().getDisplayMetrics().heightPixels;

                        }

                        RelativeLayout.LayoutParams params21 = new RelativeLayout.LayoutParams(mLayoutWidth2, mLayoutHeight2);
                        params21.addRule(RelativeLayout.CENTER_IN_PARENT);
                        contentLayout.setLayoutParams(params21);

                        // The options bar and decorate card are matched to the canvas width.
                        ViewGroup.LayoutParams textOptionsLayoutParams = textOptions.getLayoutParams();
                        textOptionsLayoutParams.width = mLayoutWidth2;
                        textOptions.setLayoutParams(textOptionsLayoutParams);

                        ViewGroup.LayoutParams decorateCardLayoutParams = text_decorate_card_view.getLayoutParams();
                        decorateCardLayoutParams.width = mLayoutWidth2;
                        text_decorate_card_view.setLayoutParams(decorateCardLayoutParams);

                        root_layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }


            });

            // A drawable resource takes precedence over a file path; the path is decoded into a
            // BitmapDrawable for the background.
            if (selectedImageResID != -1) {
                try {
                    contentLayout.setBackgroundResource(selectedImageResID);
                } catch (Exception e) {
                    e.printStackTrace();


                }
            } else if (selectedImagePath != null) {
                try {
                    File imgFile = new File(selectedImagePath);
                    BitmapDrawable ob = new BitmapDrawable(getResources(), imgFile.getAbsolutePath());
                    contentLayout.setBackground(ob);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Taps on the canvas itself deselect everything through onCanvasClicked.
            contentLayout.setOnClickListener(this::onCanvasClicked);
            LinearLayout addImage = findViewById(R.id.add_image_button);
            LinearLayout bgsButton = findViewById(R.id.bgs_button);
            LinearLayout stickersButton = findViewById(R.id.stickers_button);
            LinearLayout namesButton = findViewById(R.id.name_button);
            LinearLayout textButton = findViewById(R.id.text_button);
            ImageButton saveButton = findViewById(R.id.vertical_ib_ok_save);

            addImage.setOnClickListener(this::onAddImageClicked);
            bgsButton.setOnClickListener(this::onBackgroundsClicked);
            stickersButton.setOnClickListener(this::onStickersClicked);
            namesButton.setOnClickListener(this::onNamesButtonClicked);
            textButton.setOnClickListener(this::onTextButtonClicked);
            saveButton.setOnClickListener(this::onSaveClicked);


            // Both dialogs must exist before the handlers that show them or read their fields run.
            setupTextDialog();
            setupNamesDialog();

            keyboard.setOnClickListener(this::onTextEditClicked);
            colorButton.setOnClickListener(this::onColorButtonClicked);
            sizeButton.setOnClickListener(this::onSizeButtonClicked);
            fontButton.setOnClickListener(this::onFontButtonClicked);

            textColorSeekBar.setOnColorSeekBarChangeListener(new ColorPickerSeekBar.ColorChangeListener() {
                @Override
                public void onColorChanged(SeekBar seekBar, int color, boolean fromUser) {
                    try {
                        // color is the picked colour and seekBar.getProgress() the slider
                        // position. Both are stored so loadStyleIntoControls can put the slider
                        // back for this sticker.
                        textColor = color;
                        textColorProgress = seekBar.getProgress();

                        textStyle.setTextColor(textColor);
                        textStyle.setTextColorProgress(textColorProgress);

                        // Applies the colour to the sticker at once; with no text sticker selected
                        // yet this throws and only prints.
                        mTextSticker.setTextColor(textColor);
                        mStickerView.invalidate();
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            // Shadow colour changes reuse the stored radius and offsets, changing only the tint.
            shadowColorSeekBar.setOnColorSeekBarChangeListener(new ColorPickerSeekBar.ColorChangeListener() {
                @Override
                public void onColorChanged(SeekBar seekBar, int color, boolean fromUser) {
                    try {
                        shadowColor = color;
                        shadowColorProgress = seekBar.getProgress();
                        textStyle.setShadowColor(shadowColor);
                        textStyle.setShadowColorProgress(shadowColorProgress);

                        mTextSticker.setShadowLayer(textStyle.getShadowRadius(), textStyle.getShadowDx(), textStyle.getShadowDy(), textStyle.getShadowColor());
                        mStickerView.invalidate();
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            shadowSizeSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnDiscreteProgressListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                    try {
                        // After a text or names commit the first change applies 3.0 instead of the
                        // slider value and clears the flag.
                        if (hasChanges) {
                            shadowSize = 3.0f;
                        } else {

                            shadowSize = value / 10f;
                        }

                        hasChanges = false;
                        // The offset is set on the first preview view and read back, so textStyle
                        // holds the same radius and offsets the preview shows.
                        preview_text_view_name1.setShadowLayer(1.5f, shadowSize, shadowSize, shadowColor);

                        textStyle.setShadowRadius(preview_text_view_name1.getShadowRadius());
                        textStyle.setShadowDx(preview_text_view_name1.getShadowDx());
                        textStyle.setShadowDy(preview_text_view_name1.getShadowDy());
                        textStyle.setShadowSize(shadowSize);

                        // The sticker takes the stored shadow and applyChanges runs before the
                        // redraw.
                        mTextSticker.setShadowLayer(textStyle.getShadowRadius(), textStyle.getShadowDx(), textStyle.getShadowDy(), textStyle.getShadowColor());
                        mTextSticker.applyChanges();

                        mStickerView.invalidate();
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }

                @Override
                public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the self reference and cancels any pending crop load.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (selfRef != null) {
                selfRef.clear();
                selfRef = null;
            }
            if (loadTask != null) {
                loadTask.cancel(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a relaunch of this instance: the REORDER_TO_FRONT flag arms the task move in finish,
     * and background extras replace the canvas background.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
            shouldMoveTaskToFront = true;
        }
        try {
            overridePendingTransition(R.anim.slide_left_in_pending, R.anim.slide_left_out_pending);
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Type and entry flag are replaced only when extras are present; without extras
                // the previous values stay.
                invitationType = extras.getInt("value", 2);
                cameFromMain = extras.getBoolean("fromMain", false);

                int selectedImageResID = extras.getInt("selected_image", -1);
                String selectedImagePath = null;
                if (selectedImageResID == -1) {
                    selectedImagePath = extras.getString("selected_imagePath", null);
                }
                saveLabel = getString(R.string.horizontal_save);
                if (selectedImageResID != -1) {
                    try {
                        contentLayout.setBackgroundResource(selectedImageResID);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (selectedImagePath != null) {
                    try {
                        File imgFile = new File(selectedImagePath);
                        BitmapDrawable ob = new BitmapDrawable(getResources(), imgFile.getAbsolutePath());
                        contentLayout.setBackground(ob);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists each font in fontFiles drawn in its own face, with a radio mark on fontIndex; a tap
     * switches the selected sticker's font.
     */
    private class FontAdapter extends RecyclerView.Adapter<FontAdapter.FontViewHolder> {
        private final Context context;

        FontAdapter(Context ctx) {
            context = ctx;
        }

        /**
         * Loads the typeface from assets on each bind and marks the row whose adapter position
         * equals fontIndex.
         */
        @Override
        public void onBindViewHolder(FontViewHolder fontViewHolder, @SuppressLint("RecyclerView") final int position) {
            try {
                Typeface type = Typeface.createFromAsset(getAssets(), "fonts/" + fontFiles[position]);
                fontViewHolder.nameView.setTypeface(type);
                fontViewHolder.touchView.setOnClickListener(view -> onFontItemClicked(fontViewHolder, position, view));
                if (fontIndex == fontViewHolder.getAdapterPosition()) {
                    fontViewHolder.selectedImageView.setImageResource(R.drawable.ic_radiobutton_selected);
                } else {
                    fontViewHolder.selectedImageView.setImageResource(R.drawable.ic_radiobutton_un_selected);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public FontViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View itemView = layoutInflater.inflate(R.layout.font_item_layout, viewGroup, false);
            return new FontViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            // One row per entry in fontFiles.
            return fontFiles.length;
        }

        /**
         * Holds a row's tap area, font-name text and radio image.
         */
        class FontViewHolder extends RecyclerView.ViewHolder {
            private final View touchView;
            private final TextView nameView;
            private final ImageView selectedImageView;

            FontViewHolder(View itemView) {
                super(itemView);
                touchView = itemView.findViewById(R.id.font_touch);
                nameView = itemView.findViewById(R.id.tv_font);
                selectedImageView = itemView.findViewById(R.id.font_selected_img_view);
            }
        }

        /**
         * Stores the chosen index on the sticker's element and resizes the sticker to the
         * preview's new measured size, padded by a twentieth of the screen width.
         */
        private void applyFontToPreview(Typeface type) {
            textStyle.setFontIndex(fontIndex);
            mTextSticker.setTypeface(type);
            mTextSticker.setSize(preview_text_view_name1.getMeasuredWidth() + getResources().getDisplayMetrics().widthPixels / 20, preview_text_view_name1.getMeasuredHeight());
            mTextSticker.applyChanges();
            mStickerView.invalidate();
        }

        /**
         * Moves the radio mark by redrawing the old and new rows, sets the face on the preview,
         * then after 100 ms applies it to the sticker once the preview has been measured in the
         * new font.
         */
        private void onFontItemClicked(FontViewHolder fontViewHolder, int position, View view) {
            try {
                savedFontIndex = fontIndex;
                fontIndex = fontViewHolder.getAdapterPosition();
                notifyItemChanged(savedFontIndex);
                notifyItemChanged(fontViewHolder.getAdapterPosition());

                Typeface finalTypeface = Typeface.createFromAsset(getAssets(), "fonts/" + fontFiles[position]);
                preview_text_view_name1.setTypeface(finalTypeface);
                new Handler(Looper.getMainLooper()).postDelayed(() -> applyFontToPreview(finalTypeface), 100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
