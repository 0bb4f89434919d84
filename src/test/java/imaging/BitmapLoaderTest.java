package imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The one BitmapLoader: the longer side of a loaded image is at most maxSize (crop results, gallery picks). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapLoaderTest {

    @After
    public void restore() {
        BitmapLoader.maxSize = 800;
    }

    private static File png(int w, int h) throws Exception {
        File f = File.createTempFile("loader", ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    @Test
    public void loadsScaledToMaxSizeFromPathAndUri() throws Exception {
        File f = png(2000, 1000);
        BitmapLoader.maxSize = 800;
        Bitmap fromPath = BitmapLoader.loadBitmap(f.getAbsolutePath());
        assertEquals(800, fromPath.getWidth());
        assertEquals(400, fromPath.getHeight());

        BitmapLoader.maxSize = 512;
        Bitmap fromUri = BitmapLoader.loadBitmap(RuntimeEnvironment.getApplication(), Uri.fromFile(f));
        assertEquals(512, fromUri.getWidth());
        assertEquals(256, fromUri.getHeight());

        // small images keep their size; a missing file gives null
        assertEquals(300, BitmapLoader.loadBitmap(png(300, 200).getAbsolutePath()).getWidth());
        assertNull(BitmapLoader.loadBitmap(new File(f.getParentFile(), "missing.png").getAbsolutePath()));
    }
}
