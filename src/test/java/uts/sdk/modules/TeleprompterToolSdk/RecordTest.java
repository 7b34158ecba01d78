/*
 * Tests startRecordByJs and its pause, resume and stop calls against a simulated 16 kHz microphone
 * whose samples are counted in fed. A start needs the foreground service created and bound, which
 * start arranges around the call. The code then reports base64 PCM tiles with a level and
 * duration, quiet events after sustained silence, and a done result naming the MP3. Tests compare
 * tiles, quiet timing, the WAV header and the MP3 length with the number of samples fed, and check
 * that nothing starts without the microphone permission.
 */
package uts.sdk.modules.TeleprompterToolSdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.zhongjihao.mp3codecandroid.AudioRecordForegroundService;
import com.example.zhongjihao.mp3codecandroid.RecordModule;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntUnaryOperator;

import testutil.Js;
import testutil.Media;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts samples handed out across all microphone reads. It is the argument of the sample
     * pattern and the reference that outputs are compared with.
     */
    private final AtomicInteger fed = new AtomicInteger();
    private final Js.Utscb quiet = new Js.Utscb();
    private final Js.Utscb tiles = new Js.Utscb();
    private final Js.Utscb done = new Js.Utscb();

    @After
    public void clearSource() {
        // Removes the microphone source so the next test does not inherit it.
        ShadowAudioRecord.clearSource();
    }

    /** Android's part: the microphone gives sample(n) for the n-th sample, at 16 kHz in real time. */
    private void microphone(IntUnaryOperator sample) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Sleeps for the read's playing time, so 1600 samples take 100 ms. Samples then
                // arrive at real-time pace and fed tracks the elapsed recording time.
                Js.sleep(size * 1000L / 16000);
                for (int i = 0; i < size; i++) data[offset + i] = (short) sample.applyAsInt(fed.getAndIncrement());
                return size;
            }
        });
    }

    /** Starts as the runtime does; Android's part: creating the service, its binder and its start. */
    private void start(String params) {
        ServiceController<AudioRecordForegroundService> service = Robolectric.buildService(AudioRecordForegroundService.class).create();
        // The binder is registered before the call, so binding connects straight to this service.
        // Only after the call is there a started-service intent to deliver to onStartCommand.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioRecordForegroundService.class),
                service.get().onBind(null));
        IndexKt.startRecordByJs(params, quiet, tiles, done);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
    }

    private String params(String mp3, String wav, double personCheckTime) {
        // tileCallBackTime 0.2 asks for a tile about every 0.2 s. The quiet test feeds amplitude
        // 10, below voiceMinValue 50, after loud samples of 3000.
        return "{\"sampleRate\":16000,\"voiceMinValue\":50,\"personCheckTime\":" + personCheckTime
                + ",\"tileCallBackTime\":0.2,\"outPath\":\"" + mp3 + "\",\"wavOutPath\":\"" + wav + "\"}";
    }

    @Test
    public void recordsAnMp3AndAWavWithTilesAcrossAPause() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A ±3000 square wave has a constant level, so every tile must report 10·log10(3000²),
        // about 69.5 dB, and contain only samples of magnitude 3000.
        microphone(n -> n % 2 == 0 ? 3000 : -3000);
        String mp3 = tmp.getRoot() + "/a.mp3", wav = tmp.getRoot() + "/a.wav";
        start(params(mp3, wav, 1));
        Js.run(1000);
        IndexKt.pauseRecordByJs();
        Js.run(100);
        int atPause = fed.get(), tilesAtPause = tiles.events.size();
        Js.run(500);
        // After the 100 ms settle, an unchanged fed count over 500 ms shows the microphone is not
        // read while paused. One tile already under way may still arrive.
        assertEquals(atPause, fed.get());
        assertTrue(tiles.events.size() <= tilesAtPause + 1);
        IndexKt.resumeRecordByJs();
        Js.run(600);
        IndexKt.stopRecordByJs();
        Js.await(() -> !done.events.isEmpty(), 10000);
        int samples = fed.get();

        JSONObject result = JSON.parseObject(done.last());
        assertEquals(true, result.getBoolean("isSuccees"));
        assertEquals(mp3, result.getString("path"));
        assertTrue(quiet.events.isEmpty());

        // About 1.6 s of recording at one tile per 0.2 s gives roughly eight tiles, so at least
        // six are required.
        assertTrue(tiles.events.size() + " " + fed.get(), tiles.events.size() >= 6);
        int tileSamples = 0;
        for (Object event : tiles.events) {
            JSONObject tile = JSON.parseObject((String) event);
            short[] pcm = shorts(Base64.decode(tile.getString("data"), Base64.NO_WRAP));
            assertEquals(10 * Math.log10(9e6), tile.getDoubleValue("db"), 0.01);
            for (short s : pcm) assertEquals(3000, Math.abs(s));
            tileSamples += pcm.length;
        }
        assertTrue(tileSamples <= samples);
        double lastDuration = JSON.parseObject(tiles.last()).getDoubleValue("duration");
        // The last tile's duration must match the recorded time, samples over 16000, within 0.4 s;
        // 25600 samples give 1.6 s.
        assertEquals(samples / 16000.0, lastDuration, 0.4);

        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(new File(wav).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Offsets 24 and 40 are the sample-rate and data-size fields of the standard 44-byte WAV
        // header, the same layout rampWav writes.
        assertEquals(0x46464952, header.getInt(0));
        assertEquals(16000, header.getInt(24));
        assertEquals(new File(wav).length() - 44, header.getInt(40));
        // The WAV data may differ from the fed samples by at most 8000 bytes, a quarter second.
        // The next check requires an even byte count, that is, whole 16-bit samples.
        assertTrue(Math.abs(samples * 2 - header.getInt(40)) <= 8000);
        assertEquals(samples * 2 - header.getInt(40), samples * 2 - header.getInt(40) / 2 * 2);
        // Data bytes halved give samples, and samples over 16 give milliseconds. For example,
        // 51200 bytes are 1600 ms, which the MP3 must match within 150 ms.
        assertEquals(header.getInt(40) / 2 / 16.0, Media.durationMs(mp3), 150);
    }

    @Test
    public void quietEventsComeOnlyAfterPersonCheckTimeOfQuietAndRepeat() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The first 24000 samples (1.5 s) are loud at ±3000, and the rest are quiet at ±10.
        microphone(n -> n < 24000 ? (n % 2 == 0 ? 3000 : -3000) : (n % 2 == 0 ? 10 : -10));
        java.util.List<Integer> fedAtQuiet = new java.util.concurrent.CopyOnWriteArrayList<>();
        Js.Utscb counting = new Js.Utscb() {
            @Override
            public void invoke(Object... args) {
                // Noting fed at each quiet event shows how many samples had been recorded when it
                // fired.
                fedAtQuiet.add(fed.get());
                super.invoke(args);
            }
        };
        ServiceController<AudioRecordForegroundService> service = Robolectric.buildService(AudioRecordForegroundService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioRecordForegroundService.class),
                service.get().onBind(null));
        IndexKt.startRecordByJs(params(tmp.getRoot() + "/q.mp3", tmp.getRoot() + "/q.wav", 0.5), counting, tiles, done);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        Js.run(2800);
        IndexKt.stopRecordByJs();
        Js.await(() -> !done.events.isEmpty(), 10000);

        assertTrue(fedAtQuiet.toString(), fedAtQuiet.size() >= 2);
        // With personCheckTime 0.5, 8000 quiet samples must follow sample 24000, so the first
        // event needs 32000 fed, less 3000 samples of leeway for reads in progress. 2.8 s of
        // recording, about 44800 samples, leaves room for the event to repeat.
        assertTrue(fedAtQuiet.toString(), fedAtQuiet.get(0) >= 24000 + 8000 - 3000);
        for (Object event : counting.events) assertEquals("{}", event);
    }

    @Test
    public void withoutThePermissionNothingStarts() {
        TelNativeCode.INSTANCE.setTool(new RecordModule()); // a module that never had a service
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        IndexKt.startRecordByJs(params(tmp.getRoot() + "/n.mp3", tmp.getRoot() + "/n.wav", 1), quiet, tiles, done);
        Js.run(100);
        // Neither a started nor a bound service means the permission check stopped the start
        // before the service was touched.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        // Pause, resume and stop without a running recording must return quietly and produce no
        // tiles.
        IndexKt.pauseRecordByJs();
        IndexKt.resumeRecordByJs();
        IndexKt.stopRecordByJs();
        assertTrue(tiles.events.isEmpty());
    }

    private static short[] shorts(byte[] bytes) {
        short[] out = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out);
        return out;
    }
}
