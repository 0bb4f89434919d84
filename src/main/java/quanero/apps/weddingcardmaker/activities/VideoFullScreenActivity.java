/*
 * Plays a list of videos full screen in a ViewPager, with one PreviewVideoFragment per item,
 * starting at the position passed in. When a page is selected, a 300 ms delay follows; then the
 * previously active fragment is marked finished, and the new page's fragment gets a player and
 * loads its video from the item's path. The list and position survive recreation through saved
 * state. Pressing back returns the current page to the caller as "videoPosition", the same key
 * read on entry.
 */
package quanero.apps.weddingcardmaker.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import quanero.apps.weddingcardmaker.CardPagerAdapter;
import quanero.apps.weddingcardmaker.PreviewVideoFragment;
import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.media.Media;

public class VideoFullScreenActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private CardPagerAdapter pagerAdapter;
    /**
     * Index of the page whose video is loaded; it changes only when the delayed selection callback
     * runs.
     */
    private int currentPosition;
    private ArrayList<Media> mediaList = new ArrayList<>();
    /**
     * Fragment whose player is active: first set in onResume, then replaced on each page
     * selection.
     */
    private PreviewVideoFragment currentFragment;

    private void notifyPageSelected(ViewPager.OnPageChangeListener listener)
    {
        // Calls onPageSelected by hand because setCurrentItem ran before the listener was added,
        // so the starting page would otherwise never load its video.
        listener.onPageSelected(currentPosition);
    }
    @Override
    public void onBackPressed() {
        try
        {
            Intent data = new Intent();
            // The page shown, also within the 300 ms after a swipe before its video is loaded.
            data.putExtra("videoPosition",viewPager.getCurrentItem());
            // Set before finish so the caller receives the position together with RESULT_OK.
            setResult(Activity.RESULT_OK, data);
            overridePendingTransition(R.anim.slide_right_out_pending, R.anim.slide_right_in_pending);
            finish();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_full_screen);
        overridePendingTransition(R.anim.slide_left_in_pending, R.anim.slide_left_out_pending);
        try
        {
            viewPager = findViewById(R.id.video_view_pager);

            if(getSupportActionBar() != null)
            {
                getSupportActionBar().hide();
            }

            // After recreation the list and position come from onSaveInstanceState; otherwise they
            // come from the launching intent, with position 0 by default. A missing list makes
            // size() below throw, and the outer catch then skips the adapter and listener setup.
            if(savedInstanceState != null)
            {
                mediaList = savedInstanceState.getParcelableArrayList("videosList");
                currentPosition = savedInstanceState.getInt("viewPagerPosition");
            }
            else
            {
                mediaList =  getIntent().getParcelableArrayListExtra("media_list");
                currentPosition = getIntent().getIntExtra("videoPosition", 0);
            }

            pagerAdapter = new CardPagerAdapter(
                    getSupportFragmentManager());

            // One fresh fragment per media item, titled page0, page1 and so on. No video is loaded
            // until a page is selected.
            for (int i = 0; i < mediaList.size(); i++) {
                try
                {
                    PreviewVideoFragment videoFragment = PreviewVideoFragment.newInstance();
                    pagerAdapter.addFragment(videoFragment, "page" + i);

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }

            viewPager.setAdapter(pagerAdapter);

            viewPager.setCurrentItem(currentPosition);

            ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    try
                    {
                        Handler handler = new Handler(Looper.getMainLooper());
                        // Work is deferred 300 ms. Until it runs, currentPosition and
                        // currentFragment still refer to the old page.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                try
                                {
                                    // Stops the old page first. A null currentFragment throws
                                    // here, and the catch leaves the new page unloaded.
                                    currentFragment.setFinished(true);
                                    currentPosition = position;
                                    currentFragment = (PreviewVideoFragment) pagerAdapter.getItem(currentPosition);
                                    // The shown page is not finished, also when it is the page just marked.
                                    currentFragment.setFinished(false);
                                    currentFragment.initializePlayer();
                                    currentFragment.loadVideo(Uri.parse(mediaList.get(currentPosition).getPath()));
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }, 300);

                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            };

            viewPager.addOnPageChangeListener(pageChangeListener);

            // Posted so it runs after this setup pass, once the pager has its adapter and current
            // item.
            viewPager.post(() -> VideoFullScreenActivity.this.notifyPageSelected(pageChangeListener));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try
        {
            if(pagerAdapter!= null)
            {
                // Clears the adapter's fragments, then detaches the adapter from the pager.
                // onResume skips its work once pagerAdapter is null.
                pagerAdapter.clear();
                pagerAdapter = null;
            }
            if(viewPager != null)
            {
                viewPager.setAdapter(null);
            }
        }
        catch (Exception e )
        {
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        try
        {
            if(pagerAdapter != null)
            {
                try
                {
                    // Uses the pager's current item rather than currentPosition, so it restarts
                    // the page on screen even inside the 300 ms window.
                    currentFragment = (PreviewVideoFragment) pagerAdapter.getItem(viewPager.getCurrentItem());
                    currentFragment.restartFromBeginning();
                }
                catch (Exception e )
                {
                    e.printStackTrace();
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try
        {
            // Saves currentPosition, which can lag the visible page during the 300 ms window,
            // whereas onBackPressed reports getCurrentItem.
            outState.putInt("viewPagerPosition", currentPosition);
            outState.putParcelableArrayList("videosList", mediaList);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }
}
