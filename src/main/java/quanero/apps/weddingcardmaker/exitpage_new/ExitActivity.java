/*
 * Runs the app's exit screen, which shows up to six app promotions, a "rate us" prompt that keeps
 * animating, and an exit button. onCreate first fills the six slots from a JSON file on external
 * storage, or from the built-in names and links in ExitAdLoader if that file is empty. It then
 * polls Launcher until exit ads are ready and reloads the file. Tapping the rate prompt opens a
 * dialog in which an animated hand demonstrates the star bar until the user rates. Submitting
 * opens the store for a rating of 0 or 4 and up, and starts a feedback email otherwise. onDestroy
 * cancels the pending callbacks and animators.
 */
package quanero.apps.weddingcardmaker.exitpage_new;

import android.animation.Animator;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import ads.AppAd;

import util.DeviceCheck;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.SimpleRatingBar;
import quanero.apps.weddingcardmaker.activities.Launcher;

public class ExitActivity extends AppCompatActivity implements SimpleRatingBar.RatingListener {

    private SimpleRatingBar ratingBar;
    /**
     * Last rating the user chose in the dialog. 0 means "not rated yet": showRateDialog and
     * showHandAnimation reset it, the hand loop only repeats while it is 0, and onRateSubmitted
     * branches on it.
     */
    private float rating;
    /**
     * Drives the demo loop. Each time the hand animation ends with no rating yet, the bar is
     * animated up to 5 stars and the hand is hidden. After 800 ms the bar is reset and the hand
     * plays again, so the cycle repeats until the user touches the bar.
     */
    private Animation.AnimationListener handAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            try {
                // Once onRatingChanged has stored a user rating, this check ends the loop, because
                // no further restart is scheduled.
                if (rating == 0) {
                    ratingBar.getAnimationBuilder()
                            .setRepeatCount(0)
                            .setInterpolator(new LinearInterpolator())
                            .setRatingTarget(5.0f)
                            .start();
                    handImage.setVisibility(View.INVISIBLE);
                    // Posted on animHandler so that stopHandAnimation can drop a pending restart
                    // with removeCallbacksAndMessages.
                    animHandler.postDelayed(() -> {
                        ratingBar.setRating(0f);
                        handImage.startAnimation(handAnimation);
                        handImage.setVisibility(View.VISIBLE);
                    }, 800);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Ads currently bound to the slots. reloadAds changes this list in place, so click listeners
     * created earlier by bindAppList read the updated entries.
     */
    private ArrayList<AppAd> exitAds;
    /**
     * Set in onCreate before anything reads the file. readAdsFile depends on it being non-null.
     */
    private String adsFilePath;
    private String adsJson;
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Parallel to appTitleIds: index i of both arrays makes up slot i, so the two arrays must keep
     * the same length and order.
     */
    private int[] appImageIds = {
            R.id.app_image_1, R.id.app_image_2, R.id.app_image_3,
            R.id.app_image_4, R.id.app_image_5, R.id.app_image_6
    };

    private int[] appTitleIds = {
            R.id.app_title_1, R.id.app_title_2, R.id.app_title_3,
            R.id.app_title_4, R.id.app_title_5, R.id.app_title_6
    };
    /**
     * Filled once in onCreate, one AppSlot per id pair. bindAppList fills these slots in the order
     * of the ad list.
     */
    private ArrayList<AppSlot> appSlots = new ArrayList<>();
    private Animation handAnimation;
    private TextView rateUsTextView;
    private ImageView handImage;
    private Dialog rateDialog;
    /**
     * Carries only the delayed hand restart, which is why stopHandAnimation can clear it without
     * affecting the other handlers.
     */
    private Handler animHandler = new Handler(Looper.getMainLooper());
    /**
     * Both reveal animators are kept in fields only so that onDestroy can remove their listeners
     * and cancel them.
     */
    private Animator circularRevealAnimator;
    private Animator textRevealAnimator;
    private TextView rateTextView;
    private RelativeLayout rateUsLayout;
    private Handler toggleHandler = new Handler(Looper.getMainLooper());
    /**
     * Swaps between the "rate us" text and the rate layout once per tick. The view being shown is
     * revealed with a circular animation, and the other view is hidden when the reveal ends. The
     * runnable reposts itself every 1500 ms until stopToggleLoop or onDestroy removes it.
     */
    private Runnable toggleRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // While the text is showing, this tick reveals the layout; otherwise it reveals
                // the text.
                if (rateUsTextView.getVisibility()==View.VISIBLE) {
                    if (rateUsLayout != null) {
                        // Brought to the front so that the reveal draws over the text, which is
                        // still visible until the animation ends.
                        rateUsLayout.bringToFront();
                        rateUsLayout.setVisibility(View.INVISIBLE);


                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            try {
                                // The reveal grows from the middle of the left edge. For a 300x80
                                // view the center is (0,40) and the radius runs from 0 to 600,
                                // which covers the whole view.
                                int cy = rateUsLayout.getHeight() / 2;
                                int endRadius = rateUsLayout.getWidth() * 2;

                                // create the animator for this view (the start radius is zero)
                                circularRevealAnimator = ViewAnimationUtils.createCircularReveal(rateUsLayout, 0, cy, 0, endRadius);
                                // make the view visible and start the animation
                                circularRevealAnimator.setDuration(1000);
                                // Must be visible before start() or the reveal has nothing to
                                // draw.
                                rateUsLayout.setVisibility(View.VISIBLE);
                                circularRevealAnimator.start();
                                circularRevealAnimator.addListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // Hiding the text only at the end keeps something on
                                        // screen during the reveal, and it also sets up the
                                        // opposite branch for the next tick.
                                        if (rateUsTextView.getVisibility()==View.VISIBLE) {
                                            rateUsTextView.setVisibility(View.GONE);
                                        }
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                });

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            // Devices without circular reveal swap the two views at once.
                            if (rateUsTextView.getVisibility()==View.VISIBLE) {
                                rateUsTextView.setVisibility(View.GONE);
                            }

                            rateUsLayout.setVisibility(View.VISIBLE);
                        }

                    }
                } else {

                    // Mirror of the branch above: the text is brought forward, revealed, and the
                    // layout is hidden when the reveal ends.
                    rateUsTextView.bringToFront();
                    rateUsTextView.setVisibility(View.INVISIBLE);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        try {
                            int cy = rateUsTextView.getHeight() / 2;
                            int endRadius = rateUsTextView.getWidth() * 2;

                            // create the animator for this view (the start radius is zero)
                            textRevealAnimator = ViewAnimationUtils.createCircularReveal(rateUsTextView, 0, cy, 0, endRadius);
                            // make the view visible and start the animation
                            textRevealAnimator.setDuration(1000);
                            rateUsTextView.setVisibility(View.VISIBLE);
                            textRevealAnimator.start();
                            textRevealAnimator.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    if (rateUsLayout != null && rateUsLayout.getVisibility()==View.VISIBLE) {
                                        rateUsLayout.setVisibility(View.GONE);
                                    }
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            });

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        if (rateUsLayout != null && rateUsLayout.getVisibility()==View.VISIBLE) {
                            rateUsLayout.setVisibility(View.GONE);
                        }
                        rateUsTextView.setVisibility(View.VISIBLE);
                    }
                }
            }finally {
                // Rescheduling in finally keeps the loop running even if a tick throws. After
                // onDestroy nulls toggleRunnable, a tick that still runs posts null.
                toggleHandler.postDelayed(toggleRunnable,1500);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_exit_net);

        try {

            // On Android R and above the file is looked up under the app-specific external
            // directory, and on older versions under the shared external storage root. The
            // relative path is the same in both cases.
            if (DeviceCheck.isAtLeastR()) {
                adsFilePath =getExternalFilesDir(null).getAbsolutePath()+"/"+".Visu/scripts"+"/"+"vs_exitAds.txt";
            } else {
                adsFilePath = Environment.getExternalStorageDirectory()+"/"+".Visu/scripts"+"/"+"vs_exitAds.txt";
            }

            Animation animation = AnimationUtils.loadAnimation(this, R.anim.exit_anim);
            // Overrides whatever duration the animation resource declares. The same Animation
            // instance is started on all six icons.
            animation.setDuration(1700);

            handAnimation = AnimationUtils.loadAnimation(this, R.anim.hand_up);
            rateUsLayout = findViewById(R.id.rate_us_relative_layout);
            rateUsTextView = findViewById(R.id.rate_us);
            Button exitButton = findViewById(R.id.exit);

            prefs = getApplicationContext().getSharedPreferences("RatePreference", MODE_PRIVATE);

            rateUsTextView.setOnClickListener(this::onRateUsClicked);
            rateUsLayout.setOnClickListener(this::onRateLayoutClicked);
            exitButton.setOnClickListener(this::onExitClicked);

            for (int i = 0; i < appImageIds.length; i++) {
                AppSlot slot = new AppSlot();
                slot.imageView = findViewById(appImageIds[i]);
                slot.titleView = findViewById(appTitleIds[i]);
                slot.imageView.startAnimation(animation);
                appSlots.add(slot);
            }


            exitAds = new ArrayList<>();

            //get local ads
            try {
                adsJson = readAdsFile();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // An empty or unreadable file falls back to the six bundled entries. These have names
            // and store links but no icons, so the slots keep their layout images.
            if (adsJson == null || adsJson.length() <= 0) {

                for (int i = 0; i < 6; i++) {
                    AppAd ad = new AppAd();
                    ad.setPlayStoreLink(ExitAdLoader.PLAY_STORE_LINKS[i]);
                    ad.setAppName(ExitAdLoader.APP_NAMES[i]);
                    exitAds.add(ad);
                }


            } else {
                exitAds = parseAdsJson(adsJson);
            }

            bindAppList(exitAds);

            // Polls with no initial delay and then every 2000 ms until Launcher reports exit ads
            // ready. It then reloads the file 500 ms later and stops re-posting itself.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {

                        if (Launcher.isExitAdsReady()) {
                            //call custom exit ad task
                            runOnUiThread(() -> new Handler(Looper.getMainLooper())
                                    .postDelayed(ExitActivity.this::reloadAds, 500));
                        } else {
                            uiHandler.postDelayed(this, 2000);
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, 0);

            // The first toggle tick starts 1500 ms after creation, which gives the views time to
            // be laid out so that getWidth and getHeight are non-zero for the reveal.
            new Handler(Looper.getMainLooper())
                    .postDelayed(this::startToggleLoop, 1500);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Re-reads and re-parses the ads file and rebinds the slots. Nothing changes when the file is
     * empty.
     */
    private void reloadAds() {
        String json = null;
        try {
            json = readAdsFile();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (json != null && json.length() > 0) {
            ArrayList<AppAd> ads = parseAdsJson(json);
            // The current list is cleared only when parsing produced entries, so a file that holds
            // no valid entries leaves the ads already shown in place.
            if (ads.size() > 0) {
                exitAds.clear();
            }
            exitAds.addAll(ads);
            bindAppList(exitAds);
        }
    }


    /**
     * Clears every pending callback and animation so that nothing touches the views after
     * destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (uiHandler != null) {
                uiHandler.removeCallbacksAndMessages(null);
            }
            if (animHandler != null) {
                animHandler.removeCallbacksAndMessages(null);
            }

            if (toggleHandler != null) {
                toggleHandler.removeCallbacks(toggleRunnable);
            }

            // startToggleLoop is posted on its own handler, which is not cleared here. Nulling
            // toggleRunnable and rateUsLayout makes that late call do nothing.
            if (toggleRunnable != null) {
                toggleRunnable = null;
            }

            rateUsLayout = null;

            if (rateDialog != null && rateDialog.isShowing()) {
                rateDialog.dismiss();
                rateDialog = null;
            }

            if (handImage != null) {
                handImage.clearAnimation();
                handImage = null;
            }

            if (handAnimation != null) {
                handAnimation.cancel();
                handAnimation = null;
            }

            if (circularRevealAnimator != null) {
                circularRevealAnimator.removeAllListeners();
                circularRevealAnimator.cancel();
                circularRevealAnimator = null;
            }

            if (textRevealAnimator != null) {
                textRevealAnimator.removeAllListeners();
                textRevealAnimator.cancel();
                textRevealAnimator = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onRatingChanged(SimpleRatingBar simpleRatingBar, float rating, boolean fromUser) {
        if (fromUser) {
            try {
                this.rating = rating;

                // Stopping the hand here, together with the non-zero rating, ends the demo loop.
                stopHandAnimation();

                // The prompt text switches at 3: for example, 2 shows the feedback text and 4
                // shows the rate-five-stars text.
                if (rating <= 3f) {
                    rateTextView.setText(getString(R.string.feedback));
                } else {
                    rateTextView.setText(getString(R.string.rate_5_star));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns the whole ads file as one string, or an empty string if the file doesn't exist or a
     * read fails. Because lines are joined without separators, the JSON must not depend on line
     * breaks inside string values.
     */
    public String readAdsFile() {

        StringBuilder adsJson = new StringBuilder();

        //read from file
        File file = new File(adsFilePath);


        if (file.exists()) {
            BufferedReader br = null;
            try {

                br = new BufferedReader(new FileReader(file));

                String line;

                while ((line = br.readLine()) != null) {
                    adsJson.append(line);
                }

            } catch (IOException ex) {
                ex.printStackTrace();
                // Drops any partial content so that callers see an empty string rather than
                // truncated JSON.
                if (adsJson.length() > 0) {
                    adsJson.delete(0, adsJson.length());
                }
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return adsJson.toString();
    }

    /**
     * Holds the icon and title views of one promotion position on screen.
     */
    private static class AppSlot {
        ImageView imageView;
        TextView titleView;
    }

    /**
     * Both rate entry points open the dialog and stop the toggle, leaving whichever view was last
     * revealed on screen.
     */
    private void onRateUsClicked(View v) {
        try {
            showRateDialog();
            stopToggleLoop();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onRateLayoutClicked(View v) {
        try {
            showRateDialog();
            stopToggleLoop();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onExitClicked(View v) {
        finish();
    }
    /**
     * Starts the loop through the layout's message queue, where the runnable then reschedules
     * itself on toggleHandler. Does nothing after onDestroy has nulled either field.
     */
    private void startToggleLoop() {
        if (rateUsLayout != null && toggleRunnable != null) {
            rateUsLayout.post(toggleRunnable);
        }
    }

    /**
     * Expects an object with an "exit_ads" array whose entries have a name, an icon link, a store
     * link and an integer version number. A missing required key throws JSONException, which ends
     * the loop, so only the entries before the bad one are returned. Any other parse failure
     * returns an empty list.
     */
    private ArrayList<AppAd> parseAdsJson(String json) {
        ArrayList<AppAd> adList = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(json);

            if (jsonObject == JSONObject.NULL) {
                return adList;
            }

            JSONArray childArray = jsonObject.getJSONArray("exit_ads");

            if (childArray != null && childArray.length() > 0) {

                for (int i = 0; i < childArray.length(); i++) {
                    JSONObject childObject = childArray.getJSONObject(i);

                    if (childObject == JSONObject.NULL) {
                        continue;
                    }

                    AppAd ad = new AppAd();
                    ad.setAppName(childObject.getString("app_name"));
                    ad.setIconLink(childObject.getString("app_icon_link"));
                    ad.setPlayStoreLink(childObject.getString("app_play_store_link"));
                    ad.setVersionNumber(childObject.getInt("version_number"));



                    // The local icon path is optional. When it is absent, the exception is caught
                    // here and the entry is still added without it.
                    try {
                        String localPath = childObject.getString("local_path_for_app_icon");

                        if (localPath != null) {
                            ad.setLocalIconPath(localPath);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    adList.add(ad);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return adList;
    }


    /**
     * Binds ads to slots by index. When there are fewer ads than slots, the extra slots keep their
     * earlier text, image and listener. Ads beyond the number of slots are ignored.
     */
    private void bindAppList(ArrayList<AppAd> exitAds){
        try {
            for (int i = 0; i < appSlots.size(); i++) {
                AppSlot slot = appSlots.get(i);

                if (i < exitAds.size()) {
                    slot.titleView.setText(exitAds.get(i).getAppName());
                    slot.imageView.setContentDescription(exitAds.get(i).getAppName());

                    // The icon is only replaced when a local file path is set and that file
                    // exists. Otherwise the slot keeps its current image.
                    String iconPath = exitAds.get(i).getLocalIconPath();

                    if (iconPath != null) {

                        try {
                            File imgFile = new File(iconPath);
                            if (imgFile.exists()) {
                                Uri uri;
                                // Above API 22 the image is loaded through a content URI from the
                                // FileProvider whose authority is R.string.provider. Older
                                // versions use a plain file URI.
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
                                    uri = FileProvider.getUriForFile(this,
                                            getString(R.string.provider), imgFile);
                                else
                                    uri = Uri.fromFile(imgFile);
                                slot.imageView.setImageURI(uri);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    // Copied into a final local so the lambda captures this slot's position and
                    // not the loop variable.
                    int index = i;
                    slot.imageView.setOnClickListener(v -> ExitActivity.this.openAppLink(exitAds, index, v));

                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Opens the ad's store link. If no app handles it, a web store URL is built from the segment
     * of the link that follows the first '='. If the link has no '=', indexing [1] throws, and
     * that exception is only logged.
     */
    private void openAppLink(ArrayList<AppAd> exitAds, int i, View v) {
        try {
            Uri webUri = Uri.parse(exitAds.get(i).getPlayStoreLink());
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(webUri);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            try {
                Uri webUri = Uri.parse("https://play.google.com/store/apps/details?id="
                        + exitAds.get(i).getPlayStoreLink().split("=")[1]);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(webUri);
                startActivity(intent);
            } catch (ActivityNotFoundException error) {
                error.printStackTrace();
                Toast.makeText(ExitActivity.this, getString(R.string.no_app_found), Toast.LENGTH_SHORT)
                        .show();
            } catch (Exception error) {
                error.printStackTrace();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a new dialog on each call and points handImage, rateTextView and ratingBar at its
     * views. The hand demo starts 200 ms later, and the dialog is shown only while the activity
     * isn't finishing.
     */
    private void showRateDialog() {
        try {
            rating = 0f;
            rateDialog = new Dialog(this);
            rateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            rateDialog.setContentView(R.layout.dialog_rate_app);
            rateDialog.setCanceledOnTouchOutside(false);
            rateDialog.setCancelable(true);


            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            // Fails fast with NullPointerException, which the catch below handles, if the dialog
            // has no window before its attributes are copied.
            Objects.requireNonNull(rateDialog.getWindow());
            layoutParams.copyFrom(rateDialog.getWindow().getAttributes());

            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            handImage = rateDialog.findViewById(R.id.hand_image_view);

            ImageView closeDialog = rateDialog.findViewById(R.id.close_rate_dialog);

            rateTextView = rateDialog.findViewById(R.id.rate_5_stars);

            ratingBar = rateDialog.findViewById(R.id.simple_rating_bar);

            ratingBar.setOnRatingBarChangeListener(this);

            closeDialog.setOnClickListener(this::onCloseRateClicked);



            // The short delay lets the dialog be shown and laid out before the hand animation
            // starts.
            new Handler(Looper.getMainLooper()).postDelayed(this::showHandAnimation, 200);

            rateTextView.setOnClickListener(this::onRateSubmitted);


            rateDialog.getWindow().setAttributes(layoutParams);
            rateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            rateDialog.setOnDismissListener(this::onRateDialogDismissed);

            if (!isFinishing() && rateDialog != null && !rateDialog.isShowing()) {
                rateDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onCloseRateClicked(View v) {
        rateDialog.dismiss();
    }

    /**
     * Starts the hand animation and attaches the looping listener. The listener is set after
     * start, which still works because onAnimationEnd is only delivered once the animation
     * finishes.
     */
    private void showHandAnimation() {
        try {
            rating = 0f;
            handImage.startAnimation(handAnimation);
            handImage.setVisibility(View.VISIBLE);
            handAnimation.setAnimationListener(handAnimationListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Records that the rate button was pressed, then routes by rating. An untouched bar (0) and
     * ratings of 4 or more open the store and close the dialog. Ratings between 0 and 4 open a
     * feedback email and leave the dialog open.
     */
    private void onRateSubmitted(View v) {
        try {

            // Saved with apply(), so the write completes asynchronously, and it is saved before
            // any branch runs.
            prefsEditor = prefs.edit();
            prefsEditor.putBoolean("RateClick", true);
            prefsEditor.apply();

            if (rating == 0) {
                //open play store directly
                openPlayStore();

                //close rate dialog
                if (rateDialog != null && rateDialog.isShowing()) {
                    rateDialog.dismiss();
                }
            } else if (rating >= 4f) {
                //open play store
                openPlayStore();

                //close rate dialog
                if (rateDialog != null && rateDialog.isShowing()) {
                    rateDialog.dismiss();
                }
            } else {
                //send feedback
                try {

                    // On R and above the real metrics of the activity's display are used, which
                    // include system decorations. Older versions read the default display's
                    // metrics, which may exclude them.
                    DisplayMetrics metrics = new DisplayMetrics();

                    if (DeviceCheck.isAtLeastR()) {
                        getDisplay().getRealMetrics(metrics);
                    } else {
                        getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    }

                    int height = metrics.heightPixels;
                    int width = metrics.widthPixels;

                    // The email body lists model, manufacturer, OS release, device name and screen
                    // size, as in "Screen: 1080 X2340".
                    String phoneSpecs = "\n Model: " + Build.MODEL + " " +
                            "(" + Build.MANUFACTURER + ")";
                    phoneSpecs += "\n OS: " + Build.VERSION.RELEASE;
                    phoneSpecs += "\n Device: " + Build.DEVICE;
                    phoneSpecs += "\n Screen: " + width + " X" + height;

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    // This MIME type narrows the chooser toward email apps. A fixed recipient is
                    // set, and the user writes the message.
                    intent.setType("message/rfc822");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"help@feedback.example"});
                    intent.putExtra(Intent.EXTRA_TEXT, phoneSpecs);
                    startActivity(Intent.createChooser(intent, "Send feedback..."));
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Dismissing the dialog by close button, back key or after submitting always stops the hand
     * loop.
     */
    private void onRateDialogDismissed(DialogInterface dialog) {
        stopHandAnimation();
    }

    /**
     * Removing animHandler's callbacks first cancels any pending 800 ms restart, which would
     * otherwise bring the hand back after it is hidden.
     */
    private void stopHandAnimation() {
        try {
            animHandler.removeCallbacksAndMessages(null);
            handImage.clearAnimation();
            handImage.setVisibility(View.INVISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Tries the market scheme for this app's own package first. If nothing handles it, the web
     * address from R.string.app_url is tried, and a toast is shown if that also fails.
     */
    private void openPlayStore() {
        try {
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            try {
                Uri uri = Uri.parse(getString(R.string.app_url));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivity(intent);
            } catch (ActivityNotFoundException error) {
                error.printStackTrace();
                Toast.makeText(ExitActivity.this, getString(R.string.no_app_found), Toast.LENGTH_SHORT)
                        .show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes only pending ticks. A reveal animation already running still finishes and hides the
     * other view.
     */
    private void stopToggleLoop() {
        try {
            toggleHandler.removeCallbacks(toggleRunnable);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
