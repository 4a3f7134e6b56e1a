package uk.co.talridor.rantcell.freeapppro.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowVideoView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.ByteBuffer;

import uk.co.talridor.rantcell.freeapppro.common.Device;
import uk.co.talridor.rantcell.freeapppro.common.R;

/**
 * STREAM_TEST run by the engine in the ongoing results screen: the URL variant (UrlStreamTest) plays the :5551
 * stand-in's video in the screen's VideoView, the phone's media player doing what Robolectric's VideoView doesn't
 * (fetching the file, preparing, the first frame, the end); the YouTube variant (StreamTest) loads the iframe player
 * into the screen's WebView, which Robolectric doesn't run (nor may it reach youtube.com), so the campaign records
 * what the app records when the player never starts: the initialise alarm's timeout.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamRunTest {

    @Before
    public void boot() throws Exception {
        Device.boot();
        CampaignRun.onLte();
    }

    @Test
    public void urlVideoFromTheStandInPlaysToTheEnd() throws Exception {
        CampaignConfig config = CampaignRun.config("urlstream");
        // what the stream dialog's "RantCell video" choice sets, NearestServer being this machine
        config.streamUrl = "http://127.0.0.1:5551/videos/RantcellLanding.mp4";
        config.streamRes = "1080PX";
        CampaignRun run = CampaignRun.start(config);
        long[] playing = {-1, 0};

        Database db = run.finish(() -> {
            VideoView view = run.screen.findViewById(R.id.videoView);
            ShadowVideoView player = view == null ? null : shadowOf(view);
            if (playing[0] < 0 && player != null && player.getOnPreparedListener() != null) {
                byte[] video = fetch(player.getVideoURIString());
                player.setDuration(mp4DurationMs(video));
                playing[0] = SystemClock.uptimeMillis();
                playing[1] = video.length;
                player.getOnPreparedListener().onPrepared(new MediaPlayer());
                infoListener(view).onInfo(new MediaPlayer(), MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            } else if (playing[0] >= 0 && SystemClock.uptimeMillis() - playing[0] >= view.getDuration()
                    && player.getOnCompletionListener() != null) {
                player.getOnCompletionListener().onCompletion(new MediaPlayer());
                playing[0] = Long.MAX_VALUE / 2;
            }
        }, 60);

        assertEquals(1823, playing[1]);
        Database.StreamTestResult results = (Database.StreamTestResult) db.getResults(CampaignConfig.TestType.STREAM_TEST);
        Database.StreamTestResult.StreamResult.StreamTestIteration video = results.streamResult.iterations.get(0);
        assertEquals("OK", video.status);
        assertEquals(2, video.totalTime);
        assertEquals(0, video.stallevent);
        assertEquals("Good", video.perfomanceRatingString);
        db.closeDatabase();
    }

    @Test
    public void youTubePlayerThatNeverStartsTimesOut() throws Exception {
        CampaignConfig config = CampaignRun.config("youtube");
        config.streamUrl = "GYnvqUPNI8w"; // the dialog's first YouTube video
        CampaignRun run = CampaignRun.start(config);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) Device.app().getSystemService(Context.ALARM_SERVICE));
        String[] page = {null};

        Database db = run.finish(() -> {
            WebView web = run.screen.findViewById(R.id.ytwebview);
            if (web != null && shadowOf(web).getLastLoadData() != null) {
                page[0] = shadowOf(web).getLastLoadData().data;
            }
            // the minute the app gives the player to initialise passes
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                if ("IntializeTimeoutReceived".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                    alarms.fireAlarm(alarm);
                }
            }
        }, 60);

        assertTrue(page[0], page[0].contains("GYnvqUPNI8w"));
        Database.StreamTestResult results = (Database.StreamTestResult) db.getResults(CampaignConfig.TestType.STREAM_TEST);
        Database.StreamTestResult.StreamResult.StreamTestIteration video = results.streamResult.iterations.get(0);
        assertEquals("INITIAL TIMEOUT", video.status);
        assertNull(video.perfomanceRatingString);
        db.closeDatabase();
    }

    private static byte[] fetch(String url) {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The length an MP4 gives in its movie header (mvhd, version 0): duration over timescale. */
    private static int mp4DurationMs(byte[] mp4) {
        int box = new String(mp4, java.nio.charset.StandardCharsets.ISO_8859_1).indexOf("mvhd");
        ByteBuffer header = ByteBuffer.wrap(mp4, box + 16, 8);
        long timescale = header.getInt();
        return (int) (header.getInt() * 1000L / timescale);
    }

    /** The listener the app gave VideoView.setOnInfoListener, which Robolectric's VideoView keeps unshadowed. */
    private static MediaPlayer.OnInfoListener infoListener(VideoView view) {
        try {
            Field field = VideoView.class.getDeclaredField("mOnInfoListener");
            field.setAccessible(true);
            return (MediaPlayer.OnInfoListener) field.get(view);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
