/*
 * Main screen of the app: it builds the coloured title, the auto-cycling banner slider, the
 * navigation drawer and the card and tile buttons, then sends the user on to shape selection or to
 * the saved-creations screen after PermissionHelper has checked permissions. selectedAction
 * records which card was tapped (1 photo shapes, 2 creations, 3 video shapes), so
 * onRequestPermissionsResult can resume that action after the system dialog. Ads run alongside
 * this work. setupAdFrame schedules placeNativeAd after a delay, checkAndLoadAds starts an
 * ExitAdLoader thread whose success sets the static exitAdsReady flag, and requestConsent covers
 * the screen with a blocker until the consent form is dismissed. Back either closes the drawer or
 * opens ExitActivity with request code 40, and its result finishes this activity.
 */
package quanero.apps.weddingcardmaker.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.ump.FormError;
import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType;
import com.smarteist.autoimageslider.SliderAnimations;
import com.smarteist.autoimageslider.SliderView;
import com.smarteist.autoimageslider.SliderViewAdapter;

import consent.ConsentManager;
import listeners.InterstitialListener;
import nativeads.NativeAdProvider;
import permissions.PermissionHelper;
import quanero.apps.weddingcardmaker.CustomScrollView;
import quanero.apps.weddingcardmaker.NetworkUtils;
import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.UiUtils;
import quanero.apps.weddingcardmaker.application.WeddingCardMakerApplication;
import quanero.apps.weddingcardmaker.creation.CreationDisplay;
import quanero.apps.weddingcardmaker.exitpage_new.ExitActivity;
import quanero.apps.weddingcardmaker.exitpage_new.ExitAdLoader;
import quanero.apps.weddingcardmaker.utils.ScreenUtils;

public class Launcher extends AppCompatActivity {

    /**
     * Drawable ids shown by the slider, in this order; the array length is the slider's page count
     * through ImageSliderAdapter.getCount.
     */
    private static final int[] bannerImages = {
            R.drawable.banner1,
            R.drawable.banner2,
            R.drawable.banner3
    };
    /**
     * Ad delivered by the loadNativeAd callback and kept by onNativeAdLoaded; onDestroy destroys
     * it and clears the field.
     */
    private NativeAd nativeAd;
    private FrameLayout adFrameLayout;
    /**
     * Provider fetched from the ads manager in placeNativeAd; when it is non-null its ad is shown
     * at once instead of a new one being loaded.
     */
    private NativeAdProvider nativeAdHolder;
    /**
     * Ad taken from nativeAdHolder in placeNativeAd; onDestroy only drops the reference.
     */
    private NativeAd nativeAdSecond;
    /**
     * Root of the ad_unified layout inflated in onNativeAdLoaded; nativeAdView is looked up inside
     * it.
     */
    private View adRootView;
    /**
     * Holds the ad view found by whichever of placeNativeAd or onNativeAdLoaded ran last;
     * showAdInLayout fills this field.
     */
    private NativeAdView nativeAdView;
    /**
     * Exit-ad loader currently tracked; startExitAdLoad cancels it before replacing it, and
     * onDestroy cancels it and joins it briefly.
     */
    private ExitAdLoader adLoaderThread;
    /**
     * Kept in step by the drawer listener; onBackPressed reads it to decide between closing the
     * drawer and leaving.
     */
    private boolean drawerOpen;
    /**
     * Main content scroller, whose scrolling is switched off while the drawer is opened from the
     * hamburger button.
     */
    private CustomScrollView scrollView;
    private DrawerLayout drawerLayout;
    private NestedScrollView drawerScrollView;
    /**
     * 0 until a card is tapped, then 1 for photo shapes, 2 for creations and 3 for video shapes;
     * onRequestPermissionsResult replays the matching action.
     */
    private int selectedAction;
    /**
     * Collects the subscriptions made by openCreationDisplay so that onDestroy can cancel them;
     * the field is null after onDestroy.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Reset to false by findExistingCreations on the io thread and overwritten with its result in
     * onNext on the main thread.
     */
    private boolean showBannerAd;
    /**
     * 0 means images were found or nothing was found, and 1 means only videos were found;
     * findExistingCreations writes it on the io thread and onNext sends it as current_fragment.
     */
    private int mediaType;
    /**
     * Full-screen overlay that stays visible while a consent request is pending.
     */
    private FrameLayout blockerLayout;

