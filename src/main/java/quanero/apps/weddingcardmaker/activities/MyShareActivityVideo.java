/*
 * Shows a sharing screen for video in one of two modes, picked by the intent's "isFrom" extra: a
 * single video given as a URI string, shown as a thumbnail with a play button, or a looping pager
 * over a media list with a page indicator and a delete button. Each share button builds an
 * ACTION_SEND intent for either shareUri or the path of the list item under currentPosition - 1,
 * since pager item numbers run one above list indexes. Deleting goes through
 * MediaFileUtils.deleteMedia; a returned IntentSender starts a system confirmation (request
 * 40045), and onActivityResult repeats the delete once it is granted. Items removed during the
 * visit gather in deletedMedia and are sent back as the activity result when going back or when
 * the list runs empty. A native ad, preloaded or loaded on demand, fills a placeholder sized after
 * layout.
 */
package quanero.apps.weddingcardmaker.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;

import quanero.apps.weddingcardmaker.LoopingViewPager;
import quanero.apps.weddingcardmaker.MediaFileUtils;
import quanero.apps.weddingcardmaker.MediaRepository;
import quanero.apps.weddingcardmaker.NetworkUtils;
import quanero.apps.weddingcardmaker.PageIndicatorView;
import quanero.apps.weddingcardmaker.PreviewPagerAdapter;
import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.SingleFileScanner;
import quanero.apps.weddingcardmaker.VideoPreviewFragment;
import quanero.apps.weddingcardmaker.application.WeddingCardMakerApplication;
import quanero.apps.weddingcardmaker.media.Media;
import quanero.apps.weddingcardmaker.utils.ScreenUtils;

/**
 * Serves as the pager adapter's expand listener, which opens the in-place preview fragment, and as
 * the preview fragment's position callback, which moves the pager to the position the fragment
 * reports.
 */
public class MyShareActivityVideo extends AppCompatActivity implements PreviewPagerAdapter.ExpandListener, VideoPreviewFragment.PositionCallback {
    /**
     * Holds items removed in this visit, plus any item awaiting system confirmation; a cancelled
     * result removes that item again, and the list is handed back through MediaRepository and the
     * "deleted_list" extra.
     */
    private final ArrayList<Media> deletedMedia = new ArrayList<>();
    private final CompositeDisposable disposables = new CompositeDisposable();
    private View adContainerView;
    private AppCompatImageView deleteIcon;
    private Dialog deleteDialog;
    private FrameLayout popupAdPlaceholder;
    private nativeads.NativeAdProvider adCache;
    private NativeAd preloadedNativeAd;
    private NativeAd loadedNativeAd;
    private NativeAdView nativeAdView;
    private LoopingViewPager viewPager;
    private PageIndicatorView indicatorView;
    private PreviewPagerAdapter mediaAdapter;
    /**
     * In single-video mode sharePath is parsed into shareUri, which every share intent and the
     * preview fragment then use.
     */
    private String sharePath;
    private Uri shareUri;
    private ImageView shareImageView;
    /**
     * True selects single-video mode; false selects the pager, the delete dialog and list-based
     * sharing.
     */
    private boolean isFromSource;
    /**
     * Pager item number of the shown item, one above its index in mediaList, so list lookups
     * subtract 1.
     */
    private int currentPosition;
    /**
     * Saved in the instance state so the full-screen view is opened again after the activity is
     * recreated.
     */
    private boolean isFullScreenShown;
    private String fragmentTag;
    private VideoPreviewFragment fullScreenFragment;
    private ArrayList<Media> mediaList;
    private String mimeType;
    /**
     * The item chosen for deletion, kept across the system confirmation so onActivityResult can
     * delete it and so a cancel can take it back out of deletedMedia.
     */
    private Media pendingMedia;
    private boolean isAppInstalled;
    /**
     * Handed to the adapter, the media helpers and the dialog instead of this.
     */
    private WeakReference<MyShareActivityVideo> activityRef;

    /**
     * Treats any exception from the package lookup, such as the package not being found, as not
     * installed.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        boolean installed;
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
            installed = true;
        } catch (Exception e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Emits one empty string so loadMediaAdapter can run as the map step of an Rx chain.
     */
    private Observable<String> emptyStringObservable() {
        return Observable.just("");
    }

    /**
     * Play handler in single-video mode; opens the preview fragment over this screen.
     */
    private void onPlayClick(View view) {
        showFullScreenFragment();
    }

