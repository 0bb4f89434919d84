/*
 * Shows a finished card image and lets the user share it to other apps, delete it, open it full
 * screen and see a native ad. onCreate reads the media list, pager position and single-image flag
 * from saved state or from the launching intent. The single-image path shows one image from
 * shareUri. The list path builds a pager through a reactive chain and sets up a delete
 * confirmation dialog. Deletions go through MediaFileUtils.deleteMedia and may pause for a system
 * prompt that returns in onActivityResult. Each confirmed item is kept in deletedList, which goes
 * to MediaRepository and back to the caller when the screen finishes through
 * finishWithDeletedList.
 */
package quanero.apps.weddingcardmaker.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import nativeads.NativeAdProvider;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;

import quanero.apps.weddingcardmaker.ExpandImageDialog;
import quanero.apps.weddingcardmaker.LoopingViewPager;
import quanero.apps.weddingcardmaker.MediaFileUtils;
import quanero.apps.weddingcardmaker.MediaRepository;
import quanero.apps.weddingcardmaker.NetworkUtils;
import quanero.apps.weddingcardmaker.PageIndicatorView;
import quanero.apps.weddingcardmaker.PreviewPagerAdapter;
import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.SingleFileScanner;
import quanero.apps.weddingcardmaker.application.WeddingCardMakerApplication;
import quanero.apps.weddingcardmaker.media.Media;
import quanero.apps.weddingcardmaker.utils.ScreenUtils;

/**
 * The activity serves as its own full-screen dismiss listener and pager expand listener. It hands
 * itself to the adapter and dialog through weak references. The position field holds a pager item
 * index that is one more than the matching mediaList index, as every conversion in this class adds
 * or subtracts one.
 */
public class MyShareActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, ExpandImageDialog.DismissListener, PreviewPagerAdapter.ExpandListener {
    /**
     * Passed to startIntentSenderForResult for the system delete prompt and matched again in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_DELETE = 40045;
    /**
     * Weak handle to this activity, used as the Context for Glide, the adapter, the dialog and the
     * scanner; onDestroy clears it, so later calls through it receive null.
     */
    private WeakReference<MyShareActivity> activityRef;
    /**
     * Given to ExpandImageDialog so that closing it reports the last viewed page back through
     * onDismiss.
     */
    private WeakReference<ExpandImageDialog.DismissListener> listenerRef;
    /**
     * Pager item index of the current page; mediaList.get(position - 1) is the item shown, so the
     * first list item is position 1.
     */
    private int position;
    /**
     * Back stack name of the full-screen fragment, set each time one is shown; it is not saved, so
     * after recreation it starts as null.
     */
    private String fragmentTag;
    /**
     * Image Uri for single-image mode, parsed from mediaObject's path; it stays null when no media
     * object was passed.
     */
    private Uri shareUri;
    /**
     * Result of the latest installed-app check; each share method overwrites it before branching.
     */
    private boolean packageInstalled;
    private Dialog deleteDialog;
    private ImageView deleteImageView;
    private PageIndicatorView pageIndicator;
    private ImageView deleteButton;
    private ImageView shareImageView;
    private LoopingViewPager viewPager;
    private PreviewPagerAdapter adapter;
    /**
     * Media passed by the caller; only single-image mode reads it, and it is written into saved
     * state.
     */
    private Media mediaObject;
    private ArrayList<Media> mediaList;
    /**
     * True for single-image mode; every share action then sends shareUri instead of a list item,
     * and the delete button and pager are hidden.
     */
    private boolean fromShare;
    /**
     * True while a full-screen view is open; it is saved so that recreation reopens the view,
     * either from onCreate or from the pager completion callback.
     */
    private boolean fullScreenShown;
    /**
     * MIME type set on every share intent; onCreate fixes it to image/png.
     */
    private String mimeType;
    private ExpandImageDialog fullScreenFragment;
    /**
     * Item waiting for deletion; it is kept across the system prompt so onActivityResult can call
     * deleteMedia again and remove it from the list.
     */
    private Media pendingMedia;
    /**
     * Items the user confirmed for deletion. An item is added before its deletion finishes and is
     * removed again if the result comes back cancelled.
     */
    private final ArrayList<Media> deletedList = new ArrayList<>();
    /**
     * Holds the pager setup subscription created in loadNativeAdsAndPager.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    private NativeAdProvider nativeAdLoader;
    /**
     * Ad that the provider already had loaded; when present, it is shown without making a new
     * request.
     */
    private NativeAd nativeAdCached;
    private FrameLayout adPlaceholder;
    private View adLayout;
    private NativeAdView nativeAdView;
    /**
     * Ad loaded by this screen itself; onDestroy destroys it.
     */
    private NativeAd nativeAd;
    private FrameLayout deleteImageLayout;