    private InterstitialListener interstitialHolder;
    /**
     * Static, so it outlives this activity instance; set to true by startExitAdLoad's listener and
     * never reset in this class.
     */
    static boolean exitAdsReady;

    @Override
    @SuppressLint("CutPasteId")
    protected void onCreate(Bundle bundle) {
        // PermissionHelper is set up with the app name before the layout exists; every later step
        // sits in one try, so an exception logs and skips all remaining wiring while the activity
        // stays on screen.
        super.onCreate(bundle);

        PermissionHelper.init(this, getString(R.string.app_name));
        setContentView(R.layout.launcher);

        try {
            blockerLayout = findViewById(R.id.blocker_layout);
            // The banner size goes to the ads manager before any ad setup in this method or in
            // requestConsent.
            setAdaptiveBannerSize();

            scrollView = findViewById(R.id.scroll_view);
            drawerLayout = findViewById(R.id.drawer_layout);
            drawerScrollView = findViewById(R.id.drawer_scrollview);

            // Each word is wrapped in its own font tag; the same markup is parsed by Html.fromHtml
            // into both the drawer title and the main title.
            String appParts = formatColoredText("Wedding", "#C51717") + " " + formatColoredText("Card", "#f7bf12") + " " + formatColoredText("Maker", "#008631");
            TextView title = findViewById(R.id.app_name);
            TextView mainTitle = findViewById(R.id.main_title);
            title.setText(Html.fromHtml(appParts));
            mainTitle.setText(Html.fromHtml(appParts));

            AppCompatImageView hamburger = findViewById(R.id.navigation);
            hamburger.setOnClickListener(this::openDrawerAndLockScroll);

            final SliderView sliderView = findViewById(R.id.imageSlider);
            // The adapter gets the application context, which it uses only for the item-click
            // toast.
            ImageSliderAdapter adapter = new ImageSliderAdapter(getApplicationContext(), bannerImages);

            sliderView.setSliderAdapter(adapter);
            sliderView.setIndicatorAnimation(IndicatorAnimationType.DROP);
            sliderView.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION);
            sliderView.setAutoCycleDirection(SliderView.AUTO_CYCLE_DIRECTION_BACK_AND_FORTH);
            sliderView.setIndicatorSelectedColor(Color.WHITE);
            sliderView.setIndicatorUnselectedColor(Color.GRAY);
            sliderView.setScrollTimeInSec(3); //set scroll delay in seconds :
            sliderView.setAutoCycle(true);
            sliderView.startAutoCycle();

            // The slider has a measured width only after a layout pass, so the height adjustment
            // is posted; called directly here, getMeasuredWidth would still be 0 and the height
            // would become 0.
            sliderView.post(() -> {
                adjustSliderHeight(sliderView);
            });

            // A second launcher instance started on top of an existing task is dropped
            if (!isTaskRoot()) {
                final Intent intent = getIntent();
                final String intentAction = intent.getAction();
                // Only a MAIN intent in the LAUNCHER category is dropped; any other intent
                // reaching a non-root instance carries on with the setup below.
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                    finish();
                    return;
                }
            }

            // Only onDrawerOpened and onDrawerClosed have bodies. The first records the open state,
            // the second clears it and turns main scrolling back on after openDrawerAndLockScroll
            // turned it off.
            drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerOpened(View drawerView) {
                    drawerOpen = true;
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    drawerOpen = false;
                    scrollView.setEnableScrolling(true);
                }

