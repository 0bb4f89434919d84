/*
 * Drives the landscape share screen for a single saved card under Robolectric. It builds the
 * activity from an intent carrying a Media and isFrom=true, then checks that the ad placeholder is
 * hidden. An Instagram tap only shows a toast until the package is installed; after that, the send
 * intent targets that package and carries the card's uri as its stream. It reuses
 * MyShareActivityTest's install and clickShare helpers, and ends by opening and closing the
 * full-screen viewer.
 */
package quanero.apps.weddingcardmaker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import quanero.apps.weddingcardmaker.ExpandImageDialog;
import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.media.Media;

@RunWith(RobolectricTestRunner.class)
public class LandScapeMyShareActivityTest {

    @Test
    public void landscapeCardIsSharedToTheChosenApp() {
        Media saved = new Media();
        saved.setUri("content://media/external/images/media/9");
        saved.setName("9.jpg");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LandScapeMyShareActivity.class)
                .putExtra("media_object", saved)
                .putExtra("isFrom", true);
        // setup() runs create, start and resume, so the views exist and respond to clicks.
        LandScapeMyShareActivity activity = Robolectric.buildActivity(LandScapeMyShareActivity.class, intent).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.popup_ad_placeholder).getVisibility());

        activity.findViewById(R.id.inst_constraint_layout).performClick();
        // Nothing is installed yet, so the tap starts no activity and only shows the content
        // toast.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.instagram_content), ShadowToast.getTextOfLatestToast());

        // The same button is clicked again after the install, so this shows the button checks for
        // the app at click time.
        MyShareActivityTest.install(activity, "com.instagram.android");
        Intent sent = MyShareActivityTest.clickShare(activity, R.id.inst_constraint_layout);
        assertEquals("com.instagram.android", sent.getPackage());
        assertEquals(Uri.parse(saved.getUri()), sent.getParcelableExtra(Intent.EXTRA_STREAM));

        // clickShare unwraps a chooser if one was started, so this reads the inner send intent.
        Intent more = MyShareActivityTest.clickShare(activity, R.id.more_constraint_layout);
        assertEquals(Uri.parse(saved.getUri()), more.getParcelableExtra(Intent.EXTRA_STREAM));

        // full-screen viewer of the single card, closed back to the share screen
        activity.findViewById(R.id.expand_image_share).performClick();
        // Idling runs the pending fragment transaction, which is what puts the viewer into
        // android.R.id.content.
        shadowOf(Looper.getMainLooper()).idle();
        ExpandImageDialog viewer = (ExpandImageDialog) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // A single card shows the image view and hides the pager layout.
        assertEquals(View.VISIBLE, viewer.requireView().findViewById(R.id.share_image_view).getVisibility());
        assertEquals(View.GONE, viewer.requireView().findViewById(R.id.view_pager_lay).getVisibility());
        viewer.requireView().findViewById(R.id.bt_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing removes the fragment, and the share activity keeps running.
        assertNull(activity.getSupportFragmentManager().findFragmentById(android.R.id.content));
        assertFalse(activity.isFinishing());
    }
}
