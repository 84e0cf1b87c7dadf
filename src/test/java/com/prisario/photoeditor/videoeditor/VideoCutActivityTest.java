/*
 * Robolectric tests of the video cutter activity, opened through the gallery's editor launcher on
 * an MP4 copied into external storage and given a 10000 ms duration in a stubbed media store.
 * setUp prepares the storage, free-space stats and media row. start and open launch the activity
 * from the gallery's own intent. play fires the surface callbacks so the activity builds its
 * player, and drag and chooseRange move the range bar thumbs with synthetic touches. save taps
 * save and polls until the activity finishes. The private fields "mediaPlayer" and "executor" are
 * read by reflection, so renaming them breaks these tests.
 */
package com.prisario.photoeditor.videoeditor;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.prisario.photoeditor.R;
import com.prisario.photoeditor.model.EditorLauncher;
import com.prisario.photoeditor.videoeditor.rangeview.RangeBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import stubs.media.MediaStoreProvider;
import stubs.media.Mp4Extractor;
import stubs.media.Mp4Muxer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

/** The video cutter as the gallery's Edit opens it, on a 10 s, 5 fps MP4 (a key frame every second) with audio. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Mp4Extractor.class, Mp4Muxer.class})
public class VideoCutActivityTest {
    // External storage root, also the folder whose free space the tests set through ShadowStatFs.
    private File root;
    // The copied clip under DCIM/Camera, the file every test but the last one opens.
    private File video;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        root = Environment.getExternalStorageDirectory();
        // 1 << 16 = 65536 blocks for total, free and available, plenty for a save; the low-space
        // test re-registers 100 of each to make the save refuse.
        ShadowStatFs.registerStats(root, 1 << 16, 1 << 16, 1 << 16);
        video = new File(root, "DCIM/Camera/clip.mp4");
        video.getParentFile().mkdirs();
        try (InputStream in = getClass().getResourceAsStream("/video/clip.mp4")) {
            Files.copy(in, video.toPath());
        }
        // The provider is registered before the update so the row for the clip's path can take a
        // duration of 10000 ms, matching the 10 s clip.
        MediaStoreProvider.register();
        ContentValues values = new ContentValues();
        values.put("duration", 10000);
        RuntimeEnvironment.getApplication().getContentResolver().update(MediaStore.Files.getContentUri("external"), values, "_data=?",
                new String[]{video.getPath()});
        Mp4Extractor.playable(video);
    }

    private static VideoCutActivity open(File file) {
        return start(file).get();
    }

    private static ActivityController<VideoCutActivity> start(File file) {
        Activity gallery = Robolectric.buildActivity(Activity.class).setup().get();
        EditorLauncher.openEditor(gallery, Uri.parse("file://" + file.getPath()), 0);
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        return Robolectric.buildActivity(VideoCutActivity.class, intent).setup();
    }

    /**
     * The surface comes up (again, as on coming back to the screen, after the one that was up has gone): the player is
     * made, prepared and plays from the range start.
     */
    private static MediaPlayer play(VideoCutActivity activity) {
        SurfaceView surface = activity.findViewById(R.id.surfaceView);
        // again is true when a player already exists; each callback then gets surfaceDestroyed
        // before surfaceCreated, mimicking the old surface going away before the new one comes up.
        boolean again = ReflectionHelpers.getField(activity, "mediaPlayer") != null;
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            if (again) {
                callback.surfaceDestroyed(surface.getHolder());
            }
            callback.surfaceCreated(surface.getHolder());
        }
        // Runs the work the callbacks posted to the main looper, so the player field read next is
        // the one just made.
        shadowMainLooper().idle();
        return ReflectionHelpers.getField(activity, "mediaPlayer");
    }

    /** Drags the thumb under one point of the bar to another; points are fractions of its width. */
    private static void drag(RangeBar bar, float from, float to) {
        // All three events share one timestamp and the vertical middle; the single move jumps
        // straight to the target, e.g. on a 1000 px bar from 0.25 puts x at 250.
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() * from, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, bar.getWidth() * to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, bar.getWidth() * to, y, 0));
    }

    /** Moves the range to about 25..55 percent: 2.5 s to 5.5 s. */
    private static void chooseRange(VideoCutActivity activity) {
        RangeBar bar = activity.findViewById(R.id.rangebar);
        // The first drag starts at the left edge and moves the start thumb, the second starts at
        // the right edge and moves the end thumb.
        drag(bar, 0f, 0.25f);
        drag(bar, 1f, 0.55f);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps save and waits for the cutter to finish; gives back the one video saved. */
    private Movie save(VideoCutActivity activity) throws Exception {
        activity.findViewById(R.id.save_layout).performClick();
        // Up to 200 rounds, each advancing looper time 50 ms and sleeping 20 ms of real time so
        // the cut on its own thread can progress; that is at most 10 s of looper time.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            shadowMainLooper().idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(activity.isFinishing());
        // The cutter reports its save with result code 4, which the gallery side is expected to
        // read.
        assertEquals(4, shadowOf(activity).getResultCode());
        File[] saved = new File(root, "DCIM/Video").listFiles();
        assertEquals(1, saved.length);
        // Name pattern: VID_, eight digits, underscore, six digits, .mp4.
        assertTrue(saved[0].getName(), saved[0].getName().matches("VID_\\d{8}_\\d{6}\\.mp4"));
        // Parses the output with mp4parser so tests can check tracks and sample counts.
        return MovieCreator.build(saved[0].getPath());
    }

    @Test
    public void opensOnTheVideoWithItsNameAndTheWholeLength() {
        VideoCutActivity activity = open(video);

        assertEquals("clip", text(activity, R.id.title_name));
        assertEquals("00:00:00", text(activity, R.id.start_time));
        // The whole length, from the 10000 ms duration in the media row, formatted as hours,
        // minutes and seconds.
        assertEquals("00:00:10", text(activity, R.id.end_time));
        assertTrue(activity.findViewById(R.id.save_layout).isEnabled());
    }

    @Test
    public void thumbsSetTheTimesAndPlaybackStopsAtTheEndThumb() {
        VideoCutActivity activity = open(video);
        MediaPlayer player = play(activity);
        assertTrue(player.isPlaying());

        chooseRange(activity);
        // Moving a thumb pauses playback.
        assertFalse(player.isPlaying());
        assertEquals("00:00:03", text(activity, R.id.end_time));

        activity.findViewById(R.id.surfaceView_layout).performClick();
        assertTrue(player.isPlaying());
        // Six seconds of looper time run playback past the 5.5 s end thumb; the accepted
        // 5400..5800 ms window allows for how often the stop is checked.
        shadowMainLooper().idleFor(Duration.ofSeconds(6));
        assertFalse(player.isPlaying());
        int position = player.getCurrentPosition();
        assertTrue("stopped at " + position, position >= 5400 && position <= 5800);
        assertEquals("00:00:03", text(activity, R.id.start_time));
    }

    /** Played to its end, the video plays again from the range start. */
    @Test
    public void aReplayAfterTheEndStartsAtTheRangeStart() {
        VideoCutActivity activity = open(video);
        MediaPlayer player = play(activity);
        // Only the start thumb moves, to 2.5 s; the end stays at 10 s, so the 10 s idle plays to
        // the video's end.
        drag((RangeBar) activity.findViewById(R.id.rangebar), 0f, 0.25f);
        View screen = activity.findViewById(R.id.surfaceView_layout);
        screen.performClick();
        shadowMainLooper().idleFor(Duration.ofSeconds(10));
        assertFalse(player.isPlaying());

        screen.performClick();
        shadowMainLooper().idle();
        assertTrue(player.isPlaying());
        // A position of at least 2400 ms shows the replay restarted near 2.5 s, not at 0.
        assertTrue("replays from " + player.getCurrentPosition(), player.getCurrentPosition() >= 2400);
    }

    /** Back on the screen a new player plays and the old one is released; closing it ends the seek threads. */
    @Test
    public void aNewSurfaceReleasesTheOldPlayerAndClosingEndsTheSeeks() throws Exception {
        ActivityController<VideoCutActivity> screen = start(video);
        MediaPlayer old = play(screen.get());
        // Pausing and stopping, then restarting, makes play see an existing player and send
        // surfaceDestroyed before surfaceCreated.
        screen.pause().stop();
        MediaPlayer player = play(screen.restart().resume().get());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(old).getState());
        assertTrue(player.isPlaying());

        // The executor is read before destroy; awaitTermination returns true only once it has shut
        // down and its tasks have ended within 1 s.
        ExecutorService seeks = ReflectionHelpers.getField(screen.get(), "executor");
        screen.pause().stop().destroy();
        assertTrue(seeks.awaitTermination(1, TimeUnit.SECONDS));
    }

    @Test
    public void saveCutsTheRangeIntoANewVideoAndReturnsCode4() throws Exception {
        VideoCutActivity activity = open(video);
        play(activity);
        chooseRange(activity);

        Movie movie = save(activity);
        assertEquals(2, movie.getTracks().size());
        double[] seconds = new double[2];
        for (int i = 0; i < 2; i++) {
            Track track = movie.getTracks().get(i);
            // Seconds are the duration in timescale units divided by the timescale, e.g. 270000 /
            // 90000 = 3.0 s.
            seconds[i] = track.getDuration() / (double) track.getTrackMetaData().getTimescale();
            // Both from the key frame at or before 2.5 s (at 2 s) to 5.5 s, so they stay in sync.
            assertTrue(track.getHandler() + " lasts " + seconds[i], seconds[i] >= 2.9 && seconds[i] <= 3.8);
        }
        // Video and audio lengths must agree within 0.15 s.
        assertEquals(seconds[0], seconds[1], 0.15);
        // Track order is fixed: video first, then audio.
        assertEquals("vide", movie.getTracks().get(0).getHandler());
        assertEquals("soun", movie.getTracks().get(1).getHandler());
    }

    /** The player's length is the longest track's: here the audio runs on past the video. */
    @Test
    public void aRangeToTheEndIsCutToTheEndOfTheVideo() throws Exception {
        VideoCutActivity activity = open(video);
        play(activity);
        drag((RangeBar) activity.findViewById(R.id.rangebar), 0f, 0.25f);

        Track cut = save(activity).getTracks().get(0);
        // At 5 fps, the 8 s from the 2 s key frame to the 10 s end of the video give 8 × 5 = 40
        // frames. Running on with the longer audio would give more.
        assertEquals(40, cut.getSamples().size()); // from the key frame at 2 s on
    }

    /** A cut that fails, here from a start past the end, shows the save error; its OK ends the cut. */
    @Test
    public void aFailedCutEndsOnceItsErrorIsConfirmed() throws Exception {
        VideoCutActivity activity = open(video);
        // Calls the cutter directly with 20_000_000 and 1_000_000, so the start lies after the
        // end; the listener ignores progress and the outcome, which is read from the task instead.
        FutureTask<Boolean> cut = new FutureTask<>(() -> new VideoCutter().cut(activity, activity.videoInfo, 0,
                20_000_000L, 1_000_000L, "late.mp4", new VideoCutter.CutListener() {
                    @Override
                    public void onProgress(int percent) {
                    }

                    @Override
                    public void onFinished(boolean ok, String resultPath, String outputPath) {
                    }
                }, null));
        // The cut runs on its own thread because it does not return until the error dialog is
        // confirmed; as a daemon, a hung worker cannot keep the test JVM alive.
        Thread worker = new Thread(cut);
        worker.setDaemon(true);
        worker.start();
        Dialog error = null;
        // Polls up to 100 × 20 ms for the newest dialog to be showing.
        for (int i = 0; i < 100 && (error == null || !error.isShowing()); i++) {
            Thread.sleep(20);
            error = ShadowDialog.getLatestDialog();
        }
        View ok = ((android.support.v7.app.AlertDialog) error).getButton(DialogInterface.BUTTON_POSITIVE);
        // The click is posted to the button rather than run from the test thread.
        ok.post(ok::performClick);
        // The cut reports failure, and by then the dialog has been dismissed.
        assertFalse(cut.get(5, TimeUnit.SECONDS));
        assertFalse(error.isShowing());
    }

    @Test
    public void lowSpaceRefusesToSaveAndAFileThatIsNoVideoGivesTheLoadError() throws Exception {
        // 100 blocks, far below setUp's 65536, so save shows the space toast and never creates the
        // output folder.
        ShadowStatFs.registerStats(root, 100, 100, 100);
        VideoCutActivity activity = open(video);
        play(activity);
        activity.findViewById(R.id.save_layout).performClick();
        shadowMainLooper().idle();
        assertEquals(activity.getString(R.string.space_is_running_out_of), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(root, "DCIM/Video").exists());

        // A text file with an .mp4 name, scanned into the media store and registered with the
        // extractor stub. Opening it gives the load error, yet the activity stays open until back
        // is pressed.
        File text = new File(root, "DCIM/Camera/x.mp4");
        Files.write(text.toPath(), "not a video".getBytes());
        activity.getContentResolver().call(MediaStore.AUTHORITY, "scan_file", text.getPath(), null);
        Mp4Extractor.playable(text);
        VideoCutActivity failed = open(text);
        assertEquals(failed.getString(R.string.load_error), ShadowToast.getTextOfLatestToast());
        assertFalse(failed.isFinishing());
        failed.onBackPressed();
        assertTrue(failed.isFinishing());
    }
}
