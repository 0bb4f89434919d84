/*
 * Shows three shape buttons (square, vertical, horizontal) that appear one after another through
 * chained bump animations, under a colored title that reads as a video or card maker depending on
 * the incoming "video_creation" flag. Tapping a shape stores its key and opens
 * ShapeImagesActivityDownloadMain with that key, the flag, and "main" set to true. The horizontal
 * button first goes through the ads manager's interstitial and opens the screen from its callback.
 * The shapeKey field is shared between the click handlers and openShapeImages, so it must be set
 * before that callback reads it.
 */
package quanero.apps.weddingcardmaker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.application.WeddingCardMakerApplication;

public class SelectShapeActivity extends androidx.appcompat.app.AppCompatActivity {
    private LinearLayout horizontalLayout;
    private LinearLayout verticalLayout;
    private LinearLayout squareLayout;
    /**
     * Copied from the launching intent in onCreate (false when the extra is absent) and passed on
     * unchanged to the next screen.
     */
    private boolean videoCreation;
    /**
     * Sent as the "key" extra: 3 for square, 2 for vertical, 1 for horizontal, and 0 until a
     * button is tapped.
     */
    private int shapeKey;

    /**
     * Wraps text in an HTML font tag for Html.fromHtml, e.g. colorText("Maker", "#008631") gives
     * <font color=#008631>Maker</font>.
     */
    private String colorText( String text, String color) {
        return "<font color=" + color + ">" + text + "</font>";
    }

    private void onBackClicked(View view)
    {
        try
        {
            onBackPressed();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Reveals the square button and plays its bump animation, whose end listener (set in onCreate)
     * chains on to the vertical button. Same body as startSquareAnimationCard.
     */
    private void startSquareAnimationVideo(Animation squareBumpAnim)
    {
        try
        {
            squareLayout.setVisibility(View.VISIBLE);
            squareLayout.startAnimation(squareBumpAnim);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }


    private void startSquareAnimationCard(Animation squareBumpAnim)
    {
        try
        {
            squareLayout.setVisibility(View.VISIBLE);
            squareLayout.startAnimation(squareBumpAnim);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Opens the shape images screen at once, with no ad step, carrying the same three extras as
     * openShapeImages.
     */
    private void onSquareClicked(View view)
    {
        try
        {
            shapeKey = 3;
            Intent intent = new Intent(getApplicationContext(), ShapeImagesActivityDownloadMain.class);
            intent.putExtra("main",true);
            intent.putExtra("video_creation",videoCreation);
            intent.putExtra("key",shapeKey);
            startActivity(intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    private void onVerticalClicked(View view)
    {
        try
        {
            shapeKey = 2;
            Intent intent = new Intent(getApplicationContext(), ShapeImagesActivityDownloadMain.class);
            intent.putExtra("main",true);
            intent.putExtra("video_creation",videoCreation);
            intent.putExtra("key",shapeKey);
            startActivity(intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Reads shapeKey when it runs, not when the ad was requested, so it opens whatever shape was
     * set last. Used as the interstitial's completion callback.
     */
    private void openShapeImages()
    {
        try
        {
            Intent intent = new Intent(getApplicationContext(), ShapeImagesActivityDownloadMain.class);
            intent.putExtra("main",true);
            intent.putExtra("video_creation",videoCreation);
            intent.putExtra("key",shapeKey);
            startActivity(intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Only the horizontal button shows an interstitial before navigating. The key is stored first
     * because openShapeImages runs later from the ads manager's callback.
     */
    private void onHorizontalClicked(View view)
    {
        try
        {
            shapeKey = 1;

            WeddingCardMakerApplication.getInstance().getAdsManager().showInterstitial(() -> SelectShapeActivity.this.openShapeImages(), 1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Pairs with the slide-left transition set in onCreate, so leaving slides the other way.
        // It follows super.onBackPressed, which finishes the screen, so it applies to that
        // closing.
        overridePendingTransition(R.anim.slide_right_out_pending, R.anim.slide_right_in_pending);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try
        {
            setContentView(R.layout.activity_select_shape);

            // Set right after the layout so this screen opens with the slide-left pair instead of
            // the default transition.
            overridePendingTransition(R.anim.slide_left_in_pending, R.anim.slide_left_out_pending);

            ImageView backImageView = findViewById(R.id.back);
            squareLayout = findViewById(R.id.ib_main_square);
            verticalLayout = findViewById(R.id.ib_main_vertical);
            horizontalLayout = findViewById(R.id.ib_main_horizontal);
            TextView categories  = findViewById(R.id.categories);

            backImageView.setOnClickListener(view -> onBackClicked(view));

            // Decides the title words and which animation chain is wired below.
            videoCreation = getIntent().getBooleanExtra("video_creation",false);


            // Each button gets its own loaded Animation so each can carry its own end listener.
            Animation squareBumpAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.square_button_anim);
            Animation verticalBumpAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.vertical_button_anim);
            Animation horizontalBumpAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.horizontal_button_anim);

            if(videoCreation)
            {
                // Three colored words joined by spaces; only the middle word differs between the
                // two branches.
                categories.setText(Html.fromHtml(colorText("Wedding","#C51717") + " "+ colorText("Video","#f7bf12")+ " "+colorText("Maker","#008631")));
                Handler handler = new Handler(Looper.getMainLooper());
                // Starts the chain 20 ms later on the main thread. The listener below is attached
                // before that runs, so the square's end is still caught.
                handler.postDelayed(() -> startSquareAnimationVideo(squareBumpAnim), 20);

                // In video mode only the square's end is chained, to the vertical button. No
                // listener is put on verticalBumpAnim, so the horizontal button's animation is not
                // started here.
                squareBumpAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        try
                        {
                            verticalLayout.setVisibility(View.VISIBLE);
                            verticalLayout.startAnimation(verticalBumpAnim);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
            else
            {
                categories.setText(Html.fromHtml(colorText("Wedding","#C51717") + " "+ colorText("Card","#f7bf12")+ " "+colorText("Maker","#008631")));
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> startSquareAnimationCard(squareBumpAnim), 20);

                squareBumpAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        try
                        {
                            verticalLayout.setVisibility(View.VISIBLE);
                            verticalLayout.startAnimation(verticalBumpAnim);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                // Card mode adds the last link: when the vertical animation ends, the horizontal
                // button is revealed, giving square, vertical, horizontal in sequence.
                verticalBumpAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        try
                        {
                            horizontalLayout.setVisibility(View.VISIBLE);
                            horizontalLayout.startAnimation(horizontalBumpAnim);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }



            // Click listeners are attached right away, independent of the animations, but only if
            // nothing above threw; any earlier exception in this block skips them.
            squareLayout.setOnClickListener(view -> onSquareClicked(view));
            verticalLayout.setOnClickListener(view -> onVerticalClicked(view));
            horizontalLayout.setOnClickListener(view -> onHorizontalClicked(view));


        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


    }
}
