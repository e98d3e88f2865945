/*
 * Tests the video list as reached from the main screen: each test starts with two real recordings
 * made through MainActivity and the list opened from its gallery button. It checks newest-first
 * order, that a tap plays a video in VideoPlayActivity, and the edit mode, where taps select, the
 * button reads "Delete" and a confirm dialog removes files and tiles. The main screen is started
 * with MainActivityTest's helpers and closed here too.
 */
package com.fenbetix.fenbetix3;

import static com.fenbetix.fenbetix3.MainActivityTest.localFiles;
import static com.fenbetix.fenbetix3.MainActivityTest.main;
import static com.fenbetix.fenbetix3.MainActivityTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import com.fenbetix.fenbetix3.view.VideoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoListTest {
    private ActivityController<VideoActivity> list;
    private VideoActivity activity;
    private GridView grid;
    private File older, newer;

    /** Records two videos on the main screen, then opens the video list with its gallery button. */
    @Before
    public void recordTwoAndOpenTheList() throws Exception {
        // MainActivityTest's reset does not run for this class, so the flag is cleared here.
        MyApp.bisRecording = false;
        startMain("192.168.25.1");
        for (int i = 0; i < 2; i++) {
            // Names carry milliseconds, so the wait keeps the two recordings from sharing a name.
            Thread.sleep(2);
            // Each start and stop pair leaves one .mp4 file.
            main.get().findViewById(R.id.btn_record).performClick();
            main.get().findViewById(R.id.btn_record).performClick();
        }
        File[] videos = localFiles(".mp4");
        // yyyyMMdd_HHmmss_SSS names in one folder sort by path in time order, so index 0 is the
        // older.
        Arrays.sort(videos);
        older = videos[0];
        newer = videos[1];
        main.get().findViewById(R.id.btn_gallery).performClick();
        list = Robolectric.buildActivity(VideoActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        activity = list.get();
        grid = activity.findViewById(R.id.grid_video);
        // The list loads off the main thread, so this polls up to 500 times 10 ms of real time,
        // idling the main looper so the adapter gets set.
        for (int i = 0; i < 500 && grid.getAdapter() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Once loaded, the progress bar must be hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar2).getVisibility());
    }

    @After
    public void close() {
        list.destroy();
        main.pause().stop().destroy();
        main = null;
    }

    private void tap(int position) {
        // No view is passed; the position also serves as the item id.
        grid.performItemClick(null, position, position);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * The "videoPath" extra of the next started activity, or null when a tap started none.
     */
    private String played() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getStringExtra("videoPath");
    }

    @Test
    public void listsTheVideosNewestFirstAndATapPlaysOne() {
        // Newest first, so position 1 is the older recording.
        assertEquals(2, grid.getAdapter().getCount());
        tap(1);
        assertEquals(Uri.fromFile(older).toString(), played());
        tap(0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Uri.fromFile(newer).toString(), intent.getStringExtra("videoPath"));

        // The player is built from the same intent and must hand that Uri string to its VideoView.
        VideoPlayActivity player = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();
        VideoView video = player.findViewById(R.id.video_view);
        assertEquals(Uri.fromFile(newer).toString(), shadowOf(video).getVideoURIString());
    }

    @Test
    public void editSelectAndDeleteRemovesTheFilesAndTiles() {
        click(R.id.btn_delete);
        // In edit mode the button reads "Delete" and taps select tiles instead of playing.
        assertEquals("Delete", ((TextView) activity.findViewById(R.id.btn_delete)).getText().toString());
        tap(0);
        tap(1);
        assertNull(played());
        click(R.id.btn_delete);
        // Confirming deletes both files and empties the grid.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        assertFalse(older.exists());
        assertFalse(newer.exists());
        assertEquals(0, grid.getAdapter().getCount());
    }

    @Test
    public void deleteWithNothingSelectedLeavesEditModeAndCancelClearsTheSelection() {
        click(R.id.btn_delete);
        // Delete with nothing selected leaves edit mode without a dialog, so a tap plays again.
        click(R.id.btn_delete);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("Edit", ((TextView) activity.findViewById(R.id.btn_delete)).getText().toString());
        tap(0);
        assertEquals(Uri.fromFile(newer).toString(), played());

        click(R.id.btn_delete);
        tap(0);
        click(R.id.btn_delete);
        // Cancel keeps the file and clears the selection, so the next tap plays instead of
        // selecting.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        assertTrue(newer.exists());
        tap(0);
        assertEquals(Uri.fromFile(newer).toString(), played());
    }

    @Test
    public void editWhileTheListLoadsDoesNothing() {
        // Only create runs, so the list is not loaded yet and the edit button must stay "Edit".
        ActivityController<VideoActivity> loading = Robolectric.buildActivity(VideoActivity.class).create();
        loading.get().findViewById(R.id.btn_delete).performClick();
        assertEquals("Edit", ((TextView) loading.get().findViewById(R.id.btn_delete)).getText().toString());
        loading.destroy();
    }

    @Test
    public void backLeavesEditModeFirst() {
        click(R.id.btn_delete);
        // The first back only leaves edit mode; the second closes the list.
        click(R.id.btn_back);
        assertFalse(activity.isFinishing());
        assertEquals("Edit", ((TextView) activity.findViewById(R.id.btn_delete)).getText().toString());
        click(R.id.btn_back);
        assertTrue(activity.isFinishing());
    }
}