    /**
     * Asks PackageManager for the package info; any exception, such as NameNotFoundException for a
     * package that is not installed, is treated as not installed.
     */
    private boolean isPackageInstalled(String packageName) {
        PackageManager packageManager = getPackageManager();
        boolean packageInstalled;
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            packageInstalled = true;
        } catch (Exception e) {
            packageInstalled = false;
        }
        return packageInstalled;
    }

    /**
     * Source of the one-item chain in loadNativeAdsAndPager; the empty value carries no data and
     * only makes the map step run once.
     */
    private Observable<String> createEmptyObservable() {
        return Observable.just("");
    }

    /**
     * Rebinds the adapter after a delete approved through the system prompt. The pager is moved
     * only when the removed item was the last one, and an empty list finishes the screen. position
     * is a list index, so the pager item is position + 1.
     */
    private void refreshAfterDelete(boolean isLast, int position) {
        try {
            adapter.setItems(mediaList);
            if (isLast) {
                // When isLast is true the caller passes 0, so the pager moves to item 1, which is
                // the first list item.
                viewPager.setCurrentItem(position + 1);
            }
            // The item count changed, so the indicator is resized from the pager's own count.
            pageIndicator.setCount(viewPager.getIndicatorCount());
            if (mediaList.size() == 0) {
                // Removing the last remaining item ends the screen and returns deletedList to the
                // caller.
                scheduleFinish();
            }
            Toast.makeText(getApplicationContext(), getString(R.string.delete_successfully), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Required by the listener interface; the body is empty, so preference changes have no effect
     * here.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

    /**
     * Click handler for the expand icon, which is shown only in single-image mode; it opens the
     * Uri-based full-screen view.
     */
    private void onExpandClick(View view) {
        try {
            showFragmentFromUri();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ExpandImageDialog calls this on close with the page it ended on. Updating both the field and
     * the pager makes later share and delete actions use that page.
     */
    @Override
    public void onDismiss(int pos) {
        try {
            this.position = pos;
            viewPager.setCurrentItem(pos);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * PreviewPagerAdapter calls this when a page asks to expand; it opens the list-based
     * full-screen view at the current position.
     */
    @Override
    public void onExpand() {
        try {
            showFullScreenFragment();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Run through a delayed post from confirmDelete; the null and isShowing checks leave it
     * without effect if the dialog was never created or is already closed.
     */
    private void dismissDeleteDialog() {
        try {
            if (deleteDialog != null && deleteDialog.isShowing()) {
                deleteDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delete button handler: loads the current page's image into the dialog and then shows it. The
     * list index is the current item minus one, clamped at zero. For example, pager item 3 maps to
     * mediaList index 2, and pager item 0 maps to index 0.
     */
    private void showDeletePreview(View view) {
        try {
            deleteImageLayout.setVisibility(View.VISIBLE);
            int selectedPosition = viewPager.getCurrentItem();
            selectedPosition = selectedPosition - 1;
            if (selectedPosition < 0) {
                selectedPosition = 0;
            }
            Media deleteMedia = mediaList.get(selectedPosition);
            Uri imagePathUri = Uri.parse(deleteMedia.getPath());
            Glide.with(activityRef.get()).load(imagePathUri).into(deleteImageView);
            // Repeated taps while the dialog is open do not show it a second time.
            if (!deleteDialog.isShowing()) {
                deleteDialog.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns to Launcher. CLEAR_TOP removes activities above an existing Launcher and SINGLE_TOP
     * reuses it rather than creating a new one; this screen then finishes with a slide-out
     * animation.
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
     * Yes handler of the delete dialog. It maps the pager item to a list index the same way as
     * showDeletePreview and records the item in deletedList before deleting, so the item is
     * already counted while a system prompt is pending.
     */
    private void confirmDelete(View view) {
        try {
            int selectedPosition = viewPager.getCurrentItem();
            selectedPosition = selectedPosition - 1;
            if (selectedPosition < 0) {
                selectedPosition = 0;
            }
            pendingMedia = mediaList.get(selectedPosition);
            deletedList.add(pendingMedia);
            // A null result means the file was deleted directly; a non-null IntentSender means the
            // user must approve the deletion first.
            IntentSender intentSender = MediaFileUtils.deleteMedia(activityRef.get(), pendingMedia);
            if (intentSender == null) {
                try {
                    // The item is removed at the index found by lookup, and its path is passed to
                    // SingleFileScanner after removal.
                    int index = mediaList.indexOf(pendingMedia);
                    Media removedMedia = mediaList.get(index);
                    String path = removedMedia.getPath();
                    mediaList.remove(index);
                    new SingleFileScanner(activityRef.get(), path);

                    pendingMedia = null;
                    // Wraps to the first item when the removed item was at the end. For example,
                    // deleting index 2 of three items leaves size 2, so 2 >= 2 resets the index to
                    // 0 and the pager moves to item 1.
                    if (selectedPosition >= mediaList.size()) {
                        selectedPosition = 0;
                    }
                    adapter.setItems(mediaList);
                    viewPager.setCurrentItem(selectedPosition + 1);
                    pageIndicator.setCount(viewPager.getIndicatorCount());
                    Toast.makeText(getApplicationContext(), getString(R.string.delete_successfully), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // Shows the system prompt; the outcome comes back to onActivityResult with
                    // REQUEST_CODE_DELETE.
                    startIntentSenderForResult(intentSender, REQUEST_CODE_DELETE, null, 0, 0, 0, null);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // On both the direct path and the prompt path, the dialog closes after a 100 ms delay.
        new Handler(Looper.getMainLooper())
                .postDelayed(this::dismissDeleteDialog, 100);

        // This check runs right away. On the prompt path the list has not changed yet, so only a
        // direct deletion that empties the list finishes the screen here.
        if (mediaList.size() == 0) {
            scheduleFinish();
        }

    }

    /**
     * Closes the dialog without recording or deleting anything.
     */
    private void onNoClick(View view) {
        try {
            if (deleteDialog.isShowing()) {
                deleteDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the No button: the dialog closes and nothing is deleted.
     */
    private void onCancelClick(View view) {
        try {
            if (deleteDialog.isShowing()) {
                deleteDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Common pattern for the app-specific share actions: check that the target package is
     * installed, build an ACTION_SEND with EXTRA_STREAM set to either the list item at position -
     * 1 or shareUri, and limit it to that package. If the package is missing, a toast is shown.
     * This variant also wraps the intent in a chooser.
     */
    private void shareToFacebook(View view) {
        try {
            packageInstalled = isPackageInstalled("com.facebook.katana");
            if (packageInstalled) {
                try {
                    Intent fbIntent = new Intent(Intent.ACTION_SEND);
                    if (!fromShare) {
                        Media media = mediaList.get(position - 1);
                        Uri imagePath = Uri.parse(media.getPath());
                        fbIntent.putExtra(Intent.EXTRA_STREAM, imagePath);
                    } else {
                        fbIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                    }

                    fbIntent.setType(mimeType);
                    fbIntent.setPackage("com.facebook.katana");
                    startActivity(Intent.createChooser(fbIntent, "Share Image"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.facebook_content), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds FLAG_GRANT_READ_URI_PERMISSION so the receiving app can read a content Uri, then starts
     * the intent directly without a chooser.
     */
    private void shareToWhatsApp(View view) {
        try {
            packageInstalled = isPackageInstalled("com.whatsapp");
            if (packageInstalled) {
                Intent whatsappIntent = new Intent();
                whatsappIntent.setAction(Intent.ACTION_SEND);
                whatsappIntent.setPackage("com.whatsapp");
                if (!fromShare) {
                    Media media = mediaList.get(position - 1);
                    Uri imagePath = Uri.parse(media.getPath());
                    whatsappIntent.putExtra(Intent.EXTRA_STREAM, imagePath);
                } else {
                    whatsappIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                }

                whatsappIntent.setType(mimeType);
                whatsappIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(whatsappIntent);
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.whatsapp_content), Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends without the read-permission flag and without a chooser.
     */
    private void shareToTwitter(View view) {
        try {
            packageInstalled = isPackageInstalled("com.twitter.android");
            if (packageInstalled) {
                Intent twitterIntent = new Intent(Intent.ACTION_SEND);
                if (!fromShare) {
                    Media media = mediaList.get(position - 1);
                    Uri imagePath = Uri.parse(media.getPath());
                    twitterIntent.putExtra(Intent.EXTRA_STREAM, imagePath);
                } else {
                    twitterIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                }

                twitterIntent.setType(mimeType);
                twitterIntent.setPackage("com.twitter.android");
                startActivity(twitterIntent);
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.twitter_content), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Has no package limit and no install check; the chooser lists every app that accepts the MIME
     * type.
     */
    private void shareToMore(View view) {
        try {
            Intent moreIntent = new Intent();
            moreIntent.setAction(Intent.ACTION_SEND);
            if (!fromShare) {
                Media media = mediaList.get(position - 1);
                Uri screenshotUri = Uri.parse(media.getPath());
                moreIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
            } else {
                moreIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
            }

            moreIntent.setType(mimeType);
            moreIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(moreIntent, "Share Via..."));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as the direct-send variant with the read-permission flag; the inner catch keeps a
     * launch failure from reaching the outer handler.
     */
    private void shareToInstagram(View view) {
        try {
            packageInstalled = isPackageInstalled("com.instagram.android");
            if (packageInstalled) {
                try {
                    Intent instaIntent = new Intent();
                    instaIntent.setAction(Intent.ACTION_SEND);
                    instaIntent.setPackage("com.instagram.android");
                    if (!fromShare) {
                        Media media = mediaList.get(position - 1);
                        Uri imagePath = Uri.parse(media.getPath());
                        instaIntent.putExtra(Intent.EXTRA_STREAM, imagePath);
                    } else {
                        instaIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                    }
                    instaIntent.setType(mimeType);
                    instaIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(instaIntent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.instagram_content), Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Publishes deletedList to MediaRepository and as the deleted_list extra with RESULT_OK, then
     * finishes. It is reached only through the delayed post in scheduleFinish.
     */
    private void finishWithDeletedList() {
        try {
            Intent intent = new Intent();
            MediaRepository.getInstance().setDeletedMedia(deletedList);
            intent.putExtra("deleted_list", deletedList);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs as the map step of the reactive chain. It makes the pager views visible, hides the
     * single image and creates a new adapter over mediaList. The returned empty string is ignored
     * by onNext.
     */
    private String prepareMedia(String value) {
        try {
            if (deleteButton.getVisibility() == View.GONE) {
                deleteButton.setVisibility(View.VISIBLE);
            }
            viewPager.setVisibility(View.VISIBLE);
            pageIndicator.setVisibility(View.VISIBLE);
            shareImageView.setVisibility(View.GONE);
            adapter = new PreviewPagerAdapter(activityRef.get(), mediaList, true, false, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Builds the pager through the reactive chain: prepareMedia creates the adapter, and the
     * completion callback onComplete() attaches it and restores the page. Errors go to onError, which does
     * nothing, leaving the pager without an adapter.
     */
    private void loadNativeAdsAndPager() {
        try {
            compositeDisposable.add(createEmptyObservable()
                    .map(val -> prepareMedia(val))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableObserver<String>() {
                        @Override
                        public void onComplete() {
                            try {
                                // The adapter must be attached before setCurrentItem can restore
                                // the page. The indicator is then selected at position - 1 because
                                // it counts list indices, not pager items.
                                viewPager.setAdapter(adapter);
                                viewPager.setCurrentItem(position);
                                pageIndicator.setCount(viewPager.getIndicatorCount());
                                adapter.setExpandListener(activityRef.get());
                                pageIndicator.setSelection(position - 1);

                                // Keeps the position field in step with swipes by converting the
                                // indicator index back to a pager index. For example, indicator 0
                                // sets position to 1.
                                viewPager.setIndicatorPageChangeListener(new LoopingViewPager.OnIndicatorPageChangeListener() {

                                    @Override
                                    public void onIndicatorPageChange(int position) {
                                        try {
                                            pageIndicator.setSelection(position);
                                            MyShareActivity.this.position = position + 1;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }

                                    @Override
                                    public void onIndicatorProgress(int position, float positionOffset) {
                                        // Forwards the scroll offset so the indicator can follow a
                                        // swipe between pages.
                                        pageIndicator.setProgress(position, positionOffset);
                                    }
                                });

                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                            // After recreation with the full-screen view open, any restored back
                            // stack entry is popped and a fresh fragment is added with the current
                            // list and position. Because fragmentTag is not saved, the pop runs
                            // with a null name, which pops only the top entry.
                            if (fullScreenShown) {
                                try {
                                    FragmentManager fragmentManager = MyShareActivity.this.getSupportFragmentManager();

                                    if (fragmentManager.getBackStackEntryCount() > 0) {
                                        fragmentManager.popBackStackImmediate(fragmentTag, 0);
                                    }
                                    showFullScreenFragment();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // Only defers to the base class; the subscription has no start work of its
                        // own.
                        @Override
                        protected void onStart() {
                            super.onStart();
                        }

                        @Override
                        public void onNext(String stringsString) {

                        }

                        @Override
                        public void onError(Throwable ex) {

                        }
                    }));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds ExpandImageDialog over the whole content view with the list and the current position.
     * It is pushed on the back stack under its class name so that Back and the pop calls can
     * remove it. The single-image flag is passed along so the dialog knows which mode it is in.
     */
    private void showFullScreenFragment() {
        try {
            fullScreenShown = true;
            FragmentManager fragmentManager = getSupportFragmentManager();
            fullScreenFragment = new ExpandImageDialog();
            fragmentTag = fullScreenFragment.getClass().getName();
            fullScreenFragment.setData(mediaList, position, listenerRef.get());
            fullScreenFragment.setSingleImage(fromShare);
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
     * Single-image version of showFullScreenFragment: the dialog gets shareUri instead of the list
     * and position, with the same back stack handling.
     */
    private void showFragmentFromUri() {
        try {
            fullScreenShown = true;
            FragmentManager fragmentManager = getSupportFragmentManager();
            fullScreenFragment = new ExpandImageDialog();
            fragmentTag = fullScreenFragment.getClass().getName();
            fullScreenFragment.setImageUri(shareUri);
            fullScreenFragment.setSingleImage(fromShare);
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
     * Fills the nativeAdView field, not a parameter, through the ads manager at the given height.
     * Callers therefore set that field just before calling. The placeholder is emptied first so it
     * never holds more than one ad layout.
     */
    private void populateAdLayout(View adLayout, FrameLayout adPlaceholder, int height, NativeAd ad) {
        try {
            WeddingCardMakerApplication.getInstance().getAdsManager().populateNativeAdView(ad, nativeAdView, height);
            adPlaceholder.removeAllViews();
            adPlaceholder.addView(adLayout);
            adPlaceholder.invalidate();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the user approves, deleteMedia is called again for pendingMedia. Only a null
        // return removes the item from the list; the screen refresh follows after a 700 ms delay.
        if (requestCode == REQUEST_CODE_DELETE && resultCode == Activity.RESULT_OK) {
            try {
                IntentSender intentSender = MediaFileUtils.deleteMedia(activityRef.get(), pendingMedia);
                if (intentSender == null) {
                    try {
                        int index = mediaList.indexOf(pendingMedia);
                        Media removedMedia = mediaList.get(index);
                        String path = removedMedia.getPath();
                        mediaList.remove(index);
                        new SingleFileScanner(activityRef.get(), path);
                        pendingMedia = null;
                        int selectedPosition = viewPager.getCurrentItem();
                        selectedPosition = selectedPosition - 1;
                        if (selectedPosition < 0) {
                            selectedPosition = 0;
                        }
                        // isLast is true when the removed item was at the end of the list. For
                        // example, viewing index 2 of three items leaves size 2 after removal, so
                        // isLast is true and newPosition is 0, and refreshAfterDelete then moves
                        // the pager to item 1.
                        boolean isLast = selectedPosition >= mediaList.size();
                        int newPosition = isLast ? 0 : selectedPosition;
                        new Handler(Looper.getMainLooper())
                                .postDelayed(() -> refreshAfterDelete(isLast, newPosition), 700);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Checked for every request code.
        if (resultCode == RESULT_CANCELED) {
            // Undoes the entry that confirmDelete added before the prompt, so a declined deletion
            // is not reported to the caller.
            deletedList.remove(pendingMedia);
        }
    }

    /**
     * With a full-screen fragment on the back stack, Back pops it and clears the flag. Otherwise,
     * if anything was deleted, the screen finishes through scheduleFinish so the caller receives
     * the deleted list; with no deletions, default Back handling applies.
     */
    @Override
    public void onBackPressed() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStackImmediate(fragmentTag, 0);
                super.onBackPressed();
                fullScreenShown = false;
            } else {
                if (deletedList.size() > 0) {
                    scheduleFinish();
                } else {
                    super.onBackPressed();
                }
                overridePendingTransition(R.anim.slide_right_out_pending, R.anim.slide_right_in_pending);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Finishes after a 100 ms delay with deletedList as the result. It is used by Back and
     * whenever the list becomes empty.
     */
    private void scheduleFinish() {
        try {
            new Handler(Looper.getMainLooper())
                    .postDelayed(this::finishWithDeletedList, 100);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the launch data, picks single-image or list mode, prepares the ad placeholder and
     * wires the buttons. All of this runs inside one try block, so an exception partway through
     * skips the remaining steps, including the click listeners registered at the end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        setContentView(R.layout.activity_main_share);
        overridePendingTransition(R.anim.slide_left_in_pending, R.anim.slide_left_out_pending);

        try {
            activityRef = new WeakReference<>(this);
            listenerRef = new WeakReference<>(this);
            mimeType = "image/png";
            androidx.cardview.widget.CardView fbLayout = findViewById(R.id.face_book_constraint_layout);
            androidx.cardview.widget.CardView whatsAppLayout = findViewById(R.id.whats_app_constraint_layout);
            androidx.cardview.widget.CardView instaLayout = findViewById(R.id.inst_constraint_layout);
            androidx.cardview.widget.CardView twitterLayout = findViewById(R.id.twitter_constraint_layout);
            androidx.cardview.widget.CardView moreLayout = findViewById(R.id.more_constraint_layout);
            shareImageView = findViewById(R.id.share_image_view);
            ImageView expandImageShare = findViewById(R.id.expand_image_share);
            deleteButton = findViewById(R.id.delete);
            ImageView ivHome = findViewById(R.id.home);
            viewPager = findViewById(R.id.viewpager);
            pageIndicator = findViewById(R.id.indicator);
            // Saved state takes precedence over intent extras and uses the same keys that
            // onSaveInstanceState writes. A missing position key reads as 0.
            if (savedInstanceState != null) {
                //restore savedInstanceState
                mediaObject = savedInstanceState.getParcelable("media_object");
                position = savedInstanceState.getInt("position");
                mediaList = savedInstanceState.getParcelableArrayList("media_object_paths");
                fromShare = savedInstanceState.getBoolean("isFrom");
                fullScreenShown = savedInstanceState.getBoolean("isFullScreenFragment");
            } else {
                //restore intent data
                mediaObject = Objects.requireNonNull(getIntent().getExtras()).getParcelable("media_object");
                position = getIntent().getIntExtra("position", 0);
                mediaList = getIntent().getParcelableArrayListExtra("media_object_paths");
                fromShare = getIntent().getBooleanExtra("isFrom", false);
            }
            // Single-image mode: shows one image, hides the pager, indicator and delete button,
            // and enables the expand icon.
            if (fromShare) {
                //share image
                try {
                    shareImageView.setVisibility(View.VISIBLE);
                    viewPager.setVisibility(View.GONE);
                    pageIndicator.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.GONE);

                    if (mediaObject != null) {
                        shareUri = Uri.parse(mediaObject.getPath());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Glide.with(getApplicationContext())
                        .load(shareUri)
                        .into(shareImageView);
                // Reopens the Uri-based full-screen view after recreation, popping any restored
                // entry first.
                if (fullScreenShown) {
                    try {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        if (fragmentManager.getBackStackEntryCount() > 0) {
                            fragmentManager.popBackStackImmediate(fragmentTag, 0);
                        }
                        showFragmentFromUri();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                expandImageShare.setVisibility(View.VISIBLE);
                expandImageShare.setOnClickListener(this::onExpandClick);
            } else {
                //share media from list
                try {
                    expandImageShare.setVisibility(View.GONE);
                    shareImageView.setVisibility(View.GONE);
                    loadNativeAdsAndPager();
                    deleteDialog = new Dialog(activityRef.get());
                    deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    View dialogView = getLayoutInflater().inflate(R.layout.delete_conformation_dialog, null);
                    deleteDialog.setContentView(dialogView);
                    deleteDialog.setCancelable(true);
                    Objects.requireNonNull(deleteDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    deleteDialog.getWindow().setGravity(Gravity.CENTER);
                    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                    layoutParams.copyFrom(deleteDialog.getWindow().getAttributes());

                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    int screenWidth = displayMetrics.widthPixels;
                    // The dialog is seven eighths of the screen width. For example, a 1080-pixel
                    // screen gives 1080 - 135 = 945 pixels.
                    layoutParams.width = screenWidth - (screenWidth / 8);
                    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    deleteDialog.getWindow().setAttributes(layoutParams);
                    Button yesBtn = dialogView.findViewById(R.id.yes);
                    Button noBtn = dialogView.findViewById(R.id.no);
                    deleteImageLayout = dialogView.findViewById(R.id.delete_image_lay);
                    deleteImageView = dialogView.findViewById(R.id.image_icon);
                    ImageView cancelBtn = dialogView.findViewById(R.id.cancel_conformationDialog);
                    try {
                        yesBtn.setOnClickListener(this::confirmDelete);
                        noBtn.setOnClickListener(this::onNoClick);
                        cancelBtn.setOnClickListener(this::onCancelClick);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The ad is placed after the layout pass; the post lets the placeholder be measured
            // first.
            adPlaceholder = findViewById(R.id.popup_ad_placeholder);
            nativeAdLoader = WeddingCardMakerApplication.getInstance().getAdsManager().getNativeAdProvider();
            if (nativeAdLoader != null) {
                nativeAdCached = nativeAdLoader.getNativeAd();
            }
            adPlaceholder.post(new Runnable() {
                // Callback for a freshly loaded ad. If the activity is finishing, destroyed or
                // being recreated, the ad is destroyed instead of shown. Otherwise it is stored so
                // onDestroy can release it.
                private void onNativeAdLoaded(final int height, NativeAd nativeAd) {
                    try {
                        if (isDestroyed() || isFinishing() || isChangingConfigurations()) {
                            nativeAd.destroy();
                            return;
                        }
                        MyShareActivity.this.nativeAd = nativeAd;
                        adLayout = getLayoutInflater().inflate(R.layout.ad_unified, null);
                        nativeAdView = adLayout.findViewById(R.id.ad);
                        populateAdLayout(adLayout, adPlaceholder, height, nativeAd);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void run() {
                    // The ad gets the placeholder height minus 110 dp converted by
                    // ScreenUtils.dpToPx. For example, if that conversion yields 275, a 900-pixel
                    // placeholder gives 625.
                    final int height = adPlaceholder.getMeasuredHeight()
                            - ScreenUtils.dpToPx(110, getApplicationContext());
                    if (nativeAdCached != null) {
                        adLayout = getLayoutInflater().inflate(R.layout.ad_unified, null);
                        nativeAdView = adLayout.findViewById(R.id.ad);
                        populateAdLayout(adLayout, adPlaceholder, height, nativeAdCached);
                    } else {
                        // A new ad is requested only when the network is available; otherwise the
                        // placeholder is hidden.
                        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                            WeddingCardMakerApplication.getInstance().getAdsManager().loadNativeAd(getString(R.string.common_native_id), nativeAd -> {
                                onNativeAdLoaded(height, nativeAd);
                            });
                        } else {
                            adPlaceholder.setVisibility(View.GONE);
                        }
                    }
                }
            });

            // The share buttons, delete button and home button are registered last, so they are
            // wired only if every earlier step succeeded.
            fbLayout.setOnClickListener(this::shareToFacebook);
            whatsAppLayout.setOnClickListener(this::shareToWhatsApp);
            twitterLayout.setOnClickListener(this::shareToTwitter);
            moreLayout.setOnClickListener(this::shareToMore);
            instaLayout.setOnClickListener(this::shareToInstagram);
            deleteButton.setOnClickListener(this::showDeletePreview);
            ivHome.setOnClickListener(this::goHome);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Releases ad objects and weak references. The cached provider ad is only dereferenced, while
     * the ad loaded by this screen and the ad view are destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (nativeAdCached != null) {
                nativeAdCached = null;
            }
            if (nativeAdLoader != null) {
                nativeAdLoader = null;
            }
            if (nativeAd != null) {
                nativeAd.destroy();
                nativeAd = null;
            }
            if (nativeAdView != null) {
                nativeAdView.destroy();
                nativeAdView = null;
            }
            if (activityRef != null) {
                activityRef.clear();
                activityRef = null;
            }
            if (listenerRef != null) {
                listenerRef.clear();
                listenerRef = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Position comes from the fragment while the full-screen view is open, so reopening lands on
     * the page viewed there. If the flag is set but no fragment exists, no position is written and
     * onCreate reads 0.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // Save UI state changes to the savedInstanceState.
            outState.putParcelableArrayList("media_object_paths", mediaList);
            outState.putBoolean("isFrom", fromShare);
            outState.putBoolean("isFullScreenFragment", fullScreenShown);
            outState.putParcelable("media_object", mediaObject);
            if (fullScreenShown) {
                if (fullScreenFragment != null) {
                    outState.putInt("position", fullScreenFragment.getPosition());
                }
            } else {
                outState.putInt("position", position);
            }
            // Also hands the current deletions to MediaRepository, so the repository has them even
            // when the screen is recreated rather than finished with a result.
            MediaRepository.getInstance().setDeletedMedia(deletedList);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
