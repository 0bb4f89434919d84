/*
 * Shows one saved image in an ImageView and lets the user share it as image/png to Facebook,
 * WhatsApp, Twitter, Instagram or a system chooser, open it in a full-screen ExpandImageDialog, or
 * go home. onCreate reads the media object, position and isFrom from the saved bundle or the
 * launching intent, and derives shareUri, which every share handler and the full-screen fragment
 * read. Back presses close the full-screen fragment first; with no fragment open, a non-empty
 * deletedMedia list is returned as the activity result after a short delay. onSaveInstanceState
 * stores the flags that let a recreated activity reopen the full-screen view.
 */
package quanero.apps.weddingcardmaker.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;

import quanero.apps.weddingcardmaker.ExpandImageDialog;
import quanero.apps.weddingcardmaker.LoopingViewPager;
import quanero.apps.weddingcardmaker.MediaRepository;
import quanero.apps.weddingcardmaker.PageIndicatorView;
import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.media.Media;

public class LandScapeMyShareActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Returns to Launcher: CLEAR_TOP with SINGLE_TOP removes the activities above an existing
     * Launcher instance and delivers the intent to it instead of stacking a new one, and finish()
     * drops this screen too. The slide-right animation matches the one used on back.
     */
    private void goHome(View view) {
        try {
            Intent intent = new Intent(this.getApplicationContext(), Launcher.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            this.startActivity(intent);
            this.overridePendingTransition(R.anim.slide_right_out_pending, R.anim.slide_right_in_pending);
            this.finish();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
    /**
     * getPackageInfo throws when the package is absent; any exception counts as not installed. The
     * four app-specific share handlers call this before aiming an intent at one package.
     */
    private boolean isPackageInstalled(String packageName) {
        PackageManager packageManager = getPackageManager();
        boolean installed;
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            installed = true;
        } catch (Exception ignored) {
            installed = false;
        }
        return installed;
    }
    /**
     * Click handler for the expand icon; it only forwards to showFullScreenFragment.
     */
    private void onExpandClicked(View view) {
        try {
            this.showFullScreenFragment();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Posts sendDeletedResult to the main looper 100 ms later, so the result is set and the
     * activity finished after onBackPressed has returned, not during it.
     */
    private void scheduleResultAndFinish() {
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(this::sendDeletedResult, 100);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
    /**
     * Publishes deletedMedia in two places, the MediaRepository singleton and the "deleted_list"
     * extra with RESULT_OK, then finishes so the caller receives it in its onActivityResult.
     */
    private void sendDeletedResult() {
        try {
            Intent intent = new Intent();
            MediaRepository.getInstance().setDeletedMedia(deletedMedia);
            intent.putExtra("deleted_list", deletedMedia);
            this.setResult(Activity.RESULT_OK, intent);
            this.finish();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
    /**
     * Shows the Facebook toast when the app is missing; otherwise sends ACTION_SEND limited to the
     * Facebook package, wrapped in a chooser titled "Share Image".
     */
    private void shareToFacebook(View view) {
        try {
            appInstalled = isPackageInstalled("com.facebook.katana");
            if (!appInstalled) {
                Toast.makeText(this.getApplicationContext(), getString(R.string.facebook_content), Toast.LENGTH_LONG).show();
            } else {
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    if (!isFrom) {
                        intent.putExtra(Intent.EXTRA_STREAM, shareUri);
                    } else {
                        intent.putExtra(Intent.EXTRA_STREAM, shareUri);
                    }
                    intent.setType(mimeType);
                    intent.setPackage("com.facebook.katana");
                    this.startActivity(Intent.createChooser(intent, "Share Image"));
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        } catch (Exception exception) {
            try {
                exception.printStackTrace();
            } catch (Exception innerException) {
                innerException.printStackTrace();
            }
        }
    }
    /**
     * Sends the image straight to the Instagram package, granting it read access to shareUri, or
     * shows a toast when Instagram isn't installed.
     */
    private void shareToInstagram(View view) {
        try {
            appInstalled = isPackageInstalled("com.instagram.android");
            if (appInstalled) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setPackage("com.instagram.android");
                    intent.putExtra(Intent.EXTRA_STREAM, shareUri);
                    intent.setType(mimeType);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    this.startActivity(intent);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            } else {
                Toast.makeText(this.getApplicationContext(), getString(R.string.instagram_content), Toast.LENGTH_LONG).show();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
    /**
     * Sends ACTION_SEND straight to the Twitter package without a chooser, or shows a toast when
     * Twitter isn't installed.
     */
    private void shareToTwitter(View view) {
        try {
            this.appInstalled = isPackageInstalled("com.twitter.android");
            if (appInstalled) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, shareUri);
                intent.setType(mimeType);
                intent.setPackage("com.twitter.android");
                this.startActivity(intent);
            } else {
                Toast.makeText(this.getApplicationContext(), getString(R.string.twitter_content), Toast.LENGTH_LONG).show();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
    /**
     * Sends the image straight to the WhatsApp package, granting it read access to shareUri, or
     * shows a toast when WhatsApp isn't installed.
     */
    private void shareToWhatsApp(View view) {
        try {
            appInstalled = isPackageInstalled("com.whatsapp");
            if (appInstalled) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setPackage("com.whatsapp");
                intent.putExtra(Intent.EXTRA_STREAM, shareUri);
                intent.setType(mimeType);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                this.startActivity(intent);
            } else {
                Toast.makeText(this.getApplicationContext(), getString(R.string.whatsapp_content), Toast.LENGTH_LONG).show();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
    /**
     * No package is set, so the chooser lists every app that accepts an image/png stream; no
     * installation check is needed.
     */
    private void shareViaChooser(View view) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, shareUri);
            intent.setType(mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            this.startActivity(Intent.createChooser(intent, "Share Via..."));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
    /**
     * isFullScreen is set before the transaction so onSaveInstanceState records it. A new
     * ExpandImageDialog is built on each call; its class name becomes the back-stack name that
     * onBackPressed and onCreate pop by. Adding over android.R.id.content places it above the
     * whole window content while this layout stays underneath.
     */
    private void showFullScreenFragment() {
        try {
            this.isFullScreen = true;
            FragmentManager fragmentManager = getSupportFragmentManager();
            fullScreenFragment = new ExpandImageDialog();
            fragmentTag = fullScreenFragment.getClass().getName();
            fullScreenFragment.setImageUri(shareUri);
            fullScreenFragment.setSingleImage(isFrom);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.add(android.R.id.content, fullScreenFragment).addToBackStack(fragmentTag).commit();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
    /**
     * Adds nothing to the default handling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // With entries on the back stack, popBackStackImmediate runs with fragmentTag, then default back handling, and the
            // full-screen flag is cleared.
            int totalCount = fragmentManager.getBackStackEntryCount();
            if (totalCount > 0) {
                // With flags 0, popBackStackImmediate removes only the entries above the one named
                // fragmentTag and keeps that entry; the following super.onBackPressed pops the
                // remaining top entry, so the two together close the full-screen fragment.
                fragmentManager.popBackStackImmediate(fragmentTag, 0);
                super.onBackPressed();
                isFullScreen = false;
            } else {
                // With no fragment open, a non-empty deletedMedia list makes the activity finish
                // through scheduleResultAndFinish instead of the default back action; the
                // slide-right animation is applied in both cases.
                if (deletedMedia.size() > 0) {
                    this.scheduleResultAndFinish();
                } else {
                    super.onBackPressed();
                }
                this.overridePendingTransition(R.anim.slide_right_out_pending, R.anim.slide_right_in_pending);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
    /**
     * Builds the single-image share screen, restores state, and wires every button. Saved state
     * takes precedence over the intent extras.
     */
    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_main_share);
        // Enter animation slides from the left, mirroring the slide-right used when leaving.
        overridePendingTransition(R.anim.slide_left_in_pending, R.anim.slide_left_out_pending);
        try {
            weakActivity = new WeakReference<>(this);
            mimeType = "image/png";
            CardView fbCardView = findViewById(R.id.face_book_constraint_layout);
            CardView whatsAppCardView = findViewById(R.id.whats_app_constraint_layout);
            CardView instCardView = findViewById(R.id.inst_constraint_layout);
            CardView twitterCardView = findViewById(R.id.twitter_constraint_layout);
            CardView moreCardView = findViewById(R.id.more_constraint_layout);
            ImageView imageView = findViewById(R.id.share_image_view);
            ImageView expandImageView = findViewById(R.id.expand_image_share);
            ImageView deleteImageView = findViewById(R.id.delete);
            ImageView homeImageView = findViewById(R.id.home);
            viewPager = findViewById(R.id.viewpager);
            indicator = findViewById(R.id.indicator);
            FrameLayout adContainer = findViewById(R.id.popup_ad_placeholder);
            ConstraintLayout nativeParent = findViewById(R.id.nativeParent);
            // The ad placeholder and native container are hidden on this screen.
            adContainer.setVisibility(View.GONE);
            nativeParent.setVisibility(View.GONE);
            if (savedInstanceState != null) {
                media = savedInstanceState.getParcelable("media_object");
                position = savedInstanceState.getInt("position");
                isFrom = savedInstanceState.getBoolean("isFrom");
                isFullScreen = savedInstanceState.getBoolean("isFullScreenFragment");
            } else {
                // If the intent has no extras, requireNonNull throws; the outer catch then skips
                // everything after it, including the click listeners.
                media = Objects.requireNonNull(getIntent().getExtras()).getParcelable("media_object");
                position = getIntent().getIntExtra("position", 0);
                isFrom = getIntent().getBooleanExtra("isFrom", false);
            }
            try {
                // Single-image layout: the pager, its indicator and the delete button are hidden
                // while the plain ImageView shows the picture.
                imageView.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.GONE);
                indicator.setVisibility(View.GONE);
                deleteImageView.setVisibility(View.GONE);
                // shareUri is parsed from the media path; with a null media it keeps its prior
                // value, which is null on a new instance.
                if (media != null) {
                    shareUri = Uri.parse(media.getPath());
                }
                Glide.with(getApplicationContext()).load(shareUri).into(imageView);
                // After recreation in full-screen state, the full-screen fragment is shown again.
                // popBackStackImmediate runs first when the back stack is not empty.
                if (isFullScreen) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    int totalCount = fragmentManager.getBackStackEntryCount();
                    if (totalCount > 0) {
                        // fragmentTag is not saved, so after recreation it is null, and
                        // popBackStackImmediate with a null name pops only the top entry before a
                        // new fragment is added.
                        fragmentManager.popBackStackImmediate(fragmentTag, 0);
                    }
                    this.showFullScreenFragment();
                }
                expandImageView.setVisibility(View.VISIBLE);
                expandImageView.setOnClickListener(this::onExpandClicked);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // The inner try keeps image-loading failures from stopping these listeners from being
            // registered.
            fbCardView.setOnClickListener(this::shareToFacebook);
            whatsAppCardView.setOnClickListener(this::shareToWhatsApp);
            twitterCardView.setOnClickListener(this::shareToTwitter);
            moreCardView.setOnClickListener(this::shareViaChooser);
            instCardView.setOnClickListener(this::shareToInstagram);
            homeImageView.setOnClickListener(this::goHome);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears and drops the weak self-reference after the base class has torn down.
        try {
            if (weakActivity != null) {
                weakActivity.clear();
                weakActivity = null;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            outState.putBoolean("isFrom",isFrom);
            outState.putBoolean("isFullScreenFragment", isFullScreen);
            outState.putParcelable("media_object", media);
            // In full-screen mode the fragment's own position is saved instead of the field; if
            // that fragment reference is null, no position is written and the restored value
            // defaults to 0.
            if (isFullScreen) {
                if (fullScreenFragment != null) {
                    outState.putInt("position", fullScreenFragment.getPosition());
                }
            } else {
                outState.putInt("position", position);
            }
            // Mirrors deletedMedia into the repository so the list outlives this instance.
            MediaRepository.getInstance().setDeletedMedia(deletedMedia);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
    /**
     * Preference changes are ignored; the body is empty.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }
    /**
     * Items to report back as deleted; its size decides whether back returns a result.
     */
    private final ArrayList<Media> deletedMedia = new ArrayList<>();
    private Media media;
    private ExpandImageDialog fullScreenFragment;
    /**
     * Overwritten by each app-specific share handler with its latest installation check.
     */
    private boolean appInstalled;
    /**
     * True while the full-screen fragment is shown; saved and restored to reopen it after
     * recreation.
     */
    private boolean isFullScreen;
    /**
     * Read from the intent or bundle, saved again, and passed to the fragment via setSingleImage.
     */
    private boolean isFrom;
    private int position;
    private LoopingViewPager viewPager;
    private PageIndicatorView indicator;
    private Uri shareUri;
    /**
     * Back-stack name of the current full-screen fragment; null until showFullScreenFragment runs.
     */
    private String fragmentTag;
    private String mimeType;

    /**
     * Created in onCreate and cleared in onDestroy.
     */
    private WeakReference<LandScapeMyShareActivity>weakActivity;
}