                @Override
                public void onDrawerStateChanged(int newState) {

                }

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {

                }
            });

            // Also run again from requestConsent's callback the first time ads become allowed,
            // which rebuilds the ad frame.
            setupAdFrame();

            // Six promo tiles, each opening a store listing through the same market-link pattern.
            findViewById(R.id.ad1).setOnClickListener(this::openBirthdayWishesApp);
            findViewById(R.id.ad2).setOnClickListener(this::openVoiceDiaryApp);
            findViewById(R.id.ad3).setOnClickListener(this::openDiaryApp);
            findViewById(R.id.ad4).setOnClickListener(this::openRomanticFramesApp);
            findViewById(R.id.ad5).setOnClickListener(this::openFunnyPhotoEditorApp);
            findViewById(R.id.ad6).setOnClickListener(this::openVoiceChangerApp);

            // Ads start here only if the permissions are already held; otherwise checkAndLoadAds
            // runs later from onRequestPermissionsResult, after a grant or a READ, WRITE or
            // READ_13_IMAGE denial.
            if (PermissionHelper.hasPermissions(this)) {
                checkAndLoadAds();
            }

            // The home entry only closes the drawer, after a short delay.
            findViewById(R.id.home).setOnClickListener(this::goHome);
            findViewById(R.id.share).setOnClickListener(this::shareApp);
            findViewById(R.id.rate).setOnClickListener(this::rateApp);
            findViewById(R.id.card4).setOnClickListener(this::openStoreListing);
            findViewById(R.id.more).setOnClickListener(this::openMoreApps);

            findViewById(R.id.card1).setOnClickListener(this::openPhotoShapes);
            findViewById(R.id.card2).setOnClickListener(this::openVideoShapes);
            // The creations card uses an inline callback; openCreationDisplay is reached either
            // here when permissions are granted or from onRequestPermissionsResult after the
            // dialog.
            findViewById(R.id.card3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set before the check so that, if a dialog is shown, the result handler knows
                    // to open the creations screen.
                    selectedAction = 2;
                    PermissionHelper.checkPermissions(Launcher.this, new PermissionHelper.PermissionCallback() {
                        @Override
                        public void onGranted() {
                            openCreationDisplay();
                        }
                    });
                }
            });

            // Consent is requested last, after the first setupAdFrame has been scheduled; a later
            // grant triggers setupAdFrame a second time.
            requestConsent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds an HTML font tag with an unquoted colour attribute, for example ("Card", "#f7bf12")
     * gives <font color=#f7bf12>Card</font>, which Html.fromHtml then renders.
     */
    private String formatColoredText(String text, String color) {
        return "<font color=" + color + ">" + text + "</font>";
    }

    /**
     * Emits one empty string that starts openCreationDisplay's chain; findExistingCreations
     * ignores the value.
     */
    private static Observable<String> emptyStringObservable() {
        return Observable.just("");
    }


    /**
     * Sets the slider height to width / 2.18, cut down to an int; for example a width of 1080 px
     * gives 495.4, so the height becomes 495 px.
     */
    private static void adjustSliderHeight(SliderView sliderView) {
        try {
            float height = sliderView.getMeasuredWidth() / 2.18F;
            ViewGroup.LayoutParams params = sliderView.getLayoutParams();
            params.height = (int) height;
            sliderView.setLayoutParams(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scrolling is turned off first and stays off until the drawer listener's onDrawerClosed turns
     * it back on.
     */
    private void openDrawerAndLockScroll(View view) {
        scrollView.setEnableScrolling(false);
        drawerLayout.openDrawer(drawerScrollView);
    }


    /**
     * Sends a plain-text share with the app's store link through a system chooser, so the user
     * picks the target app.
     */
    private void shareApp(View view) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Photo Frames");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "\nTry this application\n\n"
                + "https://play.google.com/store/apps/details?id=" + "quanero.apps.weddingcardmaker" + "\n\n");
        startActivity(Intent.createChooser(shareIntent, "choose one"));
    }

    /**
     * Tries the market: scheme first; if no activity handles it, opens R.string.rate_link instead,
     * and if that also has no handler, shows the no_app_found toast. Any other exception is only
     * logged.
     */
    private void rateApp(View view) {
        try {
            Uri uri = Uri.parse("market://details?id=quanero.apps.weddingcardmaker");
            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            try {
                Uri uri = Uri.parse(getString(R.string.rate_link));
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(myAppLinkToMarket);
            } catch (ActivityNotFoundException e1) {
                e1.printStackTrace();
                Toast.makeText(Launcher.this, getString(R.string.no_app_found), Toast.LENGTH_SHORT).show();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same market-then-rate_link fallback as rateApp, bound to the card4 tile.
     */
    private void openStoreListing(View view) {
        try {
            Uri uri = Uri.parse("market://details?id=quanero.apps.weddingcardmaker");
            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            try {
                Uri uri = Uri.parse(getString(R.string.rate_link));
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(myAppLinkToMarket);
            } catch (ActivityNotFoundException e1) {
                e1.printStackTrace();
                Toast.makeText(Launcher.this, getString(R.string.no_app_found), Toast.LENGTH_SHORT).show();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens R.string.more_link with ACTION_VIEW; any failure, including a missing handler, is only
     * logged and no toast is shown.
     */
    private void openMoreApps(View view) {
        try {
            Uri uri = Uri.parse(getString(R.string.more_link));
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(browserIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openPhotoShapes(View view) {
        // Recorded before the check so that onRequestPermissionsResult can replay this action;
        // PhotoShapeListener covers the case where permissions are already granted.
        selectedAction = 1;
        PermissionHelper.checkPermissions(this, new PhotoShapeListener(this));
    }

    /**
     * Same as openPhotoShapes for video creation, with selectedAction 3 and PhotoVideoShapeListener.
     */
    private void openVideoShapes(View view) {
        selectedAction = 3;
        PermissionHelper.checkPermissions(this, new PhotoVideoShapeListener(this));
    }

    /**
     * Opens another app's market listing; on ActivityNotFoundException it calls startActivity
     * again with the same market URI, and if that throws too it shows no_app_found. The next five
     * tile handlers follow this pattern, each with its own package id.
     */
    private void openBirthdayWishesApp(View view) {
        try {
            Uri uri = Uri.parse("market://details?id=" + "com.visu.birthday.wishes.maker");
            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            try {
                Uri uri = Uri.parse("market://details?id=" + "com.visu.birthday.wishes.maker");
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(myAppLinkToMarket);
            } catch (ActivityNotFoundException e1) {
                e1.printStackTrace();
                Toast.makeText(Launcher.this, getString(R.string.no_app_found), Toast.LENGTH_SHORT).show();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same open, retry, then toast pattern as openBirthdayWishesApp, for the ad2 tile.
     */
    private void openVoiceDiaryApp(View view) {
        try {
            Uri uri = Uri.parse("market://details?id=" + "com.visu.voicediary");
            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            try {
                Uri uri = Uri.parse("market://details?id=" + "com.visu.voicediary");
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(myAppLinkToMarket);
            } catch (ActivityNotFoundException e1) {
                e1.printStackTrace();
                Toast.makeText(Launcher.this, getString(R.string.no_app_found), Toast.LENGTH_SHORT).show();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as openBirthdayWishesApp, for the ad3 tile.
     */
    private void openDiaryApp(View view) {
        try {
            Uri uri = Uri.parse("market://details?id=" + "com.visu.diary");
            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            try {
                Uri uri = Uri.parse("market://details?id=" + "com.visu.diary");
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(myAppLinkToMarket);
            } catch (ActivityNotFoundException e1) {
                e1.printStackTrace();
                Toast.makeText(Launcher.this, getString(R.string.no_app_found), Toast.LENGTH_SHORT).show();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as openBirthdayWishesApp, for the ad4 tile.
     */
    private void openRomanticFramesApp(View view) {
        try {
            Uri uri = Uri.parse("market://details?id=" + "com.app2game.romantic.photo.frames");
            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            try {
                Uri uri = Uri.parse("market://details?id=" + "com.app2game.romantic.photo.frames");
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(myAppLinkToMarket);
            } catch (ActivityNotFoundException e1) {
                e1.printStackTrace();
                Toast.makeText(Launcher.this, getString(R.string.no_app_found), Toast.LENGTH_SHORT).show();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as openBirthdayWishesApp, for the ad5 tile.
     */
    private void openFunnyPhotoEditorApp(View view) {
        try {
            Uri uri = Uri.parse("market://details?id=" + "bestfreelivewallpapers.funny_photo_editor");
            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            try {
                Uri uri = Uri.parse("market://details?id=" + "bestfreelivewallpapers.funny_photo_editor");
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(myAppLinkToMarket);
            } catch (ActivityNotFoundException e1) {
                e1.printStackTrace();
                Toast.makeText(Launcher.this, getString(R.string.no_app_found), Toast.LENGTH_SHORT).show();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as openBirthdayWishesApp, for the ad6 tile.
     */
    private void openVoiceChangerApp(View view) {
        try {
            Uri uri = Uri.parse("market://details?id=" + "com.visu.funny.voice.changer");
            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            try {
                Uri uri = Uri.parse("market://details?id=" + "com.visu.funny.voice.changer");
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(myAppLinkToMarket);
            } catch (ActivityNotFoundException e1) {
                e1.printStackTrace();
                Toast.makeText(Launcher.this, getString(R.string.no_app_found), Toast.LENGTH_SHORT).show();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases ads and subscriptions. disposables is set to null after dispose(), so openCreationDisplay
     * must not run once this has returned.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // All releases share one try, so an exception in an earlier step skips the later ones,
        // including the ads manager notification; only the loader thread has its own inner try.
        try {
            if (nativeAd != null) {
                // The ad is destroyed and the field cleared, so later code sees null instead of a
                // released ad.
                nativeAd.destroy();
                nativeAd = null;
            }
            if (nativeAdView != null) {
                nativeAdView.destroy();
                nativeAdView = null;
            }
            if (nativeAdHolder != null) {
                nativeAdHolder = null;
            }
            if (nativeAdSecond != null) {
                nativeAdSecond = null;
            }
            if (adLoaderThread != null) {
                try {
                    // Cancelled first, so the short join does not hold the UI thread on a download.
                    adLoaderThread.cancelLoading();
                    // Waits at most 200 ms; an InterruptedException is caught and logged by the
                    // inner catch, and the field is cleared either way.
                    adLoaderThread.join(200);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                adLoaderThread = null;
            }

            if (interstitialHolder != null) {
                interstitialHolder = null;
            }

            if (disposables != null) {
                // Disposing cancels any findExistingCreations run still pending, so its onNext can
                // no longer start CreationDisplay.
                disposables.dispose();
                disposables = null;
            }

            // The ads manager is told last, after this activity has dropped its own ad references.
            WeddingCardMakerApplication.getInstance().getAdsManager().onLauncherDestroyed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Feeds the slider from drawable resource ids. getCount returns the count, onCreateViewHolder
     * inflates a page view, and onBindViewHolder loads images[position] into it with Glide and
     * attaches a click toast.
     */
    private class ImageSliderAdapter extends SliderViewAdapter<ImageSliderAdapter.ImageSliderViewHolder> {
        /**
         * Resource ids indexed directly by position; getCount returns this length, so the slider
         * only asks for valid positions.
         */
        private final int[] images;
        /**
         * Application context passed in by Launcher, used only for the click toast.
         */
        private final Context context;

        public ImageSliderAdapter(Context context, int[] images) {
            this.context = context;
            this.images = images;
        }


        @Override
        public ImageSliderViewHolder onCreateViewHolder(ViewGroup parent) {
            // Inflated with a null parent, so the item root's layout_ attributes are not applied
            // against the slider.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_slider_layout_item, null);
            return new ImageSliderViewHolder(itemView);
        }

        private void onItemClick(int position, View v) {
            // Toast naming the zero-based page index that was tapped.
            Toast.makeText(context, "This is item in position " + position, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onBindViewHolder(ImageSliderViewHolder viewHolder, final int position) {
            // Glide loads the drawable id at this position into the page's image view, tied to the
            // application context rather than the activity.
            Glide.with(getApplicationContext())
                    .load(images[position])
                    .into(viewHolder.imageView);

            // The listener captures this binding's position; rebinding the holder to another page
            // replaces it.
            viewHolder.rootView.setOnClickListener(v -> {
                onItemClick(position, v);
            });
        }

        @Override
        public int getCount() {
            return images.length;
        }

        /**
         * Caches the page's image view and root view so that binding does not repeat findViewById.
         */
        private class ImageSliderViewHolder extends SliderViewAdapter.ViewHolder {
            ImageView imageView;
            View rootView;

            public ImageSliderViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.iv_auto_image_slider);
                rootView = itemView;
            }
        }
    }

    /**
     * If the activity is destroyed, finishing or being recreated, the new ad is destroyed right
     * away and never attached. Otherwise it is kept in nativeAd, a fresh ad_unified layout is
     * inflated, and showAdInLayout fills and shows it at the given height.
     */
    private void onNativeAdLoaded(int heightInPx, NativeAd nativeAd) {
        try {
            if (isDestroyed() || isFinishing() || isChangingConfigurations()) {
                nativeAd.destroy();
                return;
            }

            this.nativeAd = nativeAd;
            adRootView = getLayoutInflater().inflate(R.layout.ad_unified, null);

            nativeAdView = adRootView.findViewById(R.id.ad);

            showAdInLayout(adRootView, adFrameLayout, heightInPx);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without a network connection nothing starts, and this method does not retry later.
     */
    private void checkAndLoadAds() {
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            startExitAdLoad();
        }
    }

    /**
     * findExistingCreations sets mediaType, and its result arrives in onNext, which opens
     * CreationDisplay with both values. An error reaching onError opens nothing.
     */
    private void openCreationDisplay() {
        // The map step runs findExistingCreations on an io thread, observeOn brings the result
        // back to the main thread for startActivity, and add() lets onDestroy cancel it.
        disposables.add(emptyStringObservable()
                .map(this::findExistingCreations)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<Boolean>() {
                    @Override
                    protected void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onComplete() {


                    }

                    @Override
                    public void onNext(Boolean existingCreation) {
                        // true when any image or video exists in the app's gallery folders.
                        showBannerAd = existingCreation;

                        try {
                            final Intent intent = new Intent(getApplicationContext(), CreationDisplay.class);
                            intent.putExtra("show_banner_ad", showBannerAd);
                            // mediaType was set on the io thread during the map step, before this
                            // emission, so it matches the result; 0 for images or for nothing
                            // found, 1 for videos only.
                            intent.putExtra("current_fragment", mediaType);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable error) {
                    }
                }));

    }


    /**
     * Caps the ad frame and picks the ad height. With a cap of 300 dp at density 3 (900 px, 110 dp
     * = 330 px): a measured height of 1200 px resizes the frame to 900 and gives the ad 570; a
     * measured 800 px leaves the frame alone and gives 470. It then either shows the provider's
     * ready ad at once or loads common_native_id and continues in onNativeAdLoaded.
     */
    private void placeNativeAd(int adFrameHeight, int margin) {
        try {
            // Read after setupAdFrame's delay and post, by which time the frame has been laid out.
            int height = adFrameLayout.getMeasuredHeight();
            int heightToUse = height - ScreenUtils.dpToPx(110.0F, getApplicationContext());

            if (height > adFrameHeight) {
                heightToUse = adFrameHeight - ScreenUtils.dpToPx(110.0F, getApplicationContext());

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, adFrameHeight);
                // The replacement params center the frame inside its parent with equal margins on
                // all four sides.
                params.gravity = Gravity.CENTER;
                params.setMargins(margin, margin, margin, margin);
                adFrameLayout.setLayoutParams(params);
            }

            nativeAdHolder = WeddingCardMakerApplication.getInstance().getAdsManager().getNativeAdProvider();
            if (nativeAdHolder != null) {
                View adView = getLayoutInflater().inflate(R.layout.ad_unified, null);
                nativeAdView = adView.findViewById(R.id.ad);

                nativeAdSecond = nativeAdHolder.getNativeAd();
                WeddingCardMakerApplication.getInstance().getAdsManager().populateNativeAdView(nativeAdSecond, nativeAdView, heightToUse);

                // Cleared first so the frame never holds more than one ad view.
                adFrameLayout.removeAllViews();
                adFrameLayout.addView(adView);
                adFrameLayout.invalidate();
            } else {
                // Copied into a final local so the callback lambda can capture it.
                final int adHeight = heightToUse;
                WeddingCardMakerApplication.getInstance().getAdsManager().loadNativeAd(getString(R.string.common_native_id), ad -> {
                    onNativeAdLoaded(adHeight, ad);
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every call starts a new ExitAdLoader (cancelling the previous one). Only a successful load sets exitAdsReady, and a failure
     * changes nothing.
     */
    private void startExitAdLoad() {
        // A failure leaves exitAdsReady as it was, so an earlier success stays true.
        InterstitialListener listener = new InterstitialListener() {
            @Override
            public void onSuccess() {
                exitAdsReady = true;
            }

            @Override
            public void onFailure() {

            }
        };

        // The previous loader is only cancelled here, not joined, before the new thread replaces
        // it.
        if (adLoaderThread != null) {
            adLoaderThread.cancelLoading();
        }
        adLoaderThread = new ExitAdLoader(getApplicationContext(), listener);
        adLoaderThread.start();
    }

    /**
     * Static accessor, so other classes can read the flag without a Launcher instance.
     */
    public static boolean isExitAdsReady() {
        return exitAdsReady;
    }

    @Override
    public void onBackPressed() {
        // With the drawer open, back only closes it; otherwise ExitActivity opens with request
        // code 40, and onActivityResult finishes this screen whatever it returns.
        if (drawerOpen) {
            drawerLayout.closeDrawer(drawerScrollView);
        } else {
            Intent intent = new Intent(getApplicationContext(), ExitActivity.class);
            startActivityForResult(intent, 40);
            // The ads manager is marked as having an exit pending right after ExitActivity is
            // started.
            WeddingCardMakerApplication.getInstance().getAdsManager().setExitPending(true);
        }
    }

    private void closeDrawer() {
        drawerLayout.closeDrawer(drawerScrollView);
    }

    private void goHome(View view) {
        // The drawer closes 300 ms later on the main looper; the posted task holds this activity
        // until it runs.
        new Handler(Looper.getMainLooper()).postDelayed(this::closeDrawer, 300);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 40 finishes the launcher whatever resultCode ExitActivity returned.
        if (requestCode == 40) {
            try {
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            Uri mediaUri = null;
            if (data != null) {
                mediaUri = data.getParcelableExtra("image_uri");
            }
            Intent intent = new Intent(this, InvitationEditActivity.class);
            if (mediaUri != null) {
                intent.putExtra("img_uri", mediaUri.toString());
            }
            startActivity(intent);
        }
    }

    /**
     * The nativeAd and nativeAdView fields are filled, not views taken from the adView parameter,
     * so callers must set both fields first; adView is the root that gets attached.
     */
    private void showAdInLayout(View adView, FrameLayout adFrameLayout, int height) {
        try {
            WeddingCardMakerApplication.getInstance().getAdsManager().populateNativeAdView(nativeAd, nativeAdView, height);
            adFrameLayout.removeAllViews();
            adFrameLayout.addView(adView);
            adFrameLayout.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * If ads are already allowed, the blocker is simply hidden. Otherwise it stays up with a
     * white-tinted spinner until the form is dismissed, and dismissal hides it whatever formError
     * holds. The can_request_ads preference then makes the consent-update and setupAdFrame step
     * run only the first time ads become allowed, until that preference is cleared.
     */
    private void requestConsent() {
        try {
            if (!WeddingCardMakerApplication.getInstance().getConsentManager().canRequestAds()) {
                blockerLayout.setVisibility(View.VISIBLE);
                ProgressBar progressBar = findViewById(R.id.block_progress_bar);
                UiUtils.tintDrawable(progressBar.getIndeterminateDrawable(), getResources().getColor(R.color.white_color));
                WeddingCardMakerApplication.getInstance().getConsentManager().requestConsent(this, new ConsentManager.ConsentFormListener() {
                    @Override
                    public void onConsentFormDismissed(FormError formError) {
                        blockerLayout.setVisibility(View.GONE);
                        if (WeddingCardMakerApplication.getInstance().getConsentManager().canRequestAds()) {
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            boolean areAdsInitialized = preferences.getBoolean("can_request_ads", false);
                            if (!areAdsInitialized) {
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putBoolean("can_request_ads", true);
                                editor.apply();
                                WeddingCardMakerApplication.getInstance().getAdsManager().onConsentUpdated();
                                // Rebuilds the ad frame now that ads may be requested.
                                setupAdFrame();
                            }
                        }

                    }
                });
            } else {
                blockerLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // PermissionHelper chooses the callback; onAlreadyGranted delegates to onGranted, which
        // replays the action picked through selectedAction and then starts the exit-ad load.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults, new PermissionHelper.PermissionResultCallback() {
            @Override
            public void onGranted() {
                if (selectedAction == 1) {
                    try {
                        final Intent intent = new Intent(getApplicationContext(), SelectShapeActivity.class);
                        intent.putExtra("video_creation", false);
                        startActivity(intent);
                    } catch (Exception e) {
                        // Unlike PhotoShapeListener, a failed start here is rethrown as a
                        // RuntimeException instead of only being logged.
                        throw new RuntimeException(e);
                    }
                } else if (selectedAction == 2) {
                    openCreationDisplay();
                } else if (selectedAction == 3) {
                    try {
                        final Intent intent = new Intent(getApplicationContext(), SelectShapeActivity.class);
                        intent.putExtra("video_creation", true);
                        startActivity(intent);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }

                // Runs after any of the three actions, and also when selectedAction is still 0.
                Launcher.this.checkAndLoadAds();
            }

            @Override
            public void onAlreadyGranted() {
                onGranted();
            }

            @Override
            public void onDenied(PermissionHelper.PermissionType permissionType) {
                // Only these three denial types start the ad load; other denials do nothing.
                if (permissionType == PermissionHelper.PermissionType.READ || permissionType == PermissionHelper.PermissionType.WRITE || permissionType == PermissionHelper.PermissionType.READ_13_IMAGE) {
                    Launcher.this.checkAndLoadAds();
                }
            }

            @Override
            public void onDismissed() {
            }
        });
    }

    /**
     * Converts the screen width from pixels to dp for the adaptive banner; for example 1080 px at
     * density 2.625 gives 411.4, cut down to 411 dp. The anchored size for the current orientation
     * is stored in the ads manager.
     */
    private void setAdaptiveBannerSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        AdSize size = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getApplicationContext(), adWidth);
        WeddingCardMakerApplication.getInstance().getAdsManager().setBannerSize(size);
    }

    private void postPlaceNativeAd(int heightInPx, int margin) {
        // Posting to the frame's own queue puts placeNativeAd after its next layout pass, once its
        // measured height is set.
        adFrameLayout.post(() -> placeNativeAd(heightInPx, margin));
    }

    private void setupAdFrame() {
        // Looked up again on every call, so a second run from requestConsent uses the same frame
        // and replaces its content.
        adFrameLayout = findViewById(R.id.ad_frame_layout);
        FrameLayout rootAdFrameLayout = findViewById(R.id.ad_root_layout);
        // 300 dp cap for the frame and 3 dp margin, converted to pixels once; after 500 ms the
        // chain continues through postPlaceNativeAd and then placeNativeAd.
        int heightInPx = ScreenUtils.dpToPx(300.0F, getApplicationContext());
        int margin = ScreenUtils.dpToPx(3.0F, getApplicationContext());
        rootAdFrameLayout.postDelayed(() -> postPlaceNativeAd(heightInPx, margin), 500);
    }

    // Checks the app's gallery folders for saved images first, then videos; mediaType records which one was found
    private Boolean findExistingCreations(String str) {
        try {
            // Both outputs are reset on the io thread before querying, so a run that finds nothing
            // or throws leaves mediaType 0 and showBannerAd false.
            mediaType = 0;
            showBannerAd = false;
            // Both spellings of the folder name are matched with OR in the bucket selection.
            String[] selectionArgs = {"Wedding Card Maker",
                    "WEDDING CARD MAKER"};
            int count = 0;
            Cursor imageCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME}, MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=? OR " + MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=? ", selectionArgs,
                    MediaStore.Images.Media.DATE_TAKEN + " DESC");
            if (imageCursor != null) {
                try {
                    // Only the row count is used; the projection and sort order do not affect it.
                    count = imageCursor.getCount();
                    imageCursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Images take priority: if any exist, the video query is skipped and mediaType stays
            // 0.
            if (count > 0) {
                mediaType = 0;
                return true;
            }

            Cursor videoCursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME}, MediaStore.Video.Media.BUCKET_DISPLAY_NAME + "=? OR " + MediaStore.Video.Media.BUCKET_DISPLAY_NAME + "=? ", selectionArgs,
                    MediaStore.Video.Media.DATE_TAKEN + " DESC");
            if (videoCursor != null) {
                try {
                    // count is reused; it is still 0 from the image step if the video cursor is
                    // null, because reaching this point means no images were counted.
                    count = videoCursor.getCount();
                    videoCursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (count > 0) {
                // 1 tells CreationDisplay to start on videos, since only videos were found.
                mediaType = 1;
                return true;
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when neither folder has media or when an exception was caught.
        return false;
    }
}
