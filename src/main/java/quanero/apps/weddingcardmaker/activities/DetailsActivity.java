/*
 * Collects the details for an invitation video (groom and bride photos, names, venue, date, time
 * and a welcome note) over a chosen background, then passes them to the video maker screen.
 * onCreate reads the layout mode and background from the launching intent, wires the fields to
 * their handlers, sizes the content area once after the first layout, and copies a bundled music
 * asset into a new file. A photo goes through two activity results: the gallery returns a path,
 * which is sent to a crop screen, and the crop result is decoded on a background task into the
 * groom or bride view chosen by pickTarget. The name, venue and dialog editors share one
 * focus-clearing scheme reached through clearActiveFocus, and back navigation first closes the
 * message list before leaving.
 */
package quanero.apps.weddingcardmaker.activities;

import android.app.ActivityManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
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
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import timepicker.TimePickerFragment;
import imaging.BitmapLoader;

import quanero.apps.weddingcardmaker.EditTextNames;
import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.custom_gallery.GalleryActivity;
import quanero.apps.weddingcardmaker.TaskRunner;

/**
 * Also receives keyboard-dismiss callbacks from the EditTextNames fields it registers with
 * setKeyEvent, and the time chosen in TimePickerFragment through onTimeSet.
 */
public class DetailsActivity extends AppCompatActivity implements EditTextNames.EditTextNameListener, TimePickerFragment.OnTimeSetListener
{
    /**
     * The two request codes let onActivityResult tell a gallery pick from a crop result; the first
     * result always leads to the second.
     */
    private static final int DETAILS_ACTIVITY_IMAGE_REQUEST_CODE = 1;
    private static final int DETAILS_ACTIVITY_CROP_REQUEST_CODE = 2;
    /**
     * Read only by onBackPressed: false sends the user to the shapes screen, true uses the default
     * back behaviour.
     */
    private boolean fromMain;
    /**
     * 1 sizes the content area at 5:3 and locks landscape, 2 (the default when the extra is
     * absent) sizes it at 3:5, and any other value gives a square.
     */
    private int layoutMode;
    /**
     * selectedImageRes of -1 means the background comes from selectedImagePath instead. pickTarget
     * is 1 for the groom and 2 for the bride; it is set before the gallery opens and read again
     * when the crop result is decoded, so it must not change in between.
     */
    private int selectedImageRes, pickTarget;
    private String selectedImagePath, groomImagePath, brideImagePath;
    private RelativeLayout contentLayout, textDialogRoot;
    /**
     * Supplies the context for the date picker and the custom text dialog.
     */
    private WeakReference<DetailsActivity> activityReference;
    private ImageView groomImageView, brideImageView, backButton;
    private EditTextNames groomNameField, brideNameField, venueNameField, textDialogEdit;
    /**
     * Filled from messages in onCreate before MessageAdapter is built, since the adapter copies
     * the list at construction.
     */
    private final ArrayList<String> messageItems = new ArrayList<>();
    private TextInputEditText welcomeNoteField;
    private TextView weddingDateView, weddingTimeView;
    private LinearLayout messageListLayout;
    private final String[] messages = {"You are invited to be an honorable guest at our wedding ceremony",
                                       "Request the honor of your presence to celebrate the wedding of their son",
                                       "Request the honor of your presence to celebrate the wedding of their Daughter",
                                       "We expect your blessing more than anything on our Wedding Day","Your presence is extremely importance to us",
                                       "The joy of this wedding is incomplete without your presence in it. You have shared in our lives with your friendship. Let’s share the joy together",
                                       "Your presence will only extend the joy and the smiles on our face. We can’t afford to miss the pleasure of your presence ",
                                       "You have always been a big part of our lives. Let us share the big day as we unite our souls in a bond of love and devotion. You are cordially invited!",
                                       "As my favorite friend of all time, your participation in my wedding ceremony is a must.",
                                       "To all our lovely friends, we bring glad tidings. Grace us with your presence at our marriage ceremony.",
                                       "Friends always have a special place in our hearts. Our marriage ceremony would be quite incomplete without them.",
                                       "Dear bestie, can you believe it? I’m actually getting married to the love of my life. Be sure to be present!",
                                       "Our children are to enter a new phase of their life. We request the pleasure of your company on the festive occasion.",
                                       "We expect you to bless us during the holy wedding of love, devotion, and family. You are invited with all the members of your family.",
                                       "We expect no less than your entire family to join us as we look forward to starting a new life together. Let us be blessed by the presence of you!"};
    /**
     * Non-null while a crop result is being decoded; a crop result that arrives during that time
     * is ignored until the task ends and clears it.
     */
    private TaskRunner.BackgroundTask<Boolean> imageTask;
    private ProgressBar progressBar;
    /**
     * croppedBitmap holds the groom photo and secondCroppedBitmap the bride photo, each written in
     * the background task and shown in onPostExecute.
     */
    private Bitmap croppedBitmap, secondCroppedBitmap;
    /**
     * Holds the chosen wedding date and seeds the date picker, so reopening it shows the last
     * pick, or today before any pick.
     */
    private final Calendar calendar = Calendar.getInstance();
    /**
     * Written once in onCreate; its path is handed to the video maker as the audio sample.
     */
    private File audioFile;
    private Dialog textDialog;
    final DatePickerDialog.OnDateSetListener dateSetListener = this :: onDateSet;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Every statement of setup sits in this one try, so an exception partway through leaves
        // the later views without listeners.
        try {overridePendingTransition(R.anim.slide_left_in_pending, R.anim.slide_left_out_pending);
            Intent intent = getIntent(); layoutMode = intent.getIntExtra("value", 2);
            // Layout mode 2 uses its own layout file; modes 1 and any other value share the other
            // one.
            if (layoutMode == 2) setContentView(R.layout.activity_details1); else setContentView(R.layout.activity_details);
            // colorizeHtml wraps each word in a font tag, so the title shows "Invitation" and
            // "Details" in two colours once parsed by Html.fromHtml.
            String invitationHtml = colorizeHtml("Invitation" , "#C51717"); String detailsHtml = colorizeHtml("Details" , "#008631");
            TextView detailsText = findViewById(R.id.details); detailsText.setText(Html.fromHtml(invitationHtml + " " + detailsHtml));
            // The launching intent must carry extras; otherwise requireNonNull throws into the
            // outer catch and none of the rest of setup runs.
            Bundle bundleExtra = intent.getExtras(); Objects.requireNonNull(bundleExtra);
            // The path is read only when no drawable resource was passed, so a resource always
            // wins over a path.
            fromMain = bundleExtra.getBoolean("fromMain", false); selectedImageRes = intent.getIntExtra("selected_image", -1);selectedImagePath = null;
            if (selectedImageRes == -1) selectedImagePath = intent.getStringExtra("selected_imagePath");
            activityReference = new WeakReference<>(this); contentLayout = findViewById(R.id.content_relative_layout); groomImageView = findViewById(R.id.profile);
            backButton = findViewById(R.id.back); backButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v) {
                    try {onBackPressed();}
                    catch (Exception e) { e.printStackTrace();}
                }});
            brideImageView = findViewById(R.id.profile_2); CardView createYourOwnText = findViewById(R.id.create_text);
            progressBar = findViewById(R.id.progress_bar_main); groomNameField = findViewById(R.id.groom_name); brideNameField = findViewById(R.id.bride_name);
            venueNameField = findViewById(R.id.venue_name); weddingDateView = findViewById(R.id.venue_date); weddingTimeView = findViewById(R.id.venue_time);
            welcomeNoteField = findViewById(R.id.spinner_text); TextView createVideo = findViewById(R.id.create_video);
            ArrayAdapter<String> messagesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, messages);
            messageListLayout = findViewById(R.id.country_selection); RecyclerView recyclerView = findViewById(R.id.recyclerViewTimeZonePicker);
            // messageItems must be filled before the adapter below is built, because the adapter
            // keeps its own copy.
            recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));Collections.addAll(messageItems, messages);
            MessageAdapter adapter = new MessageAdapter(messageItems); recyclerView.setAdapter(adapter);
            messagesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); welcomeNoteField.setOnClickListener(this :: toggleMessageList);
            // setupTextDialog runs here because it assigns textDialogEdit, which clearActiveFocus
            // and showTextDialog use. setKeyEvent(this) routes each editor's keyboard dismissal to
            // onKeyboardDismissed.
            setupTextDialog(); createYourOwnText.setOnClickListener(this :: showTextDialog);groomNameField.setKeyEvent(this);
            brideNameField.setKeyEvent(this); venueNameField.setKeyEvent(this); groomImageView.setImageResource(R.drawable.groom);
            groomNameField.setOnFocusChangeListener(this :: onGroomFocusChange); brideNameField.setOnFocusChangeListener(this :: onBrideFocusChange);
            venueNameField.setOnFocusChangeListener(this :: onVenueFocusChange); weddingDateView.setOnClickListener(this :: showDatePicker);
            weddingTimeView.setOnClickListener(this :: showTimePicker); groomImageView.setOnClickListener(this :: pickGroomImage);
            brideImageView.setOnClickListener(this :: pickBrideImage);
            // Sizes the content area after the first layout pass, when the screen and measured
            // sizes are known, then removes itself so later layouts keep the size.
            ViewTreeObserver contentLayoutViewObserver = contentLayout.getViewTreeObserver();
            contentLayoutViewObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                public void onGlobalLayout()
                {
                    try {
                        // Mode 1 starts at full screen width with height at 3/5 of it, then clamps
                        // to screen height. Example: 1080 wide gives 648 high, which fits; 2400
                        // wide by 1080 high gives 1440, too tall, so the size becomes 1800 by
                        // 1080.
                        if (layoutMode == 1) {DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                            int reqView_Width = displayMetrics.widthPixels;
                            int view_Width = reqView_Width;
                            int view_Height = reqView_Width * 3 / 5;int reqView_Height = displayMetrics.heightPixels;
                            if (view_Height > reqView_Height) {view_Width = reqView_Height * 5 / 3;
                                view_Height = reqView_Height;}
                            RelativeLayout.LayoutParams reqParams = new RelativeLayout.LayoutParams(view_Width, view_Height);
                            reqParams.addRule(RelativeLayout.CENTER_IN_PARENT);contentLayout.setLayoutParams(reqParams);}
                        else if (layoutMode == 2) {int reqView_Width = getResources().getDisplayMetrics().widthPixels;
                            int view_Height = reqView_Width * 5 / 3;int reqView_Height = contentLayout.getMeasuredHeight();int view_Width;
                            if (view_Height > reqView_Height) {view_Height = contentLayout.getMeasuredHeight();view_Width = view_Height * 3 / 5;}else view_Width = reqView_Width;
                            RelativeLayout.LayoutParams reqParams = new RelativeLayout.LayoutParams(view_Width, view_Height);reqParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                            reqParams.addRule(RelativeLayout.BELOW, R.id.app_bar_layout);contentLayout.setLayoutParams(reqParams);}
                        else {DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                            int reqView_Width = displayMetrics.widthPixels;int reqView_Height = displayMetrics.widthPixels;
                            RelativeLayout.LayoutParams reqParams = new RelativeLayout.LayoutParams(reqView_Width, reqView_Height);
                            reqParams.addRule(RelativeLayout.CENTER_IN_PARENT);reqParams.addRule(RelativeLayout.ABOVE, R.id.bottom_linear_layout);contentLayout.setLayoutParams(reqParams);}
                        // Removal sits inside the try, so if sizing throws, the listener stays
                        // registered and tries again on the next layout pass.
                        contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);}
                    catch (Exception e) {e.printStackTrace();}
                }});
            // A resource id is set directly; a path is decoded into a BitmapDrawable by file name.
            if (selectedImageRes != -1) { try {contentLayout.setBackgroundResource(selectedImageRes);}catch (Exception e) { e.printStackTrace();}}
                 else if (selectedImagePath != null) { try { File imgFile = new File(selectedImagePath);
                       Drawable d = new BitmapDrawable(getResources(), imgFile.getAbsolutePath());contentLayout.setBackground(d);}catch (Exception e) { e.printStackTrace();}}
            AssetManager assetManager = getAssets(); InputStream inputStream = null;
            try{inputStream = assetManager.open("ringtones/wedding_music_1.mp3");} catch (IOException e) {e.printStackTrace();}
            // The asset is copied into memory 50 bytes per read until read returns -1, and the
            // stream is closed in the finally block.
            BufferedInputStream bis = new BufferedInputStream(inputStream); ByteArrayOutputStream baos = new ByteArrayOutputStream(); byte[] buff = new byte[50]; int len;
            try { while((len = bis.read(buff,0,50)) != -1) {baos.write(buff, 0, len);}}catch (IOException e) { e.printStackTrace();} finally { try { bis.close(); } catch (IOException e) { e.printStackTrace();}}
            // Files go into a folder under the app's external files directory, created on first
            // use.
            File fileDir = new File(getExternalFilesDir(null).getAbsolutePath(), "/WEDDING CARD MAKER");
            // The name carries a timestamp, so each onCreate writes a new copy of the music file
            // rather than reusing an old one.
            if (!fileDir.exists()) {fileDir.mkdirs();}audioFile = new File(fileDir, createAudioFileName());
            try {FileOutputStream fos = new FileOutputStream (audioFile);fos.write(baos.toByteArray());fos.flush();fos.close();}
            catch (IOException e) {e.printStackTrace();} createVideo.setOnClickListener(this :: onCreateVideo);} catch (Exception e) { e.printStackTrace();}}
    /**
     * Set only by onNewIntent and read by finish; once true it stays true for this instance.
     */
    private boolean bringToFrontOnFinish;
    @Override
    protected void onNewIntent(Intent intent)
    { super.onNewIntent(intent);
        // A relaunch with FLAG_ACTIVITY_REORDER_TO_FRONT arrives here instead of onCreate, and
        // marks that finishing should bring this task forward.
        if((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) this.bringToFrontOnFinish = true;
        try {overridePendingTransition(R.anim.slide_left_in_pending, R.anim.slide_left_out_pending); Bundle extras = intent.getExtras();
            // Only the stored values, orientation and background are refreshed here; the content
            // view and its sizing from onCreate stay as they were.
            if (extras != null) { layoutMode = extras.getInt("value", 2); fromMain = extras.getBoolean("fromMain", false);
                selectedImageRes = extras.getInt("selected_image", -1);
                selectedImagePath = null; if (selectedImageRes == -1) {selectedImagePath = extras.getString("selected_imagePath", null);}
                // Mode 1 forces landscape; modes 2 and any other value leave orientation to the
                // system.
                if (layoutMode == 1) {setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);}
                 else if (layoutMode == 2) { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);}
                  else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                if (selectedImageRes != -1) {try {contentLayout.setBackgroundResource(selectedImageRes);} catch (Exception e) {e.printStackTrace();}}
                  else if (selectedImagePath != null) {try { File imgFile = new File(selectedImagePath);
                         Drawable d = new BitmapDrawable(getResources(), imgFile.getAbsolutePath());contentLayout.setBackground(d);}
                          catch (Exception e) { e.printStackTrace();}}}
        } catch (Exception e) {e.printStackTrace();}}
    @Override
    public void finish() { super.finish();
        // When this activity was reordered to the front and is not the root of its task, the task
        // is moved forward after finishing so it stays in view.
        try {if (!isTaskRoot() && bringToFrontOnFinish) {
              ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);Objects.requireNonNull(manager).moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_NO_USER_ACTION);}
        } catch (Exception e) {e.printStackTrace();}}
    @Override
    public void onTimeSet(int hourOfDay, int minute) {String am_pm = "PM";
        if (hourOfDay == 0) {hourOfDay += 12;am_pm = "AM";}else if (hourOfDay == 12) am_pm = "PM";
        else if (hourOfDay > 12) {hourOfDay -= 12;am_pm = "PM";}
        else am_pm = "AM";
        try{String h = hourOfDay < 10?"0" + hourOfDay:String.valueOf(hourOfDay);String m = minute<10?"0" + minute:String.valueOf(minute);
            String time = h + ":" + m + " " + am_pm;weddingTimeView.setText(time);weddingTimeView.setTextColor(getResources().getColor(R.color.grey_80));} catch (Exception e) {e.printStackTrace();}}
    /**
     * Closing the keyboard from any registered editor clears whichever field is active.
     */
    @Override public void onKeyboardDismissed(boolean closeKeyboard) {clearActiveFocus();}
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so a cancelled gallery or crop screen leaves the current
        // photos and paths unchanged.
        if (resultCode == RESULT_OK) {try {if (requestCode == DETAILS_ACTIVITY_IMAGE_REQUEST_CODE && data != null) {
                try {Bundle extras = data.getExtras();Intent cropIntent;
                    // The crop screen matches the layout: landscape for mode 1, the portrait one
                    // otherwise. It receives pickTarget and the path the gallery returned under
                    // "img_uri".
                    if (layoutMode == 1) cropIntent = new Intent(getApplicationContext(), CropImageActivityLandScape.class);
                     else cropIntent = new Intent(getApplicationContext(), CropImageActivity.class);
                    if (extras != null) {cropIntent.putExtra("image_no", pickTarget); cropIntent.putExtra("crop_imagePath", extras.getString("img_uri"));
                        startActivityForResult(cropIntent, DETAILS_ACTIVITY_CROP_REQUEST_CODE);}
                } catch (Exception e) {e.printStackTrace();} }
            else if (requestCode == DETAILS_ACTIVITY_CROP_REQUEST_CODE) { try { Bundle bundle;
                        if (data != null){bundle = data.getExtras();}else bundle = null;
                        // The imageTask check allows one decode at a time; the progress bar shows
                        // until onPostExecute hides it.
                        if (bundle != null && imageTask == null) { if(progressBar != null) progressBar.setVisibility(View.VISIBLE);
                             imageTask = new TaskRunner.BackgroundTask<Boolean>() {@Override public Boolean doInBackground() {
                                   // The path from the crop screen's "final" extra is stored
                                   // first, so onCreateVideo treats the photo as added even if
                                   // decoding fails below.
                                   if (pickTarget == 1) { groomImagePath = data.getExtras().getString("final");
                                        // maxSize is a static setting shared by every load;
                                        // decoding tries 800 first and retries at 512 after an
                                        // OutOfMemoryError, and a second failure only shows a
                                        // toast posted to the UI thread.
                                        BitmapLoader.maxSize = 800;
                                       try {croppedBitmap = BitmapLoader.loadBitmap(groomImagePath);}
                                        catch (OutOfMemoryError err) {err.printStackTrace();
                                             BitmapLoader.maxSize = 512;
                                            try {croppedBitmap = BitmapLoader.loadBitmap(groomImagePath);} catch (OutOfMemoryError error) {error.printStackTrace();
                                              runOnUiThread(() -> Toast.makeText(getApplicationContext(), getString(R.string.less_memory), Toast.LENGTH_SHORT).show());}}}
                                    else {brideImagePath = data.getExtras().getString("final"); BitmapLoader.maxSize = 800;
                                         try { secondCroppedBitmap = BitmapLoader.loadBitmap(brideImagePath);} catch (OutOfMemoryError err) {err.printStackTrace();
                                                BitmapLoader.maxSize = 512;
                                                try {secondCroppedBitmap = BitmapLoader.loadBitmap(brideImagePath);} catch (OutOfMemoryError error) {error.printStackTrace();
                                                     runOnUiThread(() -> Toast.makeText(getApplicationContext(), getString(R.string.less_memory), Toast.LENGTH_SHORT).show());}}}
                                   // The result is always true and onPostExecute does not use it;
                                   // success is judged by whether the bitmap field is non-null.
                                   return true;}
                                 // imageTask is cleared first so the next crop result is accepted.
                                 // The decoded bitmap goes to the view named by pickTarget, and a
                                 // null bitmap leaves the old image in place.
                                 @Override public void onPostExecute(Boolean aBoolean){try { imageTask = null;progressBar.setVisibility(View.GONE);
                                                if (pickTarget == 1) {if (croppedBitmap != null) groomImageView.setImageBitmap(croppedBitmap);}
                                               else if (pickTarget == 2) {if(secondCroppedBitmap != null) brideImageView.setImageBitmap(secondCroppedBitmap);}
                                                 else {Toast.makeText(getApplicationContext(), getString(R.string.unable_to_frame), Toast.LENGTH_SHORT).show();
                                          }} catch (Exception e) { e.printStackTrace();}}
                                      // Cancellation and errors also clear imageTask, so a failed
                                      // decode does not block later picks.
                                      @Override public void onCancelled() {super.onCancelled(); imageTask = null;
                            } @Override public void onError(Throwable e) {super.onError(e); imageTask = null;
                            }};  TaskRunner.execute(imageTask);}
                    } catch (Exception e) {e.printStackTrace();}
            }} catch (Exception e) { Toast.makeText(this, getString(R.string.something_wrong), Toast.LENGTH_LONG).show();}}}
    /**
     * Back first closes an open message list and stays here. Otherwise, when not launched from the
     * main flow, it reopens the shapes screen with the current layout mode as "key", reordered to
     * the front, and finishes this one.
     */
    @Override
    public void onBackPressed() { try { if (messageListLayout.getVisibility() == View.VISIBLE) messageListLayout.setVisibility(View.GONE);
           else if (!fromMain) { Intent shapeImageActivityIntent = new Intent(getApplicationContext(), ShapeImagesActivityDownloadMain.class);
                 shapeImageActivityIntent.putExtra("main", true); shapeImageActivityIntent.putExtra("key", layoutMode); shapeImageActivityIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                 startActivity(shapeImageActivityIntent);overridePendingTransition(R.anim.slide_right_out_pending, R.anim.slide_right_in_pending);finish();}
            else {super.onBackPressed(); overridePendingTransition(R.anim.slide_right_out_pending, R.anim.slide_right_in_pending); finish();}
        } catch (Exception e) {e.printStackTrace();}}
    /**
     * Lists the preset welcome messages. The constructor copies the list, so later changes to
     * messageItems are not shown.
     */
    public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {private ArrayList<String> items;
          public MessageAdapter(ArrayList<String> items) {this.items = new ArrayList<>(items);}
          /**
           * Each row shows the message at its position in the adapter's copy.
           */
          @Override public void onBindViewHolder(MessageViewHolder holder, int position) {holder.itemText.setText( this.items.get(position));}
          /**
           * Inflating with attachToRoot false leaves attaching the row to RecyclerView.
           */
          @Override public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_time_zone_picker, parent, false);
                 return new MessageViewHolder(view);}
          @Override  public int getItemCount() { return items.size();}
          /**
           * Each holder listens for clicks on its whole row and reads the message by the holder's
           * current adapter position.
           */
          class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener { TextView itemText;
                MessageViewHolder(View itemView) { super(itemView); itemText = itemView.findViewById(R.id.list_item); itemView.setOnClickListener(this);}
                /**
                 * Choosing a message fills the welcome note, turns its arrow back to down and
                 * hides the list, the same end state as finishing the custom text dialog.
                 */
                @Override public void onClick(View v) { String itemText = items.get(getAdapterPosition());welcomeNoteField.setText(itemText);
                        welcomeNoteField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_down, 0); messageListLayout.setVisibility(View.GONE);}}}
    /**
     * The intent is built first, but it starts only if every check passes. Checks run in order:
     * groom photo, bride photo, groom name, bride name, date, time, venue, welcome note; the first
     * blank one shows its toast and stops.
     */
    private void onCreateVideo(View view) { try{Intent intent = new Intent(getApplicationContext(), InvitationVideoMakerActivity.class);  intent.putExtra("value", layoutMode);
            intent.putExtra("audio_sample", this.audioFile.getAbsolutePath());
            // The background travels onward the same way it arrived: a path when one was given,
            // otherwise the resource id.
            if (selectedImagePath != null) intent.putExtra("selected_imagePath", selectedImagePath); else intent.putExtra("selected_image", selectedImageRes);
            // The photo checks test the stored crop paths, not the bitmaps shown on screen.
            if (groomImagePath == null) {Toast.makeText(getApplicationContext(), getString(R.string.groom_pic_add), Toast.LENGTH_SHORT).show();}
            else if (brideImagePath == null) {Toast.makeText(getApplicationContext(), getString(R.string.bride_pic_add), Toast.LENGTH_SHORT).show();}
           else if (Objects.requireNonNull(groomNameField.getText()).toString().trim().length() == 0) {Toast.makeText(getApplicationContext(), getString(R.string.groom_name_add), Toast.LENGTH_SHORT).show();}
           else if (Objects.requireNonNull(brideNameField.getText()).toString().trim().length() == 0) {Toast.makeText(getApplicationContext(), getString(R.string.bride_name_add), Toast.LENGTH_SHORT).show();}
           else if (Objects.requireNonNull(weddingDateView.getText()).toString().trim().length() == 0) {Toast.makeText(getApplicationContext(), getString(R.string.select_date_wedding), Toast.LENGTH_SHORT).show();}
           else if (Objects.requireNonNull(weddingTimeView.getText()).toString().trim().length() == 0) {Toast.makeText(getApplicationContext(), getString(R.string.selecttime), Toast.LENGTH_SHORT).show();}
           else if (Objects.requireNonNull(venueNameField.getText()).toString().trim().length() == 0) {Toast.makeText(getApplicationContext(), getString(R.string.venue_detail), Toast.LENGTH_SHORT).show();}
           else if (Objects.requireNonNull(welcomeNoteField.getText()).toString().trim().length() == 0) {Toast.makeText(getApplicationContext(), getString(R.string.welcome_note_add), Toast.LENGTH_SHORT).show();}
           else { intent.putExtra("fin_crop_image", groomImagePath); intent.putExtra("fin_crop_image2", brideImagePath);intent.putExtra("groomName", groomNameField.getText().toString());
                 intent.putExtra("brideName", brideNameField.getText().toString());intent.putExtra("venue_date", weddingDateView.getText().toString());
                 intent.putExtra("venue_time", weddingTimeView.getText().toString());intent.putExtra("venue_name", venueNameField.getText().toString());
                 // The video maker is reordered to the front if it already exists, and this screen
                 // finishes after starting it.
                 intent.putExtra("Welcome", welcomeNoteField.getText().toString());intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);finish();} } catch (Exception e) {e.printStackTrace();}}
    /**
     * The picker's month is zero-based, as Calendar's is, so it is stored unchanged before the
     * label is rebuilt.
     */
    private void onDateSet(DatePicker view, int year, int month, int day_of_month) {try {calendar.set(Calendar.YEAR, year);calendar.set(Calendar.MONTH, month);calendar.set(Calendar.DAY_OF_MONTH, day_of_month);updateDateText();} catch (Exception e) {e.printStackTrace();}}
    private void pickGroomImage(View view) { try {pickImage(1);} catch (Exception e) {e.printStackTrace();}}
    /**
     * Clearing focus first closes the keyboard before the dialog opens.
     */
    private void showDatePicker(View view) {try{clearActiveFocus();DatePickerDialog datePickerDialog = new DatePickerDialog(activityReference.get(), dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialog. show();} catch (Exception e) { e.printStackTrace();}}
    private void pickBrideImage(View v) { try {pickImage(2);}
     catch (Exception e) { e.printStackTrace();}} private void showTimePicker(View v) { try {DialogFragment timePicker = TimePickerFragment.newInstance();clearActiveFocus();
            timePicker. show(getSupportFragmentManager(), "time");} catch (Exception e) {e.printStackTrace();}}
    /**
     * The focus handlers only show the cursor; the clear methods hide it again, and
     * clearActiveFocus treats a visible cursor as a sign the field is active.
     */
    private void onGroomFocusChange(View view, boolean hasFocus) { if (hasFocus) {try {if (groomNameField != null) groomNameField.setCursorVisible(true);} catch (Exception e) { e.printStackTrace();}}}
    private void onBrideFocusChange(View view, boolean hasFocus) { if (hasFocus) {try {if (brideNameField != null) brideNameField.setCursorVisible(true);} catch (Exception e) {e.printStackTrace();}}}
    private void onVenueFocusChange(View view, boolean hasFocus) { if (hasFocus) {try {if (venueNameField != null) venueNameField.setCursorVisible(true);} catch (Exception e) { e.printStackTrace();}}}
    /**
     * Each of the four clear methods clears focus and hides the cursor on all four editors,
     * differing only in order, then toggles the keyboard once.
     */
    private void clearGroomNameFocus() {try { if (groomNameField != null) { groomNameField.clearFocus();groomNameField.setCursorVisible(false);
            } if (textDialogEdit != null) {textDialogEdit.clearFocus();textDialogEdit.setCursorVisible(false);}
            if (brideNameField != null) {brideNameField.clearFocus();brideNameField.setCursorVisible(false);}
            if (venueNameField != null) {venueNameField.clearFocus();venueNameField.setCursorVisible(false);}
            toggleKeyboard();}catch (Exception e) {e.printStackTrace();}}
    private void clearBrideNameFocus() {try { if (brideNameField != null) {brideNameField.clearFocus();brideNameField.setCursorVisible(false);}
            if (textDialogEdit != null) {textDialogEdit.clearFocus();textDialogEdit.setCursorVisible(false);}
            if (groomNameField != null) {groomNameField.clearFocus(); groomNameField.setCursorVisible(false);}
            if (venueNameField != null) {venueNameField.clearFocus(); venueNameField.setCursorVisible(false);}
            toggleKeyboard(); } catch (Exception e) { e.printStackTrace();}}
    private void clearTextDialogFocus() {try { if (textDialogEdit != null) {textDialogEdit.clearFocus(); textDialogEdit.setCursorVisible(false);}
            if (venueNameField != null) {venueNameField.clearFocus(); venueNameField.setCursorVisible(false);}
            if (groomNameField != null) {groomNameField.clearFocus(); groomNameField.setCursorVisible(false);}
            if (brideNameField != null) {brideNameField.clearFocus(); brideNameField.setCursorVisible(false);}
           toggleKeyboard(); } catch (Exception e) { e.printStackTrace();}}
    private void clearVenueNameFocus() {try { if (venueNameField != null) {venueNameField.clearFocus(); venueNameField.setCursorVisible(false);}
            if ( textDialogEdit != null) {textDialogEdit.clearFocus();  textDialogEdit.setCursorVisible(false);}
            if (groomNameField != null) {groomNameField.clearFocus();groomNameField.setCursorVisible(false);}
            if (brideNameField != null) {brideNameField.clearFocus();brideNameField.setCursorVisible(false);}
            toggleKeyboard();} catch (Exception e) {e.printStackTrace();}}
    /**
     * pickTarget is stored before the gallery starts, because the crop result that comes back
     * later has no other record of which photo it is for.
     */
    private void pickImage(int selectTarget) { try { pickTarget = selectTarget;Intent intent = new Intent(getApplicationContext(), GalleryActivity.class);
            startActivityForResult(intent, DETAILS_ACTIVITY_IMAGE_REQUEST_CODE);} catch (Exception e) {e.printStackTrace();}}
    /**
     * Builds "Weekday DDsuffix Month yyyy" in US English regardless of the device locale. The
     * suffix is chosen from the two-digit day: 01, 21 and 31 take "st", 02 and 22 "nd", 03 and 23
     * "rd", and every other day, including 11, 12 and 13, takes "th".
     */
    private void updateDateText() {try {String suffix = null;SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEEE", Locale.US);
            SimpleDateFormat simpleDateFormatDate = new SimpleDateFormat("dd", Locale.US); String date = simpleDateFormatDate.format(calendar.getTime());
            switch (date) {case "01":case "21":case "31": suffix = "st";break;
                case "02":case "22": suffix = "nd";break;
                case "03":case "23": suffix = "rd";break;
                default:suffix = "th";break;}
            SimpleDateFormat formatMonthYear = new SimpleDateFormat("MMMM yyyy", Locale.US); String weekday = weekdayFormat.format(calendar.getTime());
            date = simpleDateFormatDate.format(calendar.getTime()) ;String dayMonthYear = date + suffix + " " + formatMonthYear.format(calendar.getTime());
            // The grey colour replaces the label's initial styling, so a set date looks like
            // entered text.
            final String fullDate = weekday + " " + dayMonthYear; weddingDateView.setText(fullDate); weddingDateView.setTextColor(getResources().getColor(R.color.grey_80));
        } catch (Exception e) { e.printStackTrace();}}
    /**
     * The name has one-second resolution, so two names made within the same second are equal.
     */
    private String createAudioFileName() {String timeStamp = new SimpleDateFormat("yyyy_MMM_dd_HH_mm_ss", Locale.ENGLISH).format(new Date()); return "audio_" + timeStamp + ".mp3"; }
    /**
     * Builds an HTML font tag for Html.fromHtml; the colour is written without quotes, for example
     * value "Details" with "#008631".
     */
    private String colorizeHtml(String value, String color) {return "<font color=" + color + ">" + value + "</font>"; }
    /**
     * Only the first field found focused or showing a cursor is handled, checked in the order
     * groom, bride, venue, dialog text; whichever clear method runs resets all four editors
     * anyway.
     */
    private void clearActiveFocus() {try {
           if (groomNameField.hasFocus() || groomNameField.isCursorVisible()) clearGroomNameFocus(); //groom name
            else if (brideNameField.hasFocus() || brideNameField.isCursorVisible()) clearBrideNameFocus();//bride name
            else if (venueNameField.hasFocus() || venueNameField.isCursorVisible()) clearVenueNameFocus();// venue name
           else if (textDialogEdit.hasFocus() || textDialogEdit.isCursorVisible()) clearTextDialogFocus();//text dialog text
          } catch (Exception e) {e.printStackTrace();}}
    /**
     * Built once during onCreate and reused by showTextDialog; the dialog fills the screen over a
     * semi-transparent background and has no title.
     */
    private void setupTextDialog(){try { textDialog = new Dialog(activityReference.get(), R.style.AppTheme);
            textDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View view_add_text_dialog = Objects.requireNonNull(layoutInflater).inflate(R.layout.text_dialog, null);
            textDialog.setContentView(view_add_text_dialog);
            if (textDialog.getWindow() != null) {Window window = textDialog.getWindow();
                window.getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
                window.getAttributes().height = WindowManager.LayoutParams.MATCH_PARENT;
                window.setGravity(Gravity.CENTER_VERTICAL );}
            int color = getResources().getColor(R.color.semi_transparent_color);textDialog.getWindow().setBackgroundDrawable(new ColorDrawable(color));
            ImageView dialog_text_close = view_add_text_dialog.findViewById(R.id.close_text_dialog);
            ImageView dialog_text_done = view_add_text_dialog.findViewById(R.id.done_text_dialog);
            textDialogRoot = view_add_text_dialog.findViewById(R.id.text_dialog_root_layout);
            textDialogEdit = view_add_text_dialog.findViewById(R.id.edit_text_text_dialog);
            // The keyboard's Done action is forwarded as a click on the done icon, so both paths
            // run onTextDialogDone.
            textDialogEdit.setKeyEvent(this); textDialogEdit.setOnEditorActionListener((TextView v, int actionId, KeyEvent e) -> onEditorDone(dialog_text_done, v, actionId, e));
            textDialogEdit.addTextChangedListener(new TextWatcher()
            { public void afterTextChanged(Editable s) { }
              public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
              public void onTextChanged(CharSequence s, int start, int before, int count)
                        {
                        }});
            // Close and done both dismiss the dialog, but only done copies the text into the
            // welcome note.
            dialog_text_close.setOnClickListener(this :: onTextDialogClose); dialog_text_done.setOnClickListener(this :: onTextDialogDone);
        } catch (Exception e) { e.printStackTrace();}}
    /**
     * Returns true for every action id, so this listener consumes all editor actions, not only
     * Done.
     */
    private static boolean onEditorDone( ImageView dialog_text_done, TextView v, int actionId, KeyEvent e)
    { if (actionId == EditorInfo.IME_ACTION_DONE) { dialog_text_done.performClick();}
        return true;}
    /**
     * The typed text stays in the editor, so it reappears the next time the dialog opens.
     */
    private void onTextDialogClose(View v) { try {
            if (textDialogEdit.hasFocus() || textDialogEdit.isCursorVisible()) resetDialogFocus();
             if (textDialog != null && textDialog.isShowing())  textDialog.dismiss();
        } catch (Exception e) {e.printStackTrace();}}
    /**
     * toggleSoftInput flips the keyboard state, so the result depends on whether it was open;
     * toggleKeyboardForced below uses SHOW_FORCED and serves showTextDialog.
     */
    private void toggleKeyboard() { try {InputMethodManager getInputMethod  = (InputMethodManager) getApplicationContext().
                   getSystemService(Context.INPUT_METHOD_SERVICE);
            if (getInputMethod  != null) {getInputMethod .toggleSoftInput(
                       InputMethodManager.SHOW_IMPLICIT, 0);
            }} catch (Exception e) { e.printStackTrace();}}
    private void toggleKeyboardForced() { try {InputMethodManager getInputMethod  = (InputMethodManager) getApplicationContext().
                   getSystemService(Context.INPUT_METHOD_SERVICE);
            if (getInputMethod  != null) {getInputMethod .toggleSoftInput(
                       InputMethodManager.SHOW_FORCED, 0);}
        } catch (Exception e) { e.printStackTrace();}}
    /**
     * Making the root focusable again gives focus somewhere to go when the editor clears it;
     * showTextDialog turns this off so the editor holds focus.
     */
    private void resetDialogFocus() {try {textDialogRoot.setFocusable(true);  textDialogRoot.setFocusableInTouchMode(true); textDialogEdit.clearFocus(); textDialogEdit.setCursorVisible(false);  toggleKeyboard();} catch (Exception e) { e.printStackTrace();}}
    /**
     * Blank or whitespace-only text shows a toast and keeps the dialog open; otherwise the
     * untrimmed text becomes the welcome note and the message list is hidden.
     */
    private void onTextDialogDone(View v) { try { if (textDialogEdit.getText().toString().trim().length() == 0) {Toast.makeText(getApplicationContext(), getString(R.string.please_enter_text), Toast.LENGTH_SHORT).show();}
            else {if (textDialogEdit.hasFocus() || textDialogEdit.isCursorVisible()) resetDialogFocus();
                  if (textDialog != null && textDialog.isShowing()) textDialog.dismiss();
                welcomeNoteField.setText(textDialogEdit.getText().toString());
                welcomeNoteField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_down, 0);
                messageListLayout.setVisibility(View.GONE); }} catch (Exception e) { e.printStackTrace();}}
    /**
     * The editor takes focus and the root is made unfocusable before the keyboard is forced open,
     * so typing starts at once.
     */
    private void showTextDialog(View v) { try { textDialog.show();  textDialogEdit.requestFocus();
            textDialogEdit.setCursorVisible(true); textDialogRoot.setFocusable(false);
            textDialogRoot.setFocusableInTouchMode(false); toggleKeyboardForced(); } catch (Exception e) { e.printStackTrace();}}
    /**
     * The arrow icon tracks the list: up while shown, down while hidden. Back, picking a message
     * and finishing the dialog also hide the list and set the arrow down.
     */
    private void toggleMessageList(View v) { try {
            if (messageListLayout.getVisibility() == View.GONE) {welcomeNoteField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_up, 0);
                messageListLayout.setVisibility(View.VISIBLE);} else{welcomeNoteField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_down, 0);
                messageListLayout.setVisibility(View.GONE); } } catch (Exception e) { e.printStackTrace();}}
}
