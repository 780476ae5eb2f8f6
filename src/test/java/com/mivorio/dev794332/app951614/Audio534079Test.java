/*
 * Robolectric tests that drive the Audio screen through its views and toolbar menu, using the
 * activity, host and controller inherited from ScreenTestBase. The private helpers find views or
 * rows and perform a tap, menu action or click, each followed by host.settle() so the checks see
 * its outcome. The tests compare shown text, visibility and audio service state, and they advance
 * the main looper's clock with idleFor to test timed updates. Several tests destroy the activity
 * through controller and call open to start a new one, then check what survived.
 */
package com.mivorio.dev794332.app951614;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio534079Test extends ScreenTestBase {
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so only
        // rows that are laid out can be used here.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void select(int itemId) {
        menu().performIdentifierAction(itemId, 0);
        host.settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private void play(int position) {
        row(position).performClick();
        host.settle();
    }

    @Test
    public void opensWithTitleAndOneRowPerTrack() {
        assertEquals("Audio", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // asset, remote file and live stream, then the feed's three episodes
        assertEquals(6, recycler.getAdapter().getItemCount());
        assertEquals("Chime", rowText(0, R.id.row_title));
        assertEquals("Stand-in radio", rowText(2, R.id.row_title));
        // Row 3 is read through the adapter rather than a view, so no laid-out row is needed.
        assertEquals("Tone at sunrise", ((PlaylistAdapter) recycler.getAdapter()).getItem(3).title);
        assertEquals("No track selected", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void rowTapPlaysTrack() {
        play(1);
        assertEquals("Bell", text(R.id.track_title));
        assertEquals("Playing", rowText(1, R.id.row_state));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertEquals("1:00", text(R.id.time_total));
        // 3.5 seconds of looper time must show as 0:03, so the label truncates to whole seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03", text(R.id.time_current));
        // Progress counts milliseconds, so dividing by 1000 gives whole seconds, 3 here.
        assertEquals(3, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() / 1000);
    }

    @Test
    public void pauseBlinksTimeAndPlayResumes() {
        play(0);
        click(R.id.pause);
        assertTrue(host.audioService().isPaused());
        assertEquals("Paused", rowText(0, R.id.row_state));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // While paused, the current time blinks: its visibility is sampled after one 500 ms tick
        // and must differ after the next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        boolean first = shown(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(first != shown(R.id.time_current));

        click(R.id.play);
        assertTrue(host.audioService().isPlaying());
        // After resuming, the pause button and the time both stay visible across two 500 ms ticks,
        // so the blink has stopped.
        for (int tick = 0; tick < 2; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertTrue(shown(R.id.pause) && shown(R.id.time_current));
        }
    }

    @Test
    public void closingWhilePausedEndsTheBlink() {
        play(0);
        click(R.id.pause);
        View time = activity.findViewById(R.id.time_current);
        // The time view is kept from before destruction; after another 500 ms its visibility must
        // be unchanged, so no blink tick runs once the activity is gone.
        controller.pause().stop().destroy();
        int visibility = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(visibility, time.getVisibility());
        open(new Intent());
    }

    @Test
    public void stopFromMenu() {
        play(0);
        select(R.id.stop);
        assertTrue(host.audioService().isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
    }

    @Test
    public void nextAndPrevious() {
        play(0);
        click(R.id.next);
        assertEquals("Bell", text(R.id.track_title));
        assertEquals("Bell", host.audioService().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Chime", host.audioService().getCurrentItem().title);
        assertEquals("Playing", rowText(0, R.id.row_state));
    }

    @Test
    public void seekBarSeeks() {
        play(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true and 30 000 ms; the service
        // position and the label must both follow.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.settle();
        assertEquals(30, host.audioService().getCurrentPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatKeptAcrossRestart() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        // The toasts show the repeat indicator cycling: a click while repeat is off repeats the
        // current track, and the menu then selects repeat-all.
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        select(R.id.repeat_mode_all);

        // The shuffle and repeat choices must survive destroying the activity and opening a new
        // one.
        controller.pause().stop().destroy();
        open(new Intent());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());

        select(R.id.shuffle_mode_off);
        // Clicking the repeat indicator while repeat-all is on turns repeat off, as the toast
        // confirms.
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
        open(new Intent());
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void shareFromMenu() {
        // With nothing playing, the shared text uses the screen title, Audio.
        select(R.id.share);
        assertEquals("Listening to Audio", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        play(0);
        select(R.id.share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Chime", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshReexpandsFeedWithSpinner() {
        // The action is invoked without settling, so the spinner that stands in for the refresh
        // item while work runs can be checked; settling then removes it.
        menu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(menu().findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        host.settle();
        assertNull(menu().findItem(R.id.refresh).getActionView());
        // After the refresh the playlist status ends as SAVED, and row 5 carries the re-expanded
        // title.
        assertEquals(PlaylistStatus.SAVED, Audio534079_PlaylistManager.getStatus(activity));
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        assertEquals("Tone at sunset", ((PlaylistAdapter) recycler.getAdapter()).getItem(5).title);
    }

    @Test
    public void autoPlayTrackFromIntent() {
        controller.pause().stop().destroy();
        // AutoPlayTrack is a row position: 4 is the fifth row, Tone at midday, and playback starts
        // without a tap.
        open(new Intent().putExtra("AutoPlayTrack", 4));
        assertTrue(host.audioService().isPlaying());
        assertEquals("Tone at midday", text(R.id.track_title));
    }

    @Test
    public void rotationKeepsState() {
        play(1);
        // recreate replaces the activity instance, so the field must be reassigned before any view
        // lookup.
        controller.recreate();
        activity = controller.get();
        host.settle();
        assertEquals("Bell", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertEquals("Playing", rowText(1, R.id.row_state));
        assertEquals(6, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }
}
