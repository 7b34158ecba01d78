/*
 * Tests playByJs and its stop calls. A WAV file plays through AudioTrack and is reported as base64
 * PCM tiles, while an MP3 plays through MediaPlayer and its tiles carry an empty data field. Each
 * play reports once to first with the file's details, repeatedly to tiles with the position, and
 * to done on natural completion. Durations measured by ffprobe on the real files are registered on
 * the MediaPlayer shadow, and the nested shadow keeps playback parameters. Tests wait on done, or
 * run the looper for fixed times so the background players make progress.
 */
package uts.sdk.modules.TeleprompterToolSdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Environment;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.zhongjihao.mp3codecandroid.AudioTrackManager;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import testutil.Js;
import testutil.Media;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayTest.ShadowPlaybackParamsMediaPlayer.class)
public class PlayTest {
    /** Android's part: the playback parameters the media framework keeps for a player. */
    @Implements(MediaPlayer.class)
    public static class ShadowPlaybackParamsMediaPlayer extends ShadowMediaPlayer {
        /**
         * Starts at speed 1 and afterwards returns whatever was last set, so code that reads,
         * changes and writes back the parameters sees its own change.
         */
        private PlaybackParams params = new PlaybackParams().setSpeed(1f);

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams playbackParams) {
            params = playbackParams;
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Js.Utscb first = new Js.Utscb();
    private final Js.Utscb tiles = new Js.Utscb();
    private final Js.Utscb done = new Js.Utscb();

    /** Android's part: the media framework's information on the file, read from the real file. */
    private static void mediaInfo(String url, String file) throws Exception {
        // Registers the duration under the exact URL the player will be given, measured on a local
        // file with the same content.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(Media.durationMs(file), 0));
    }

    private static int firstSample(Object tile) {
        // Decodes a tile's base64 data as little-endian 16-bit samples and asserts that each is
        // the previous plus one, modulo 16000. That makes the tile an unbroken stretch of the
        // ramp, and its first sample tells where in the file it began.
        byte[] pcm = Base64.decode(JSON.parseObject((String) tile).getString("data"), Base64.NO_WRAP);
        short[] samples = new short[pcm.length / 2];
        ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        for (int i = 1; i < samples.length; i++) assertEquals((samples[i - 1] + 1) % 16000, samples[i]);
        return samples[0];
    }

    @Test
    public void playsAWavFileThroughAudioTrackFromItsStartTime() throws Exception {
        String wav = Media.rampWav(tmp.newFile("a.wav"), 16000).getPath();
        mediaInfo(wav, wav);
        IndexKt.playByJs("{\"url\":\"" + wav + "\",\"loop\":0}", tiles, first, done);
        Js.await(() -> !done.events.isEmpty(), 5000);

        JSONObject event = JSON.parseObject(first.last());
        assertEquals(true, event.getBoolean("issucess"));
        // The test expects playerId -1 for a file played through AudioTrack; the same id is passed
        // to stopPlayerByJs in a later test.
        assertEquals(-1, event.getIntValue("playerId"));
        assertEquals("", event.getString("msg"));
        // 16000 ramp samples at 16 kHz last one second, so both totalTime fields are expected near
        // 1.0.
        assertEquals(1.0, event.getDoubleValue("totalTime"), 0.05);
        assertEquals(1.0, event.getJSONObject("property").getDoubleValue("totalTime"), 0.05);
        assertTrue(event.containsKey("sampleRate"));
        assertEquals("{}", done.last());
        assertTrue(tiles.events.size() >= 3);
        double previous = 0;
        for (Object tile : tiles.events) {
            double now = JSON.parseObject((String) tile).getDoubleValue("currentTime");
            // Positions must rise strictly from 0, so no tile repeats or goes back.
            assertTrue(now > previous);
            previous = now;
            firstSample(tile);
            assertTrue(JSON.parseObject((String) tile).containsKey("db"));
        }

        tiles.events.clear();
        done.events.clear();
        IndexKt.playByJs("{\"url\":\"" + wav + "\",\"loop\":0,\"startTime\":0.5}", tiles, first, done);
        Js.await(() -> !done.events.isEmpty(), 5000);
        // In this one-second file sample n holds the value n, so a start at 0.5 s means the first
        // tile begins at sample 8000 or later.
        assertTrue(firstSample(tiles.events.get(0)) >= 8000);
    }

    @Test
    public void playsAWavServedOverHttpFromItsDownloadedCopy() throws Exception {
        File wav = Media.rampWav(tmp.newFile("b.wav"), 8000);
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody(new Buffer().write(Files.readAllBytes(wav.toPath()))));
            server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
            String url = server.url("/media/b.wav").toString();
            mediaInfo(url, wav.getPath());
            IndexKt.playByJs("{\"url\":\"" + url + "\",\"loop\":0}", tiles, first, done);
            Js.await(() -> !done.events.isEmpty(), 5000);
        }
        // The downloaded copy is expected under the app's external Downloads folder with the URL's
        // file name, equal byte for byte to what was served.
        File copy = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "b.wav");
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(wav.toPath()), Files.readAllBytes(copy.toPath())));
        assertEquals(true, JSON.parseObject(first.last()).getBoolean("issucess"));
        assertFalse(tiles.events.isEmpty());
    }

    @Test
    public void playsAnMp3ThroughMediaPlayer() throws Exception {
        String mp3 = tmp.getRoot() + "/c.mp3";
        // ffmpeg's lavfi sine source writes a 0.6 s, 440 Hz tone as an MP3.
        Media.ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=0.6", mp3);
        mediaInfo(mp3, mp3);
        IndexKt.playByJs("{\"url\":\"" + mp3 + "\",\"loop\":0}", tiles, first, done);
        Js.await(() -> !done.events.isEmpty(), 5000);
        assertEquals("{}", done.last());
        assertTrue(tiles.events.size() >= 3);
        JSONObject tile = JSON.parseObject((String) tiles.events.get(1));
        // MediaPlayer tiles carry no PCM, so data is empty while the position still advances.
        assertEquals("", tile.getString("data"));
        assertTrue(tile.getDoubleValue("currentTime") > 0);
    }

    @Test
    public void aStopTheUserAsksForReportsNoCompletion() throws Exception {
        String wav = Media.rampWav(tmp.newFile("d.wav"), 8000).getPath();
        mediaInfo(wav, wav);
        // The 8000-sample file lasts half a second, less than the 1.2 s that runs before the stop.
        IndexKt.playByJs("{\"url\":\"" + wav + "\"}", tiles, first, done);
        Js.run(1200);
        IndexKt.stopPlayerByJs(-1);
        // -1 addresses the AudioTrack player, the id the first event reports for a WAV.
        assertFalse(AudioTrackManager.getInstance().isStart());

        String mp3 = tmp.getRoot() + "/e.mp3";
        Media.ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=0.6", mp3);
        mediaInfo(mp3, mp3);
        IndexKt.playByJs("{\"url\":\"" + mp3 + "\",\"loop\":0}", tiles, first, done);
        Js.run(300);
        IndexKt.stopPlayerAllByJs();
        int tileCount = tiles.events.size();
        // The 0.6 s MP3 would have finished within these 700 ms. An unchanged tile count and an
        // empty done show that the user stop ended it without a completion report.
        Js.run(700);
        assertEquals(tileCount, tiles.events.size());
        assertTrue(done.events.isEmpty());
    }

    @Test
    public void aSecondMp3StopsTheFirst() throws Exception {
        java.util.List<MediaPlayer> players = new java.util.ArrayList<>();
        // Records every MediaPlayer the code creates, in order, so the test can inspect the one
        // that was replaced.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        String a = tmp.getRoot() + "/f.mp3", b = tmp.getRoot() + "/g.mp3";
        Media.ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=0.6", a);
        Media.ffmpeg("-f", "lavfi", "-i", "sine=frequency=880:duration=0.6", b);
        mediaInfo(a, a);
        mediaInfo(b, b);
        IndexKt.playByJs("{\"url\":\"" + a + "\"}", tiles, first, done);
        Js.run(300);
        IndexKt.playByJs("{\"url\":\"" + b + "\",\"loop\":0}", tiles, first, done);
        Js.run(100);
        assertEquals(2, players.size());
        // Starting the second file released the first player, whose shadow is now in the END
        // state, while the second plays.
        assertEquals(ShadowMediaPlayer.State.END, Shadow.<ShadowMediaPlayer>extract(players.get(0)).getState());
        assertTrue(players.get(1).isPlaying());

        IndexKt.stopPlayerAllByJs();
        assertEquals(ShadowMediaPlayer.State.END, Shadow.<ShadowMediaPlayer>extract(players.get(1)).getState());
        IndexKt.playByJs("{\"url\":\"" + a + "\"}", tiles, first, done);
        // The third player is already playing when playByJs returns, without the looper being run.
        assertTrue(players.get(2).isPlaying());
        IndexKt.stopPlayerAllByJs();
    }
}
