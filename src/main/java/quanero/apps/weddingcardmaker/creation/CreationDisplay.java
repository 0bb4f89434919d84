/*
 * Shows the user's saved cards and videos on a two-page tabbed pager, with a header that switches
 * between a title and a delete bar, plus an optional banner ad. onCreate either relaunches itself
 * with its saved state copied into intent extras, or reads those extras. It then builds the pager
 * and starts an RxJava load of MediaStore images and videos, and the completion of that load picks
 * the opening page. The fragments report selection changes through the listener callbacks, which
 * update the count text. The delete and cancel buttons forward to the fragment of the selected
 * tab.
 */
package quanero.apps.weddingcardmaker.creation;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Html;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;

import quanero.apps.weddingcardmaker.MediaRepository;
import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.application.WeddingCardMakerApplication;
import quanero.apps.weddingcardmaker.media.Media;

public class CreationDisplay extends AppCompatActivity implements CreationFragment.SelectionListener, VideoCreationFragment.SelectionListener {


    public ImageView deleteImageView;
    protected TextView deleteCountText;
    protected TextView titleText;
    protected ImageView cancelImageView;

    protected ImageView backImageView;

    /**
     * Written only by the tab listener, so it misses the page the screen opens on. Back presses
     * ask the pager's current item instead.
     */
    private int currentTabIndex = 0;

    private int horizontalCount;

    /**
     * Number of selected videos. onSelectionChanged sets it, cancel zeroes it, and
     * onSaveInstanceState stores it under video_count.
     */
    private int videoCount;

    private ViewPager viewPager;

    private TabLayout tabLayout;

    private  final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Number of items selected in cardFragment. onCardSelectionChanged sets it, cancel zeroes it,
     * and onSaveInstanceState stores it under square_count.
     */
    private  int squareCount;

    /**
     * These four lists are filled on an io thread by loadMediaFromStorage and read on the main
     * thread in onComplete. Only their sizes are used here, to choose the opening page.
     */
    private  final ArrayList<Media> squareMedia=new ArrayList();

    private  final ArrayList<Media> verticalMedia=new ArrayList();

    private  final ArrayList<Media> horizontalMedia=new ArrayList();

    private  final ArrayList<Media> videoMedia=new ArrayList();

    private CreationFragment cardFragment;

    private VideoCreationFragment videoFragment;
    /**
     * Created in onCreate and cleared in onDestroy; startMediaLoading and setupViewPager take the
     * activity from it.
     */
    private WeakReference<CreationDisplay> activityRef;

    /**
     * Recycler layout states taken from the relaunch extras, and null on a fresh start. Only
     * squareState and videoState are handed to the fragments.
     */
    private Parcelable squareState;
    private Parcelable verticalState;
    private Parcelable horizontalState;
    private Parcelable videoState;
    /**
     * True when this launch came from the self-relaunch in onCreate. onComplete resets it to false
     * after choosing the page, so the selection callbacks use the saved counts only before the
     * load finishes.
     */
    private boolean restart;
    /**
     * Tab position saved before the relaunch, read from the selectedTabPosition extra.
     */
    private int selectedTab;
    private  int verticalCount;
    /**
     * The saved counts come from the square_count, vertical_count and video_count extras and
     * default to 0 when absent.
     */
    private  int savedSquareCount;
    private  int savedVerticalCount;
    private  int savedVideoCount;
    /**
     * Read from the frames_count extra; default 0.
     */
    private int framesCount;
    private  int currentPage;
    private AdView adView;
    private FrameLayout adContainer;

    private boolean showBannerAd = false;
    /**
     * Read from the current_fragment extra; setupViewPager opens this page before the media load
     * may move it.
     */
    private int initialFragment = 0;

    /**
     * Emits a single empty string and then completes, which gives the chain exactly one item to
     * map.
     */
    private Observable<String> createEmptyTask() {
        return Observable.just("");
    }


