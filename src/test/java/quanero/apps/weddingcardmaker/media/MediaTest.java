package quanero.apps.weddingcardmaker.media;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    @Test
    public void pathSetIsReadAsUriAndUrlAndSurvivesParcel() {
        Media media = new Media();
        media.setPath("content://media/external/video/media/12");
        media.setId(12L);

        assertEquals("content://media/external/video/media/12", media.getUri());
        assertEquals("content://media/external/video/media/12", media.getUrl());

        Parcel parcel = Parcel.obtain();
        media.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Media copy = Media.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("content://media/external/video/media/12", copy.getPath());
        assertEquals(Long.valueOf(12L), copy.getId());
    }
}
