/*
 * Robolectric test that fills a TestMediaStore with five audio rows and checks
 * MusicLoader.loadTracks. It covers folder filtering, ordering, and fields derived from a row.
 * Results come back in ascending order of the fourth addAudio argument: Intro 5, Dance 20, Vows
 * 30, Loose 40.
 */
package app.audio;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import quanero.apps.weddingcardmaker.TestMediaStore;
import quanero.apps.weddingcardmaker.model.Music;

@RunWith(RobolectricTestRunner.class)
public class MusicLoaderTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        TestMediaStore store = TestMediaStore.install();
        store.addAudio("Vows", "Music", 180000, 30);
        store.addAudio("Ring tone", "Music", 2000, 10);      // under 3 s: dropped
        store.addAudio("Dance", "Download", 240000, 20);
        store.addAudio("Intro", "Music", 60000, 5);
        store.addAudio("Loose", null, 90000, 40);            // no folder: grouped under "0"
    }

    /**
     * Joins title and folder so that one list assertion checks membership, folder and order
     * together.
     */
    private static List<String> titles(List<Music> tracks) {
        List<String> titles = new ArrayList<>();
        for (Music music : tracks) titles.add(music.title + "@" + music.folder);
        return titles;
    }

    @Test
    public void folderFilterKeepsOnlyThatFolderOldestFirst() {
        // Within one folder the order still follows the fourth argument, so Intro at 5 comes
        // before Vows at 30. The 2000 ms Ring tone, also in Music, is absent.
        assertEquals(List.of("Intro@Music", "Vows@Music"), titles(MusicLoader.loadTracks(context, "Music")));
        assertEquals(List.of("Dance@Download"), titles(MusicLoader.loadTracks(context, "Download")));
        assertEquals(List.of("Loose@0"), titles(MusicLoader.loadTracks(context, "0")));
        // The folder name matches case-sensitively: lower-case music finds nothing, though Music
        // holds two tracks.
        assertEquals(List.of(), titles(MusicLoader.loadTracks(context, "music")));
        // All skips the folder filter and orders every kept track by the same argument: 5, 20, 30,
        // 40.
        assertEquals(List.of("Intro@Music", "Dance@Download", "Vows@Music", "Loose@0"), titles(MusicLoader.loadTracks(context, "All")));
        Music vows = MusicLoader.loadTracks(context, "Music").get(1);
        assertEquals("content://media/external/audio/albumart/7", vows.albumArt.toString());
        assertEquals("1.5 MB", vows.size);
        assertEquals(180000, vows.duration);
    }
}
