/*
 * Checks the fixed parts of the player screens: the rows and controls Audio542842 opens with, the
 * Up item of each screen starting the other, and the text that the share action sends for the
 * current track and for a chosen row.
 */
package com.fensanex.mohamed_ramadan;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FeedArrays.class)
public class PlayerScreensTest {
    private AndroidHost host;

    @Before
    public void setUp() {
        host = new AndroidHost(RuntimeEnvironment.getApplication());
    }

    @Test
    public void trackScreenOpensWithItsTracksAndControls() {
        // The Tracks title and four rows are expected; each row's text starts with its title and
        // description joined by "|", read from the same resource arrays.
        Activity screen = host.launch(Audio542842.class);
        assertEquals("Tracks", screen.getTitle().toString());
        String[] titles = screen.getResources().getStringArray(R.array.Audio542842_track_titles);
        String[] descriptions = screen.getResources().getStringArray(R.array.Audio542842_track_descriptions);
        assertEquals(4, titles.length);
        for (int i = 0; i < titles.length; i++) {
            assertTrue(AndroidHost.rowText(screen, i).startsWith(titles[i] + "|" + descriptions[i] + "|"));
        }
        for (int id : new int[]{R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar, R.id.track_title}) {
            assertNotNull(screen.findViewById(id));
        }
    }

    @Test
    public void upOpensTheOtherScreen() {
        Activity tracks = host.launch(Audio542842.class);
        // android.R.id.home is the Up item, and each screen answers it by starting the other
        // screen.
        shadowOf(tracks).clickMenuItem(android.R.id.home);
        assertEquals(Audio542850.class.getName(), shadowOf(tracks).getNextStartedActivity().getComponent().getClassName());
        Activity podcast = host.launch(Audio542850.class);
        shadowOf(podcast).clickMenuItem(android.R.id.home);
        assertEquals(Audio542842.class.getName(), shadowOf(podcast).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareSendsTheListeningToLabelOfTheTrack() {
        Activity screen = host.launch(Audio542842.class);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertShared(screen, screen.getString(R.string.listening_to, "First Track"));
        // A row-menu choice on row 2 shares that row's track, and for a URL track the label adds
        // the URL after the title.
        host.chooseRowMenuEntry(screen, 2, 4);
        assertShared(screen, screen.getString(R.string.listening_to, "Remote Track http://127.0.0.1:8000/audio.wav"));
    }

    private static void assertShared(Activity screen, String text) {
        // Takes the next started activity, so each call consumes exactly one share.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
