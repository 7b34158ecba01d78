/*
 * Drives Pics2VideoPlugin end to end under Robolectric, with real media made by ffmpeg in a
 * temporary folder. Each test attaches a UniSDKInstance built on a bare Activity, calls
 * produceVideo or video2Audio, and inspects the JSON results the callbacks receive. produceVideo
 * answers asynchronously, so a test waits until done has an event before reading it; video2Audio's
 * result is read right after the call. The checks also run ffmpeg and Media.probe, so the ffmpeg
 * tool must be installed where the tests run.
 */
package com.media.ddpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import testutil.Js;
import testutil.Media;

@RunWith(RobolectricTestRunner.class)
public class Pics2VideoTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * JUnit builds a new instance for every test, so the plugin and both callbacks start empty
     * each time.
     */
    private final Pics2VideoPlugin plugin = new Pics2VideoPlugin();
    private final Js.Unicb progress = new Js.Unicb();
    private final Js.Unicb done = new Js.Unicb();

    @Before
    public void attach() {
        plugin.mUniSDKInstance = new UniSDKInstance(Robolectric.setupActivity(Activity.class));
        Media.frameworkReadsFiles();
    }

    private String file(String name, String... ffmpegInput) throws Exception {
        String path = tmp.getRoot() + "/" + name;
        // The output path is appended after the input arguments: file("a.mp3", "-f", "lavfi",
        // "-i", "sine=...") runs ffmpeg with those inputs and writes a.mp3 in the temporary
        // folder, with the format taken from the extension.
        String[] args = Arrays.copyOf(ffmpegInput, ffmpegInput.length + 1);
        args[ffmpegInput.length] = path;
        Media.ffmpeg(args);
        return path;
    }

    private JSONObject options(String firstPicture) throws Exception {
        // Two pictures, the caller's first and a blue one second, a 2-second 440 Hz tone, two
        // one-second subtitles and a 320x240 frame.
        String blue = file("p2.png", "-f", "lavfi", "-i", "color=c=blue:s=320x240", "-frames:v", "1");
        String audio = file("a.mp3", "-f", "lavfi", "-i", "sine=frequency=440:duration=2");
        return JSON.parseObject("{\"pics\":[\"" + firstPicture + "\",\"" + blue + "\"],\"audio\":\"" + audio + "\","
                + "\"subtitles\":[{\"subtitle\":\"Hello\",\"beginTime\":0,\"endTime\":1},"
                + "{\"subtitle\":\"World\",\"beginTime\":1,\"endTime\":2}],"
                + "\"property\":{\"width\":320,\"height\":240,\"subTitleFontSize\":16}}");
    }

    private static byte[] frame(String video) throws Exception {
        // Seeks half a second in and writes one frame as gray pixels, one byte each, to standard
        // output: 76800 bytes for 320x240. All the bytes are read before waitFor, so the pipe is
        // drained.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-ss", "0.5", "-i", video, "-frames:v", "1",
                "-f", "rawvideo", "-pix_fmt", "gray", "-").start();
        byte[] pixels = p.getInputStream().readAllBytes();
        p.waitFor();
        return pixels;
    }

    @Test
    public void producesAVideoWithAudioAndBurntSubtitlesThenItsAudio() throws Exception {
        String red = file("p1.png", "-f", "lavfi", "-i", "color=c=red:s=320x240", "-frames:v", "1");
        plugin.produceVideo(options(red), progress, done);
        // The 120000 ms limit leaves room for the encoding of the whole video.
        Js.await(() -> !done.events.isEmpty(), 120000);

        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // The subtitles are numbered from 0, timed in SRT form, and each entry is followed by two
        // blank lines.
        assertEquals("0\n00:00:00,000 --> 00:00:01,000\nHello\n\n\n1\n00:00:01,000 --> 00:00:02,000\nWorld\n\n\n",
                new String(Files.readAllBytes(new File(files, "sss.srt").toPath())));
        JSONObject result = (JSONObject) done.last();
        // The whole result is the assertion message, so a failure shows what the plugin answered.
        assertEquals(result.toString(), 1, result.getIntValue("code"));
        assertEquals("成功", result.getString("msg"));
        JSONObject info = result.getJSONObject("videoInfo");
        String video = info.getString("path");
        // The video must sit under the external cache directory, and the reported size must equal
        // the file's length.
        assertTrue(video.startsWith(RuntimeEnvironment.getApplication().getExternalCacheDir().getPath()));
        assertEquals(new File(video).length(), info.getLongValue("size"));
        assertTrue(info.getLongValue("size") > 0);
        // The duration must come within 0.3 s of the 2-second tone.
        assertEquals(2.0, info.getDoubleValue("time"), 0.3);
        // The probe must list a video stream followed by an audio stream.
        assertEquals("video\naudio", Media.probe(video, "stream=codec_type"));
        // The final frame must differ from the frame in temp-audio.mp4; the test takes that
        // difference as the burnt-in subtitle.
        assertFalse(Arrays.equals(frame(new File(files, "temp-audio.mp4").getPath()), frame(video)));

        float last = 0;
        // Progress never decreases and ends at exactly 1.
        for (Object event : progress.events) {
            float value = ((JSONObject) event).getFloatValue("progress");
            assertTrue(value >= last);
            last = value;
        }
        assertEquals(1f, last, 0f);
        // Exactly six progress events arrive for this two-picture run.
        assertEquals(2 + 3 + 1, progress.events.size());

        Js.Unicb audio = new Js.Unicb();
        // The video just made is turned back into audio; its result must carry code "1" and an MP3
        // stream.
        plugin.video2Audio(JSON.parseObject("{\"videoPath\":\"" + video + "\"}"), audio);
        JSONObject mp3 = (JSONObject) audio.last();
        assertEquals("1", mp3.getString("code"));
        assertEquals("mp3", Media.probe(mp3.getString("path"), "stream=codec_name"));
    }

    @Test
    public void video2AudioOfAMissingVideoAnswersTheReason() {
        Js.Unicb audio = new Js.Unicb();
        // A missing video yields code "0", an empty path, and a message that starts with a fixed
        // first line and includes "No such file".
        plugin.video2Audio(JSON.parseObject("{\"videoPath\":\"" + tmp.getRoot() + "/none.mp4\"}"), audio);
        JSONObject result = (JSONObject) audio.last();
        assertEquals("0", result.getString("code"));
        assertEquals("", result.getString("path"));
        assertTrue(result.getString("msg"), result.getString("msg").startsWith("操作失败\n") && result.getString("msg").contains("No such file"));
    }

    @Test
    public void aFailingStepAnswersItsMessage() throws Exception {
        // With the first picture missing the run fails, with code 0 and a message that starts with
        // a fixed prefix and carries at least one more character of detail.
        plugin.produceVideo(options(tmp.getRoot() + "/missing.png"), progress, done);
        Js.await(() -> !done.events.isEmpty(), 60000);
        JSONObject result = (JSONObject) done.last();
        assertEquals(0, result.getIntValue("code"));
        assertTrue(result.getString("msg"), result.getString("msg").startsWith("合并视频片段失败："));
        assertTrue(result.getString("msg").length() > "合并视频片段失败：".length());
    }

    @Test
    public void aPictureOfAnyShapeFitsTheFrameOfAVideoWithNoAudio() throws Exception {
        String wide = file("w.png", "-f", "lavfi", "-i", "color=c=red:s=320x240", "-frames:v", "1");
        String tall = file("t.png", "-f", "lavfi", "-i", "color=c=red:s=1400x1600", "-frames:v", "1");
        // landscape, square and portrait frames; a large picture a little wider than the last
        String[][] runs = {{"320", "180", wide}, {"240", "240", wide}, {"240", "320", wide}, {"240", "320", tall}};
        for (String[] run : runs) {
            // Cleared so that each run waits for its own result.
            done.events.clear();
            plugin.produceVideo(JSON.parseObject("{\"pics\":[\"" + run[2] + "\"],"
                    + "\"subtitles\":[{\"subtitle\":\"Hi\",\"beginTime\":0,\"endTime\":1}],"
                    + "\"property\":{\"width\":" + run[0] + ",\"height\":" + run[1] + "}}"), progress, done);
            Js.await(() -> !done.events.isEmpty(), 60000);
            JSONObject result = (JSONObject) done.last();
            assertEquals(result.toString(), 1, result.getIntValue("code"));
            String video = result.getJSONObject("videoInfo").getString("path");
            // The output matches the requested width and height whatever the picture's shape,
            // holds only a video stream since no audio is given, and lasts about 3 s.
            assertEquals(run[0] + "," + run[1], Media.probe(video, "stream=width,height"));
            assertEquals("video", Media.probe(video, "stream=codec_type"));
            assertEquals(3.0, result.getJSONObject("videoInfo").getDoubleValue("time"), 0.3);
        }
    }
}
