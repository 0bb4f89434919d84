/*
 * Splash screen that starts ad loading, then polls once per second on a Timer to decide when to
 * move to Launcher. Each tick counts up on the timer thread and hands the decision to the UI
 * thread. Without ads or without network it leaves about one second in. With ads it shows an
 * app-open ad as soon as one is ready, or an interstitial from the sixth tick onward. The timer
 * field is shared state: it is cancelled on pause, rebuilt on resume, and set to null once leaving
 * has begun, which stops further checks and restarts.
 */
package quanero.apps.weddingcardmaker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;

import java.util.Timer;
import java.util.TimerTask;

import androidx.appcompat.app.AppCompatActivity;

import quanero.apps.weddingcardmaker.NetworkUtils;

import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.application.WeddingCardMakerApplication;

public class SplashActivity extends AppCompatActivity {
    /**
     * Set on the first onPause and never cleared, so every later onResume reschedules the ticks.
     */
    private boolean paused;
    private Timer timer;
    /**
     * Ticks since scheduling. The first tick fires at once and makes it 1, so a check for 2 is met
     * about one second in.
     */
    private int tickCount = 0;
    public SplashActivity()
    {
        timer = new Timer();
    }

    // Called once per second; decides when to leave the splash screen.
    private void checkLaunchState()
    {
        // A null timer means a queued earlier check has already left the splash.
        if(timer == null)
        {
            return;
        }
        if(!WeddingCardMakerApplication.getInstance().getConfig().isAdsEnabled())
        {
            try
            {
                // Without ads only the short wait applies: tick 2, about one second after start.
                if(tickCount >= 2)
                {
                    if(timer != null)
                    {
                        timer.cancel();
                        timer = null;
                    }
                    startLauncher();
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
        else
        {
            if(NetworkUtils.isNetworkAvailable(getApplicationContext()))
            {
                // An available app-open ad wins over the tick count and is shown on the first
                // check that finds one. This branch stops the timer but does not start Launcher
                // itself.
                if(WeddingCardMakerApplication.getInstance().getAdsManager().isAppOpenAdAvailable())
                {
                    WeddingCardMakerApplication.getInstance().getAdsManager().showAppOpenAd();
                    try
                    {
                        if(timer != null)
                        {
                            timer.cancel();
                            timer = null;
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    // Checked once per tick, so the interstitial path fires from the sixth tick,
                    // about five seconds in (later checks may see a count past six when the UI
                    // thread lags). tickCount is not reset across pause and resume.
                    if(tickCount >= 6)
                    {
                        try
                        {
                            if(timer != null)
                            {
                                timer.cancel();
                                timer = null;
                            }

                            // Launcher is started from the interstitial's callback rather than
                            // directly.
                            WeddingCardMakerApplication.getInstance().getAdsManager().showInterstitial(() -> startLauncher(), 0);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
            else
            {
                // Offline, ads are skipped and the same one-second exit as the ads-off path is
                // used.
                try
                {
                    if(tickCount >= 2)
                    {
                        if(timer != null)
                        {
                            timer.cancel();
                            timer = null;
                        }
                        startLauncher();
                    }

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    private void startLauncher()
    {

        try
        {
            // Starts Launcher, then finishes this screen 2000 ms later rather than at once, so the
            // splash stays in the back stack for those two seconds.
            Intent launchIntent = new Intent(getApplicationContext(), Launcher.class);
            startActivity(launchIntent);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() ->
            {
                finish();
            },2000);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void onTimerTick()
    {
        try
        {
            // Runs on the Timer's background thread. Only the counter is touched here; the check
            // that uses views and ads is sent to the UI thread.
            tickCount++;
            runOnUiThread(() -> checkLaunchState());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Has to come before setContentView, which happens further down after the ad calls.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        // When this activity is not the task root and was started by a MAIN/LAUNCHER intent, the
        // app already has a task running. The splash then closes itself so the existing task stays
        // in front, and the return skips the layout and the timer.
        if (!isTaskRoot())
        {
            try
            {
                Intent intent = getIntent();
                String action = intent.getAction();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN))
                {
                    finish();
                    return;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

       
        // Ad loading starts before the first tick, so an app-open ad or interstitial may be ready
        // by the time checkLaunchState looks for one.
        if(WeddingCardMakerApplication.getInstance().getConfig().isAdsEnabled())
        {
            try
            {
                WeddingCardMakerApplication.getInstance().getAdsManager().loadAds();
                if(WeddingCardMakerApplication.getInstance().getAdsManager().shouldLoadInterstitial())
                {
                    WeddingCardMakerApplication.getInstance().getAdsManager().loadInterstitial();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
        setContentView(R.layout.activity_splash);


        try
        {
            // Delay 0 and period 1000 ms: tick 1 at once, then one tick per second.
            timer.schedule( new TimerTask() {
                @Override
                public void run() {
                    SplashActivity.this.onTimerTick();
                }
            }, 0, 1000);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        try
        {
            paused = true;
            if(timer != null) {
                // Cancelled but kept non-null, so onResume can tell a paused splash from one
                // already leaving.
                timer.cancel();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if(paused)
        {
            try
            {
                // A cancelled timer cannot be rescheduled; a null timer means launching already started.
                if(timer != null)
                {
                    timer =  new Timer();
                }
                if(timer != null) {
                    timer.schedule( new TimerTask() {
                        @Override
                        public void run() {
                           SplashActivity.this.onTimerTick();
                        }
                    }, 0, 1000);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    }
}