    private void onBackClick(View view) {
        onBackPressed();
    }


    /**
     * Routes by tab position: 0 goes to the card fragment, 1 goes to the video fragment, and any
     * other position does nothing. The argument is false here, while cancel passes true.
     */
    private void onDeleteClick(View view) {

        try {

            if (tabLayout.getSelectedTabPosition() == 0) {

                if (cardFragment != null)

                    cardFragment.handleDeleteRequest(false);

            } else if (tabLayout.getSelectedTabPosition() == 1) {


                if (videoFragment != null)

                    videoFragment.onDeleteRequested(false);
            }

        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Zeroes the count for the selected tab before calling that tab's fragment with true.
     */
    private void onCancelClick(View view) {

        try {


            if (tabLayout.getSelectedTabPosition() == 0) {
                squareCount = 0;
                if (cardFragment != null)

                    cardFragment.handleDeleteRequest(true);

            } else if (tabLayout.getSelectedTabPosition() == 1) {

                videoCount = 0;

                if (videoFragment != null)

                    videoFragment.onDeleteRequested(true);
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }


    /**
     * Runs posted on adContainer from onCreate. The container's height is set to the ad size's
     * pixel height before loading, so the space is reserved. BannerAdListener moves the AdView
     * into the container once an ad arrives. A null size hides the container instead.
     */
    private void loadBannerAd() {

        AdSize adSize = WeddingCardMakerApplication.getInstance().getAdsManager().getBannerAdSize();

        if (adSize != null) {

            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) adContainer.getLayoutParams();
            layoutParams.height = adSize.getHeightInPixels(getApplicationContext());
            adContainer.setLayoutParams(layoutParams);
            adView = new AdView(getApplicationContext());

            adView.setAdUnitId(getString(R.string.banner_id));
            adView.setAdSize(adSize);
            adView.setAdListener(new BannerAdListener(this));
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
        } else {

            adContainer.setVisibility(View.GONE);


        }
    }

    /**
     * Runs on an io thread. It queries images in either bucket name, newest first by DATE_TAKEN,
     * and sorts each image into a list by its display name. It then adds every video from the same
     * buckets to videoMedia. The lists are only appended to.
     */
    private void loadMediaFromStorage() {

        String[] selectionArgs = new String[]{"Wedding Card Maker", "WEDDING CARD MAKER"};
        String selection = "bucket_display_name=? " + "OR bucket_display_name=? ";

        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME}, selection, selectionArgs, MediaStore.Images.Media.DATE_TAKEN + " DESC");

        if (cursor != null) {

            for (int i = 0; i < cursor.getCount(); i++) {

                cursor.moveToPosition(i);


                long media_id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));

                String mediaName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));

