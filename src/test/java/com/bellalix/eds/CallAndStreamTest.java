/*
 * Drives the main activity through its call and stream menu items. The call test opens the call
 * dialog, gives a GPS fix, then checks the address text and the dial intent that the positive
 * button starts. The stream tests first register fake media info for one source with the shadow
 * player, plus either a title or a title failure with the shadow retriever, and then check which
 * stream views show at each step.
 */
package com.bellalix.eds;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Jobs 7 and 8: call the traffic line, and the traffic report stream. */
public class CallAndStreamTest extends AppTestBase {

    /**
     * This one string keys the player's media info and the retriever's title or exception, so the
     * fakes apply only to a source opened with exactly this value.
     */
    private static final String STREAM = "http://radio.example/records/lastDS.mp3";

    @Test
    public void theCallDialogShowsTheAddressOfTheFixAndDialsTheLine() {
        startAppWithEventsOnMap(0);
        shadowOf(activity).clickMenuItem(R.id.action_menu_call);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView location = (TextView) dialog.findViewById(R.id.yourLocation);
        // The fix arrives only after the dialog is open, so the address check covers a location
        // update that comes while the dialog is showing.
        gpsFix(fix(49.2231, 18.7394, 20));
        waitFor("the address", () -> location.getText().toString().equals("Mariánske námestie, 4, Žilina"));
        assertEquals(View.GONE, dialog.findViewById(R.id.locationProgress).getVisibility());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+421800123456", dial.getDataString());
    }

    @Test
    public void theStreamShowsItsDateOncePreparedAndStopHidesIt() {
        // MediaInfo takes a duration and a preparation delay, here 90000 ms and 200 ms, so the
        // player does not report itself prepared at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(90000, 200));
        // The expected title text below shows how 201403251830 is read: the year is dropped, and
        // the rest is shown as day.month. hour:minute, giving 25.03. 18:30.
        ShadowMediaMetadataRetriever.addMetadata(STREAM, MediaMetadataRetriever.METADATA_KEY_TITLE, "201403251830");
        startAppWithEventsOnMap(0);
        shadowOf(activity).clickMenuItem(R.id.action_menu_stream);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stream_player_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stream_progress_menu).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.stream_stop_button).getVisibility());

        // Before these idle passes the player is still preparing, so the progress indicator shows
        // and stop is hidden; after them the two swap.
        idle();
        idle();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stream_stop_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.stream_progress_menu).getVisibility());
        waitFor("the date", () -> "25.03. 18:30".equals(((TextView) activity.findViewById(R.id.stream_title_text)).getText().toString()));

        activity.findViewById(R.id.stream_stop_button).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.stream_player_layout).getVisibility());
    }

    /**
     * Counts live threads that have any stack frame in a class whose name ends with MediaObserver.
     */
    private static long observers() {
        return Thread.getAllStackTraces().values().stream()
                .filter(trace -> java.util.Arrays.stream(trace).anyMatch(frame -> frame.getClassName().endsWith("MediaObserver"))).count();
    }

    @Test
    public void aTitleThatCannotBeFetchedLeavesTheStreamPlayingAndTappingItAgainKeepsOneObserver() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(90000, 200));
        // The retriever throws for this source, so only the title lookup fails while playback is
        // prepared as usual.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(STREAM), new IllegalArgumentException("no connection"));
        startAppWithEventsOnMap(0);
        // The stream item is tapped twice, and the stop button must come back each time; the wait
        // after the loop expects a single observer thread, not one per tap.
        for (int tap = 0; tap < 2; tap++) {
            shadowOf(activity).clickMenuItem(R.id.action_menu_stream);
            idle();
            idle();
            idle();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.stream_stop_button).getVisibility());
        }
        waitFor("one observer of the player", () -> observers() == 1);
        activity.findViewById(R.id.stream_stop_button).performClick();
    }
}
