/*
 * Checks RecorderManager under Robolectric against a simulated microphone and AAC encoder, looking
 * at both of its outputs: the ADTS file it writes and the Base64 PCM chunks it passes to
 * dataCallback. The collect callback ignores volume ticks and appends each chunk and its running
 * duration to copy-on-write lists, so the test thread can read them while callbacks may still be
 * adding. fed counts the bytes the microphone hands out, so the reported bytes and durations can
 * be checked against it. clear resets the shadow audio source and codecs after each test so that
 * one test's microphone and encoder never reach the next.
 */
package com.solratix.transcriptsplugin_audiotool.librarie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.util.Base64;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import testutil.Js;
import testutil.Media;

@RunWith(RobolectricTestRunner.class)
public class RecorderManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final AtomicInteger fed = new AtomicInteger();
    private final List<String> data = new CopyOnWriteArrayList<>();
    private final List<Float> durations = new CopyOnWriteArrayList<>();
    private final RecorderManager.volumeCallback collect = new RecorderManager.volumeCallback() {
        @Override
        public void callBack(double volume, int time) {
        }

        @Override
        public void dataCallback(String pcm, float allDuration) {
            data.add(pcm);
            durations.add(allDuration);
        }
    };

    @After
    public void clear() {
        ShadowAudioRecord.clearSource();
        ShadowMediaCodec.clearCodecs();
    }

    /** Frames of an ADTS file, checking each header (byte 2: AAC LC, the rate's index, mono). */
    private static int frames(File file, int profileRateChannel) throws Exception {
        byte[] aac = Files.readAllBytes(file.toPath());
        int count = 0;
        // Walks the file one frame at a time. Each header must start with 0xFF 0xF1 (MPEG-4, no
        // CRC, so a 7-byte header). Its 13-bit frame length is spread over the low 2 bits of byte
        // 3, all of byte 4 and the top 3 bits of byte 5, and it moves at to the next frame.
        for (int at = 0; at < aac.length; count++) {
            assertEquals(0xFF, aac[at] & 0xFF);
            assertEquals(0xF1, aac[at + 1] & 0xFF);
            assertEquals(profileRateChannel, aac[at + 2] & 0xFF);
            // For example, bytes 3 to 5 of 0x01, 0x00, 0x20 give (1 << 11) | (0 << 3) | (0x20 >>
            // 5) = 2048 + 0 + 1 = 2049 bytes, header included.
            int length = ((aac[at + 3] & 3) << 11) | ((aac[at + 4] & 0xFF) << 3) | ((aac[at + 5] & 0xFF) >> 5);
            // A length of 7 or less would be a header with no payload, and a length of 0 would
            // stop at from advancing at all.
            assertTrue(length > 7);
            at += length;
            // The last frame must end at or before the end of the file, so a truncated final frame
            // fails here.
            assertTrue(at <= aac.length);
        }
        return count;
    }

    @Test
    public void recordsAdtsFramesAndReportsEachTickAcrossAPause() throws Exception {
        // Android's part: an AAC encoder and a microphone
        Media.aacEncoder();
        // Each microphone byte comes from fed, so after recording fed holds the total number of
        // bytes handed out and the bytes count up one by one.
        Media.microphone(fed::getAndIncrement);

        RecorderManager recorder = new RecorderManager(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        recorder.setIoBufferDuration(200);
        recorder.setVolumeCallback(collect);
        File aac = new File(tmp.getRoot(), "rec/a.aac");
        recorder.starRecord(aac.getPath());
        Js.run(1100);
        recorder.pause();
        Js.run(300);
        // The file must already hold whole frames while paused, not only after stop.
        int framesAtPause = frames(aac, 0x60);
        assertTrue(framesAtPause > 0);
        // Recording again to the same path must add to the file. A rewrite covering only the
        // shorter 700 ms stretch would give fewer frames than framesAtPause, and the check at the
        // end would fail.
        recorder.starRecord(aac.getPath());
        Js.run(700);
        recorder.stop();
        Js.run(400);

        assertTrue(frames(aac, 0x60) > framesAtPause);
        assertTrue(data.size() >= 7);
        assertEveryFedByteOnceInOrder();
        // allDuration is cumulative, so it never drops, not even across the pause.
        for (int i = 1; i < durations.size(); i++) assertTrue(durations.get(i) >= durations.get(i - 1));
        // 16000 samples a second × 2 bytes, mono, is 32000 bytes a second; for example, 57600 fed
        // bytes must be reported as 1.8 s, within 0.001 s.
        assertEquals(fed.get() / 32000f, durations.get(durations.size() - 1), 0.001f);
    }

    private void assertEveryFedByteOnceInOrder() {
        int bytes = 0;
        for (String chunk : data) {
            byte[] pcm = Base64.decode(chunk, Base64.NO_WRAP);
            // Inside each chunk every byte must be the one before it plus one, wrapping from 127
            // to -128 through the byte cast, so nothing was dropped or repeated within a chunk.
            // The sum checked against fed shows that no chunk was lost or sent twice.
            for (int i = 1; i < pcm.length; i++) assertEquals((byte) (pcm[i - 1] + 1), pcm[i]);
            bytes += pcm.length;
        }
        assertEquals(fed.get(), bytes);
    }

    @Test
    public void aShortReadPassesOnOnlyItsBytesAndTheHeaderNamesTheRate() throws Exception {
        Media.aacEncoder();
        // Android's part: a microphone whose every read gives half the bytes asked for
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audio, int offset, int size, boolean blocking) {
                // This sleeps as long as the bytes actually delivered would last: half of size at
                // 44100 bytes a second (22050 × 2). For example, size 8820 sleeps 100 ms and
                // delivers 4410 bytes, which is 100 ms of audio.
                Js.sleep(size * 1000L / 88200);
                for (int i = 0; i < size / 2; i++) audio[offset + i] = (byte) fed.getAndIncrement();
                // Only size / 2 bytes are reported. A recorder that used the requested size
                // instead would pass on unwritten buffer bytes and break the counting check.
                return size / 2;
            }
        });

        RecorderManager recorder = new RecorderManager(22050, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        recorder.setIoBufferDuration(200);
        recorder.setVolumeCallback(collect);
        File aac = new File(tmp.getRoot(), "b.aac");
        recorder.starRecord(aac.getPath());
        Js.run(700);
        recorder.stop();
        Js.run(400);

        assertTrue(frames(aac, 0x5C) > 0); // AAC LC, 22050 Hz (index 7), mono
        assertEveryFedByteOnceInOrder();
    }
}