    /**
     * In list mode the stream is the path of list item currentPosition - 1 parsed as a URI; with
     * currentPosition 0 that index is -1, so get throws and the inner catch logs it. The intent
     * targets the app's package directly and grants read access to the URI.
     */
    private void shareToInstagram(View view) {
        try {
            isAppInstalled = isPackageInstalled("com.instagram.android");
            if (isAppInstalled) {
                try {
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    share.setPackage("com.instagram.android");
                    if (!isFromSource) {
                        share.putExtra(Intent.EXTRA_STREAM, Uri.parse(mediaList.get(currentPosition - 1).getPath()));
                    } else {
                        share.putExtra(Intent.EXTRA_STREAM, shareUri);
                    }
                    share.setType(mimeType);
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(share);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Instagram is not currently installed on your phone", Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The dialog is built only in list mode, the only mode in which the delete icon is visible.
     */
    private void showDeleteDialog(View view) {
        try {
            if (!deleteDialog.isShowing()) deleteDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks for null because it runs from a delayed post, possibly after the dialog is already
     * gone.
     */
    private void dismissDialogSafely() {
        try {
            if (deleteDialog != null && deleteDialog.isShowing()) {
                deleteDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing Launcher to the front and drops the activities
     * above it; this screen then finishes with a slide-out animation.
     */
    private void goHome(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), Launcher.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_right_out_pending, R.anim.slide_right_in_pending);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the shown item. Pager item 0 maps to list index 0, and any higher item n maps to n -
     * 1.
     */
    private void confirmDelete(View view) {
        try {
            int listIndex;
            if (viewPager.getCurrentItem() > 0) {
                listIndex = viewPager.getCurrentItem() - 1;
            } else {
                listIndex = 0;
            }
            // The item is recorded as deleted before the outcome is known; a RESULT_CANCELED in
            // onActivityResult removes it again.
            pendingMedia = mediaList.get(listIndex);
            deletedMedia.add(pendingMedia);

            // A non-null sender means the system has to confirm the deletion first
            IntentSender sender = MediaFileUtils.deleteMedia(activityRef.get(), pendingMedia);
            if (sender == null) {
                try {
                    // The item is looked up by equality rather than reusing listIndex; its path is
                    // read before removal so the file scanner can be told about it.
                    int index = mediaList.indexOf(pendingMedia);
                    String mediaPath = mediaList.get(index).getPath();
                    mediaList.remove(index);
                    new SingleFileScanner(activityRef.get(), mediaPath);
                    pendingMedia = null;
                    // After removal, an index past the new end wraps to the first item, and ++listIndex
                    // turns the list index back into a pager item. Example: with three items,
                    // deleting index 2 leaves size 2, so listIndex becomes 0 and the pager moves to
                    // item 1.
                    if (listIndex >= mediaList.size()) listIndex = 0;
                    mediaAdapter.setItems(mediaList);
                    viewPager.setCurrentItem(++listIndex);
                    indicatorView.setCount(viewPager.getIndicatorCount());
                    Toast.makeText(getApplicationContext(), getString(R.string.delete_successfully), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // Request code 40045 is matched in onActivityResult, which repeats the delete
                    // once the user has agreed.
                    startIntentSenderForResult(sender, 40045, null, 0, 0, 0, null);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Closes the dialog after 100 ms on the main thread, whichever branch ran.
        new Handler(Looper.getMainLooper()).postDelayed(this::dismissDialogSafely, 100);

        // An empty list ends the screen with the deleted items as result; while the system
        // confirmation is pending the item is still in the list, so this does not fire then.
        if (mediaList.size() == 0) {
            returnDeletedResult();
        }
    }

    /**
     * Behaves the same as onCloseDialog; one serves the dialog's No button, the other its close
     * icon.
     */
    private void onCancelDelete(View view) {
        try {
            if (deleteDialog.isShowing()) deleteDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onCloseDialog(View view) {
        try {
            if (deleteDialog.isShowing()) deleteDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Play handler in list mode; opens VideoFullScreenActivity for the current item rather than
     * the preview fragment.
     */
    private void onPlayVideoClick(View view) {
        openVideoFullScreen();
    }

    /**
     * Picks the stream the same way as the other share targets, but passes the package-bound
     * intent through a chooser and sets no read-grant flag.
     */
    private void shareToFacebook(View view) {
        try {
            isAppInstalled = isPackageInstalled("com.facebook.katana");
            if (isAppInstalled) {
                try {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    if (!isFromSource) {
                        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(mediaList.get(currentPosition - 1).getPath()));
                    } else {
                        shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                    }
                    shareIntent.setType(mimeType);
                    shareIntent.setPackage("com.facebook.katana");
                    startActivity(Intent.createChooser(shareIntent, "Share Image"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Facebook is not currently installed on your phone", Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Has no inner try, so an out-of-range list index is caught by the outer catch.
     */
    private void shareToWhatsApp(View view) {
        try {
            isAppInstalled = isPackageInstalled("com.whatsapp");
            if (isAppInstalled) {
                Intent whatsappIntent = new Intent();
                whatsappIntent.setAction(Intent.ACTION_SEND);
                whatsappIntent.setPackage("com.whatsapp");
                if (!isFromSource) {
                    whatsappIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(mediaList.get(currentPosition - 1).getPath()));
                } else {
                    whatsappIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                }
                whatsappIntent.setType(mimeType);
                whatsappIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(whatsappIntent);
            } else {
                Toast.makeText(getApplicationContext(), "WhatsApp is not currently installed on your phone", Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the intent straight to the app's package without a chooser or a read-grant flag.
     */
    private void shareToTwitter(View view) {
        try {
            isAppInstalled = isPackageInstalled("com.twitter.android");
            if (isAppInstalled) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                if (!isFromSource) {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(mediaList.get(currentPosition - 1).getPath()));
                } else {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                }
                shareIntent.setType(mimeType);
                shareIntent.setPackage("com.twitter.android");
                startActivity(shareIntent);
            } else {
                Toast.makeText(getApplicationContext(), "Twitter is not currently installed on your phone", Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets no package, so the chooser offers every app that accepts the MIME type.
     */
    private void shareToMore(View view) {
        try {
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            if (!isFromSource) {
                share.putExtra(Intent.EXTRA_STREAM, Uri.parse(mediaList.get(currentPosition - 1).getPath()));
            } else {
                share.putExtra(Intent.EXTRA_STREAM, shareUri);
            }
            share.setType(mimeType);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, "Share Via..."));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs as the map step of loadMediaAsync: it switches the views to list mode and builds the
     * adapter over mediaList. The returned string is ignored, and errors are caught here so the
     * chain still completes.
     */
    private String loadMediaAdapter(String str) {
        try {
            if (deleteIcon.getVisibility() == View.GONE) {
                deleteIcon.setVisibility(View.VISIBLE);
            }
            viewPager.setVisibility(View.VISIBLE);
            indicatorView.setVisibility(View.VISIBLE);
            shareImageView.setVisibility(View.GONE);

            mediaAdapter = new PreviewPagerAdapter(activityRef.get(), mediaList, true, false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Builds the adapter in the map step and then, in onComplete on the main thread, attaches it,
     * selects currentPosition and wires the indicator. The subscription is held in disposables.
     * onNext and onError do nothing, so a failed chain leaves the pager without an adapter.
     */
    private void loadMediaAsync() {
        try {
            disposables.add(emptyStringObservable().map(activityRef.get()::loadMediaAdapter)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableObserver<String>() {
                        @Override
                        public void onNext(String str) {
                        }

                        @Override
                        protected void onStart() {
                            super.onStart();
                        }

                        @Override
                        public void onError(Throwable throwable) {
                        }

                        @Override
                        public void onComplete() {
                            try {
                                // The adapter must be set before setCurrentItem and before the
                                // indicator count is read, because the count comes from the
                                // pager's adapter.
                                viewPager.setAdapter(mediaAdapter);
                                viewPager.setCurrentItem(currentPosition);
                                indicatorView.setCount(viewPager.getIndicatorCount());
                                mediaAdapter.setExpandListener(activityRef.get());
                                // The indicator counts from 0 over list items, so it gets the list
                                // index currentPosition - 1.
                                indicatorView.setSelection(currentPosition - 1);

                                viewPager.setIndicatorPageChangeListener(new LoopingViewPager.OnIndicatorPageChangeListener() {
                                    @Override
                                    public void onIndicatorPageChange(int position) {
                                        try {
                                            indicatorView.setSelection(position);
                                            // Turns the indicator's list index back into a pager
                                            // item number; for example indicator 2 gives
                                            // currentPosition 3.
                                            currentPosition = position + 1;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onIndicatorProgress(int position, float positionOffset) {
                                        indicatorView.setProgress(position, positionOffset);
                                    }
                                });
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            // After recreation with the full-screen flag set, the preview is
                            // replaced by VideoFullScreenActivity for the current item.
                            if (isFullScreenShown) {
                                try {
                                    FragmentManager fm = MyShareActivityVideo.this.getSupportFragmentManager();
                                    if (fm.getBackStackEntryCount() > 0) {
                                        fm.popBackStackImmediate(fragmentTag, 0);
                                    }
                                    openVideoFullScreen();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the deleted list in MediaRepository and also puts it in the result intent before
     * finishing with RESULT_OK.
     */
    private void returnDeletedResult() {
        try {
            Intent resultIntent = new Intent();
            MediaRepository.getInstance().setDeletedMedia(deletedMedia);
            resultIntent.putExtra("deleted_list", deletedMedia);
            setResult(RESULT_OK, resultIntent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a VideoPreviewFragment over android.R.id.content and puts it on the back stack under
     * its class name. The status bar is set to black on API 21 and up. The fragment gets shareUri
     * and reports positions back through onPositionSaved.
     */
    private void showFullScreenFragment() {
        try {
            isFullScreenShown = true;
            FragmentManager fragmentManager = getSupportFragmentManager();
            fullScreenFragment = new VideoPreviewFragment();
            // fragmentTag is the fragment class name. The same string is passed to popBackStackImmediate in
            // onBackPressed and after results.
            fragmentTag = fullScreenFragment.getClass().getName();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.BLACK);
            }

            fullScreenFragment.setVideoUri(shareUri);
            fullScreenFragment.setPositionCallback(this);

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.add(android.R.id.content, fullScreenFragment)
                    .addToBackStack(fragmentTag)
                    .commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing on an empty list. Otherwise it passes the whole list plus the list index
     * (currentPosition - 1) as "videoPosition", and the result comes back under request code 100.
     */
    private void openVideoFullScreen() {
        if (mediaList.size() > 0) {
            try {
                Intent intent = new Intent(getApplicationContext(), VideoFullScreenActivity.class);
                Bundle args = new Bundle();
                args.putParcelableArrayList("media_list", mediaList);
                intent.putExtras(args);
                intent.putExtra("videoPosition", currentPosition - 1);

                startActivityForResult(intent, 100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The ad is bound into the nativeAdView field, not into adView, so callers must set
     * nativeAdView from adView first. Then the placeholder's contents are swapped for adView.
     */
    private void populateNativeAd(View adView, FrameLayout adPlaceholder, int height, NativeAd nativeAd) {
        try {
            WeddingCardMakerApplication.getInstance().getAdsManager().populateNativeAdView(nativeAd, nativeAdView, height);
            adPlaceholder.removeAllViews();
            adPlaceholder.addView(adView);
            adPlaceholder.invalidate();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPositionSaved(int currentPosition) {
        try {
            this.currentPosition = currentPosition;
            viewPager.setCurrentItem(currentPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onExpand() {
        showFullScreenFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 40045 && resultCode == RESULT_OK) {
            try {
                // Asks for the delete again now that the user has agreed; only a null sender,
                // meaning no further confirmation is needed, leads to removing the item from the
                // list.
                IntentSender sender = MediaFileUtils.deleteMedia(activityRef.get(), pendingMedia);
                if (sender == null) {
                    try {
                        int index = mediaList.indexOf(pendingMedia);
                        String mediaPath = mediaList.get(index).getPath();
                        mediaList.remove(index);
                        new SingleFileScanner(activityRef.get(), mediaPath);

                        pendingMedia = null;
                        int listIndex = 0;
                        if (viewPager.getCurrentItem() > 0) {
                            listIndex = viewPager.getCurrentItem() - 1;
                        }
                        // The pager is moved only when the removed item was the last one, and then
                        // to list index 0 (pager item 1). Example: with two items, deleting pager
                        // item 2 gives listIndex 1, which is not below the new size 1, so refresh is true.
                        boolean refresh = true;
                        int position = 0;
                        if (listIndex < mediaList.size()) {
                            refresh = false;
                            position = listIndex;
                        }
                        final int targetPosition = position;
                        final boolean lastItem = refresh;
                        // The adapter refresh waits 700 ms on the main thread; the index and flag
                        // are copied into finals so the lambda can capture them.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> refreshAfterDelete(lastItem, targetPosition), 700);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 100 && resultCode == RESULT_OK) {
            try {
                // The player returns a list index; +1 turns it into a pager item, so index 0
                // becomes item 1.
                int returnedPosition = data.getIntExtra("videoPosition", 0);
                currentPosition = returnedPosition + 1;
                viewPager.setCurrentItem(currentPosition);
                FragmentManager fm = getSupportFragmentManager();
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStackImmediate(fragmentTag, 0);
                    // isFullScreenShown is cleared only when getBackStackEntryCount() is above zero, and stays set
                    // otherwise.
                    super.onBackPressed();
                    isFullScreenShown = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Applies to any request code, so a cancelled delete confirmation takes its item back out
        // of deletedMedia; removing an item that is not in the list changes nothing.
        if (resultCode == RESULT_CANCELED) {
            deletedMedia.remove(pendingMedia);
        }
    }

    /**
     * Resets the adapter to the shortened list, moves the pager only when the removed item was the
     * last one, refreshes the indicator count, and ends the screen when the list is now empty.
     */
    private void refreshAfterDelete(boolean lastItem, int position) {
        try {
            mediaAdapter.setItems(mediaList);
            if (lastItem) viewPager.setCurrentItem(position + 1);
            indicatorView.setCount(viewPager.getIndicatorCount());
            if (mediaList.size() == 0) returnDeletedResult();
            Toast.makeText(getApplicationContext(), getString(R.string.delete_successfully),
                    Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStackImmediate(fragmentTag, 0);
                super.onBackPressed();
                isFullScreenShown = false;
            } else {
                if (deletedMedia.size() > 0) {
                    returnDeletedResult();
                } else {
                    super.onBackPressed();
                }
                overridePendingTransition(R.anim.slide_right_out_pending, R.anim.slide_right_in_pending);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint({"ResourceAsColor", "InflateParams"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_share_video);
        overridePendingTransition(R.anim.slide_left_in_pending, R.anim.slide_left_out_pending);

        activityRef = new WeakReference<>(this);
        try {
            CardView fbCard = findViewById(R.id.face_book_constraint_layout);
            CardView whatsApp = findViewById(R.id.whats_app_constraint_layout);
            CardView instagram = findViewById(R.id.inst_constraint_layout);
            CardView twitter = findViewById(R.id.twitter_constraint_layout);
            CardView more = findViewById(R.id.more_constraint_layout);
            ImageView playBtn = findViewById(R.id.play_layout_image);
            shareImageView = findViewById(R.id.share_image_view);
            deleteIcon = findViewById(R.id.delete);
            AppCompatImageView homeIcon = findViewById(R.id.home);
            popupAdPlaceholder = findViewById(R.id.popup_ad_placeholder);

            // A preloaded ad from the provider is used when available; otherwise one is loaded
            // after layout.
            adCache = WeddingCardMakerApplication.getInstance().getAdsManager().getNativeAdProvider();
            if (adCache != null) {
                preloadedNativeAd = adCache.getNativeAd();
            }

            // Posted so it runs after layout, when the placeholder's measured height is known; the
            // ad gets that height minus 110 dp.
            popupAdPlaceholder.post(new Runnable() {
                @Override
                public void run() {
                    int adHeight = popupAdPlaceholder.getMeasuredHeight() - ScreenUtils.dpToPx(110.0F, getApplicationContext());
                    if (preloadedNativeAd != null) {
                        adContainerView = getLayoutInflater().inflate(R.layout.ad_unified, null);
                        nativeAdView = adContainerView.findViewById(R.id.ad);
                        populateNativeAd(adContainerView, popupAdPlaceholder, adHeight, preloadedNativeAd);
                    } else {
                        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                            WeddingCardMakerApplication.getInstance().getAdsManager().loadNativeAd(getString(R.string.common_native_id), nativeAd -> {
                                try {
                                    // An ad that arrives after the screen is finishing, destroyed
                                    // or being recreated is destroyed at once and not shown.
                                    if (isDestroyed() || isFinishing() || isChangingConfigurations()) {
                                        nativeAd.destroy();
                                        return;
                                    }
                                    loadedNativeAd = nativeAd;
                                    adContainerView = getLayoutInflater().inflate(R.layout.ad_unified, null);
                                    nativeAdView = adContainerView.findViewById(R.id.ad);
                                    populateNativeAd(adContainerView, popupAdPlaceholder, adHeight, loadedNativeAd);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            });
                        } else {
                            // With no network and no preloaded ad, the placeholder is hidden.
                            popupAdPlaceholder.setVisibility(View.GONE);
                        }
                    }
                }
            });

            viewPager = findViewById(R.id.viewpager);
            indicatorView = findViewById(R.id.indicator);
            // The type is fixed to MP4 video for every share intent.
            mimeType = "video/mp4";

            // On recreation the list, position, path and full-screen flag come from the saved
            // state, while isFromSource is still read from the launching intent.
            if (savedInstanceState != null) {
                isFullScreenShown = savedInstanceState.getBoolean("isFullScreenFragment");
                currentPosition = savedInstanceState.getInt("position");
                sharePath = savedInstanceState.getString("share_path");
                mediaList = savedInstanceState.getParcelableArrayList("media_object_paths");
                isFromSource = Objects.requireNonNull(getIntent().getExtras()).getBoolean("isFrom", false);
            } else {
                // requireNonNull throws when the intent has no extras; the outer catch logs it and
                // the rest of the setup is skipped.
                sharePath = Objects.requireNonNull(getIntent().getExtras()).getString("share_path");
                currentPosition = getIntent().getIntExtra("position", 0);
                mediaList = getIntent().getParcelableArrayListExtra("media_object_paths");
                isFromSource = getIntent().getBooleanExtra("isFrom", false);
            }

            // Single-video mode: only the thumbnail is shown, loaded with Glide from shareUri, and
            // the pager, indicator and delete icon are hidden.
            if (isFromSource) {
                shareImageView.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.GONE);
                indicatorView.setVisibility(View.GONE);
                deleteIcon.setVisibility(View.GONE);

                try {
                    shareUri = Uri.parse(sharePath);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                Glide.with(getApplicationContext()).load(shareUri).into(shareImageView);

                playBtn.setOnClickListener(this::onPlayClick);

                // Restores the preview fragment after recreation. fragmentTag is not part of the
                // saved state, so it is null here when the pop runs.
                if (isFullScreenShown) {
                    try {
                        FragmentManager fm = getSupportFragmentManager();
                        if (fm.getBackStackEntryCount() > 0) {
                            fm.popBackStackImmediate(fragmentTag, 0);
                        }
                        showFullScreenFragment();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // List mode: the pager loads in the background while the delete dialog is built on
                // the main thread.
                loadMediaAsync();
                deleteDialog = new Dialog(activityRef.get());
                deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                View deleteDialogView = getLayoutInflater().inflate(R.layout.delete_conformation_dialog, null);
                deleteDialog.setContentView(deleteDialogView);
                deleteDialog.setCancelable(true);
                deleteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                deleteDialog.getWindow().setGravity(Gravity.CENTER);
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(deleteDialog.getWindow().getAttributes());
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                int width = dm.widthPixels;
                // The dialog takes seven eighths of the screen width; for example a 1080 px width
                // gives 1080 - 135 = 945 px.
                lp.width = width - (width / 8);
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                deleteDialog.getWindow().setAttributes(lp);

                Button yes = deleteDialogView.findViewById(R.id.yes);
                ImageView cancel = deleteDialogView.findViewById(R.id.cancel_conformationDialog);
                Button no = deleteDialogView.findViewById(R.id.no);

                try {
                    yes.setOnClickListener(this::confirmDelete);
                    no.setOnClickListener(this::onCancelDelete);
                    cancel.setOnClickListener(this::onCloseDialog);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                playBtn.setOnClickListener(this::onPlayVideoClick);
            }

            fbCard.setOnClickListener(this::shareToFacebook);
            whatsApp.setOnClickListener(this::shareToWhatsApp);
            twitter.setOnClickListener(this::shareToTwitter);
            more.setOnClickListener(this::shareToMore);
            instagram.setOnClickListener(this::shareToInstagram);
            deleteIcon.setOnClickListener(this::showDeleteDialog);
            homeIcon.setOnClickListener(this::goHome);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The preloaded ad reference is only dropped, while the ad view is destroyed.
            if (preloadedNativeAd != null) {
                preloadedNativeAd = null;
            }
            if (nativeAdView != null) {
                nativeAdView.destroy();
                nativeAdView = null;
            }
            // The ad this screen loaded itself is destroyed with it.
            if (loadedNativeAd != null) {
                loadedNativeAd.destroy();
                loadedNativeAd = null;
            }
            if (adCache != null) {
                adCache = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            outState.putParcelableArrayList("media_object_paths", mediaList);
            outState.putBoolean("isFrom", isFromSource);
            outState.putString("share_path", sharePath);
            outState.putInt("position", currentPosition);
            MediaRepository.getInstance().setDeletedMedia(deletedMedia);
            outState.putBoolean("isFullScreenFragment", isFullScreenShown);
            if (isFullScreenShown) {
                if (fullScreenFragment != null) {
                    outState.putInt("position", fullScreenFragment.getSavedPosition());
                }
            } else {
                outState.putInt("position", currentPosition);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