                Uri contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media_id);

                Media imageMedia = new Media();
                imageMedia.setUri(contentUri.toString());
                imageMedia.setId(media_id);

                // The three checks are independent. A name with none of the markers is skipped,
                // and a name with several markers, such as square_vertical_1.png, is added to each
                // matching list.
                if (mediaName.contains("square_")) {

                    squareMedia.add(imageMedia);
                }
                if (mediaName.contains("vertical_")) {

                    verticalMedia.add(imageMedia);
                }
                if (mediaName.contains("horizontal_")) {

                    horizontalMedia.add(imageMedia);
                }


            }

            cursor.close();
        }
        String[] selectArgs = new String[]{"Wedding Card Maker", "WEDDING CARD MAKER"};
        String select = "bucket_display_name=? " + "OR bucket_display_name=? ";

        // The video query asks only for _ID; no name check applies, so every row becomes a Media
        // in videoMedia.
        Cursor videoCursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media._ID}, select, selectArgs, MediaStore.Video.Media.DATE_TAKEN + " DESC");

        if (videoCursor != null) {

            for (int j = 0; j < videoCursor.getCount(); j++) {

                videoCursor.moveToPosition(j);


                long vid_id = videoCursor.getLong(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));

                Uri contentUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, vid_id);

                Media media = new Media();
                media.setUri(contentUri.toString());
                media.setId(vid_id);


                videoMedia.add(media);


            }

            videoCursor.close();
        }


    }


    /**
     * The status argument is ignored. Any exception is caught and printed, so the chain always
     * receives an empty string and still reaches onComplete.
     */
    private String loadMediaForTask(String status) {

        try {
            loadMediaFromStorage();


        } catch (Exception e) {

            e.printStackTrace();
        }

        return "";
    }


    /**
     * Loads media through the chain, then picks the starting page in the onComplete override. The other
     * callbacks are empty, so errors there are silent.
     */
    private void startMediaLoading() {

        try {

            // If the weak reference is already empty, requireNonNull throws, and the outer catch
            // skips the whole load.
            CreationDisplay display = activityRef.get();
            Objects.requireNonNull(display);
            // map runs loadMediaForTask on an io thread. observeOn moves the callbacks to the main
            // thread, so onComplete can touch the pager and the header views. The subscription is
            // kept in disposables.
            disposables.add(createEmptyTask()
                    .map(display::loadMediaForTask)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableObserver<String>() {
                        @Override
                        protected void onStart() {
                            super.onStart();

                        }


                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onComplete() {

                            try {


                                // A restart opens the saved tab and puts that tab's saved count in
                                // the header. For example, selectedTab 0 with savedSquareCount 2
                                // shows 2, while a count of 0 shows the plain title.
                                if (restart) {

                                    viewPager.setCurrentItem(selectedTab);

                                    if (selectedTab == 0) {
                                        if (savedSquareCount > 0) {

                                            deleteCountText.setText(String.valueOf(savedSquareCount));

                                        } else {

                                            showCreationTitle();
                                        }

                                    } if (selectedTab == 1) {
                                        if (savedVideoCount > 0) {

                                            deleteCountText.setText(String.valueOf(savedVideoCount));

                                        } else {

                                            showCreationTitle();
                                        }

                                    } if (selectedTab == 2) {
                                        if (framesCount > 0) {

                                            deleteCountText.setText(String.valueOf(framesCount));

                                        } else {

                                            showCreationTitle();
                                        }

                                    } if (selectedTab == 3) {
                                        if (savedVideoCount > 0) {

                                            deleteCountText.setText(String.valueOf(savedVideoCount));

                                        } else {

                                            showCreationTitle();
                                        }

                                    }




                                } else {
                                    // On a fresh start, any saved card (square, vertical or
                                    // horizontal) opens the cards tab (0); otherwise saved videos
                                    // open the videos tab (1). When all are empty, page 0 is used.
                                    if (squareMedia.size() > 0) {

                                        viewPager.setCurrentItem(0);

                                    } else if (verticalMedia.size() > 0) {

                                        viewPager.setCurrentItem(0);

                                    } else if (horizontalMedia.size() > 0) {

                                        viewPager.setCurrentItem(0);

                                    } else if (videoMedia.size() > 0) {

                                        viewPager.setCurrentItem(1);

                                    } else {
                                        viewPager.setCurrentItem(0);


                                    }

                                }


                                // Reset after the first load, so later selection callbacks count
                                // live selections instead of saved ones.
                                restart = false;

                            } catch (Exception e) {
                                e.printStackTrace();

                            }

                        }

                        @Override
                        public void onNext(String status) {


                        }
                    }));
        } catch (Exception e) {

            e.printStackTrace();
        }


    }

    /**
     * Page 0 is the card fragment and page 1 is the video fragment. The tab-position checks in the
     * click handlers and callbacks rely on this order.
     */
    private void setupViewPager(ViewPager viewPager) {
        try {
            CreationPagerAdapter creationPagerAdapter = new CreationPagerAdapter(this.getSupportFragmentManager());

            cardFragment = CreationFragment.newInstance();

            videoFragment = VideoCreationFragment.newInstance();

            creationPagerAdapter.addFragment(cardFragment, "Wedding Card Maker");
            creationPagerAdapter.addFragment(videoFragment, "Wedding Video Maker");


            viewPager.setAdapter(creationPagerAdapter);
            // A limit of 3 is above the page count of 2, so both pages stay attached while the
            // user switches between them.
            viewPager.setOffscreenPageLimit(3);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    try {

                        // currentPage keeps the last selected position. Page 0 calls
                        // cardFragment.updateSelectionState and page 1 calls
                        // videoFragment.notifyListener.
                        currentPage = position;

                        if (currentPage == 0) {

                            cardFragment.updateSelectionState();

                        }if (currentPage == 1) {


                            videoFragment.notifyListener();

                        }
                    } catch (Exception e) {

                        e.printStackTrace();
                    }

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            viewPager.setCurrentItem(initialFragment);

            // Both fragments get the activity from the weak reference, plus their saved scroll
            // state, which is null unless the activity was relaunched.
            cardFragment.setup(activityRef.get(), squareState);

            videoFragment.restoreState(activityRef.get(), videoState);


        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Exactly reverses showDeleteControls: it shows the title and back button and hides the delete
     * icon, the count and the cancel icon.
     */
    private void showCreationTitle() {
        try {


            deleteImageView.setVisibility(View.GONE);

            titleText.setVisibility(View.VISIBLE);

            deleteCountText.setVisibility(View.GONE);

            cancelImageView.setVisibility(View.GONE);

            backImageView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void showDeleteControls() {
        try {

            deleteImageView.setVisibility(View.VISIBLE);

            titleText.setVisibility(View.GONE);

            deleteCountText.setVisibility(View.VISIBLE);

            cancelImageView.setVisibility(View.VISIBLE);

            backImageView.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Leaves only when the shown fragment's handleBackPress returns true, and any page other than
     * 0 goes to the video fragment. On leaving, it clears MediaRepository.instance and plays the
     * slide-right transition.
     */
    @Override
    public void onBackPressed() {

        boolean proceed = false;

        try {

            if (viewPager.getCurrentItem() == 0) {

                if (cardFragment != null) {

                    proceed = cardFragment.handleBackPress();
                }
            } else {

                if (videoFragment != null) {

                    proceed = videoFragment.handleBackPress();
                }
            }

            if (proceed) {
                MediaRepository.instance = null;
                super.onBackPressed();
                overridePendingTransition(R.anim.slide_right_out_pending, R.anim.slide_right_in_pending);
            }


        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Three try blocks run in order: view lookup, where a failure returns before anything else;
     * relaunch or extras handling; then pager, tabs, loading and ad setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.creation_play);
        try {

            activityRef = new WeakReference<>(this);
            this.viewPager = this.findViewById(R.id.viewpager);
            this.cancelImageView = findViewById(R.id.cancel_image_view);
            this.deleteCountText = findViewById(R.id.delete_count);
            this.titleText = findViewById(R.id.textCreation);
            this.overridePendingTransition(R.anim.slide_left_in_pending, R.anim.slide_left_out_pending);
            // For example, formatColoredHtml("My", "#C51717") yields <font
            // color=#C51717>My</font>, and Html.fromHtml renders the two words in their colors.
            String colorCode1 = formatColoredHtml("My", "#C51717");
            String colorCode2 = formatColoredHtml("Creations","#008631");
            titleText.setText(Html.fromHtml(colorCode1 + " " + colorCode2));
            this.backImageView = findViewById(R.id.back);
            this.deleteImageView = findViewById(R.id.delete);
            this.adContainer = this.findViewById(R.id.ad_view_container);

        } catch (Exception e) {

            e.printStackTrace();
            return;
        }


        try {

            // A non-null bundle means the system recreated the activity after onSaveInstanceState
            // wrote it.
            if (savedInstanceState != null) {

                // Relaunch the activity with the saved state passed as intent extras
                int squareCount = savedInstanceState.getInt("square_count");
                int verticalCount = savedInstanceState.getInt("vertical_count");
                int horizontalCount = savedInstanceState.getInt("horizontal_count");
                int videoCount = savedInstanceState.getInt("video_count");
                Parcelable squareRecyclerViewState = savedInstanceState.getParcelable("squarePosition");
                Parcelable verticalRecyclerViewState = savedInstanceState.getParcelable("verticalPosition");
                Parcelable horizontalRecyclerViewState = savedInstanceState.getParcelable("horizontalPosition");
                Parcelable videoRecyclerViewState = savedInstanceState.getParcelable("videoPosition");
                int selectedTabPosition = savedInstanceState.getInt("POSITION");


                // Keys are renamed on the way: squarePosition becomes squareRecyclerViewState and
                // POSITION becomes selectedTabPosition, the names the else branch reads on the new
                // launch. putExtras adds to the intent's existing extras, so show_banner_ad and
                // current_fragment carry over.
                Intent intent = getIntent();
                Bundle bundle = new Bundle();
                bundle.putBoolean("restart", true);
                bundle.putInt("square_count", squareCount);
                bundle.putInt("vertical_count", verticalCount);
                bundle.putInt("horizontal_count", horizontalCount);
                bundle.putInt("video_count", videoCount);
                bundle.putParcelable("squareRecyclerViewState", squareRecyclerViewState);
                bundle.putParcelable("verticalRecyclerViewState", verticalRecyclerViewState);
                bundle.putParcelable("horizontalRecyclerViewState", horizontalRecyclerViewState);
                bundle.putParcelable("videoRecyclerViewState", videoRecyclerViewState);
                bundle.putInt("selectedTabPosition", selectedTabPosition);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtras(bundle);
                // Zero transitions plus the no-animation flag keep the relaunch from showing on
                // screen.
                overridePendingTransition(0, 0);
                startActivity(intent);
                // finish() returns normally, so this closing instance still runs the pager and ad
                // setup below.
                finish();

            } else {


                // On a normal launch, restart is false unless the extra says otherwise, and every
                // missing key falls back to false or 0.
                Bundle bundle = getIntent().getExtras();
                if (bundle != null){

                    showBannerAd = bundle.getBoolean("show_banner_ad", false);
                    restart = bundle.getBoolean("restart",false);
                    initialFragment = bundle.getInt("current_fragment", 0);
                    savedSquareCount = bundle.getInt("square_count");
                    savedVerticalCount = bundle.getInt("vertical_count");
                    framesCount = bundle.getInt("frames_count");
                    savedVideoCount = bundle.getInt("video_count");

                    if (restart) {


                        squareState = bundle.getParcelable("squareRecyclerViewState");
                        verticalState = bundle.getParcelable("verticalRecyclerViewState");
                        horizontalState = bundle.getParcelable("horizontalRecyclerViewState");
                        videoState = bundle.getParcelable("videoRecyclerViewState");
                        selectedTab = bundle.getInt("selectedTabPosition");

                    }
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        try {
            setupViewPager(this.viewPager);
            MediaRepository.createInstanceIfNeeded();
            this.tabLayout = this.findViewById(R.id.tabs);
            // setupWithViewPager builds the tabs from the adapter's page titles, which gives two
            // tabs.
            tabLayout.setupWithViewPager(this.viewPager);
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {

                    currentTabIndex = tab.getPosition();

                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
            backImageView.setOnClickListener(this::onBackClick);
            // Called after setupViewPager, so the pager already has its adapter when onComplete
            // sets the current item.
            startMediaLoading();
            deleteImageView.setOnClickListener(this::onDeleteClick);
            cancelImageView.setOnClickListener(this::onCancelClick);

            // The banner needs both the show_banner_ad extra and a true result from the consent
            // manager's canRequestAds(). When the extra is false, the container is hidden outright.
            if (showBannerAd) {
                if (WeddingCardMakerApplication.getInstance().getConsentManager().canRequestAds()) {

                    // Posting delays loadBannerAd until after the container has been laid out, so
                    // its layout params can be read.
                    adContainer.post(this::loadBannerAd);

                }
            } else {

                adContainer.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Clears the weak reference, detaches the ad views and destroys the AdView so it stops its ad
     * work.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
       try {
           if (activityRef != null) {
               activityRef.clear();
               activityRef = null;
           }

           if (adContainer != null) {

               adContainer.removeAllViews();
           }
           if (adView != null) {

               adView.destroy();
                adView = null;

           }
       } catch (Exception e) {
           e.printStackTrace();

       }
    }

    /**
     * Writes the counts, the tab position and the recycler states under the keys that onCreate's
     * relaunch branch reads back. A scroll state is saved only when that grid has a layout
     * manager.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            outState.putInt("square_count", squareCount);
            outState.putInt("vertical_count", verticalCount);
            outState.putInt("horizontal_count", horizontalCount);
            outState.putInt("video_count", videoCount);
            outState.putInt("POSITION", tabLayout.getSelectedTabPosition());

            if (cardFragment.gridView.getLayoutManager() != null) {

                outState.putParcelable("squarePosition", cardFragment.gridView.getLayoutManager().onSaveInstanceState());
            }

            if (videoFragment.gridView.getLayoutManager() != null) {

                outState.putParcelable("videoPosition", videoFragment.gridView.getLayoutManager().onSaveInstanceState());
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }



    /**
     * Called by the video fragment. Outside a restart it shows the live count: for example, 4
     * selected videos set videoCount to 4 and show 4. An empty selection returns to the title and
     * zeroes the count.
     */
    @Override
    public void onSelectionChanged(boolean selectionMode) {
        try {

            if (selectionMode) {
                showDeleteControls();


                // During a restart, only selectedTab 1 (videos) sets the count text. Other tabs keep
                // the delete controls with the text as it was.
                if (restart) {

                    if (selectedTab == 1) {
                        if (savedVideoCount > 0) {

                            deleteCountText.setText(String.valueOf(savedVideoCount));
                        } else {

                            showCreationTitle();
                            videoCount = 0;
                        }
                    }

               }  else {


                    if (videoFragment.selectedMedia.size() > 0) {
                        videoCount = videoFragment.selectedMedia.size();
                        deleteCountText.setText(String.valueOf(videoCount));
                    } else {

                        showCreationTitle();
                        videoCount = 0;
                    }
                }
            } else {

                showCreationTitle();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Called by the card fragment. During a restart only selectedTab 0 uses savedSquareCount.
     * Otherwise the size of cardFragment.selectedMedia sets squareCount and the text, with 0
     * falling back to the title.
     */
    @Override
    public void onCardSelectionChanged(boolean selectionMode) {
        try {

            if (selectionMode) {
                showDeleteControls();


               if (restart) {

                   if (selectedTab == 0) {
                        if (savedSquareCount > 0) {

                            deleteCountText.setText(String.valueOf(savedSquareCount));
                        } else {

                            showCreationTitle();
                            squareCount = 0;
                        }
                    }

                }  else {


                    if (cardFragment.selectedMedia.size() > 0) {
                        squareCount = cardFragment.selectedMedia.size();
                        deleteCountText.setText(String.valueOf(squareCount));
                    } else {

                        showCreationTitle();
                        squareCount = 0;
                    }

                }

            } else {
                showCreationTitle();
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
    }
    private String formatColoredHtml(String text, String colorCode) {
        return "<font color=" + colorCode + ">" + text + "</font>";
    }

    /**
     * These static accessors let BannerAdListener reach the private ad container and AdView.
     */
    static FrameLayout getAdContainer(CreationDisplay display) {
        return display.adContainer;
    }

    static AdView getAdView(CreationDisplay display) {
        return display.adView;
    }
}
