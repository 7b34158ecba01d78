/*
 * Makes real media files for tests and feeds Robolectric's media shadows from them. rampWav and
 * ffmpeg write the files, and probe and durationMs read them back through the ffprobe tool. The
 * remaining methods install sources on the AudioRecord, MediaCodec and MediaPlayer shadows, so
 * code under test sees a paced microphone, an encoder and true file durations.
 */
package testutil;

import android.media.MediaFormat;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.function.IntSupplier;

/** Media files for tests, and what the media framework would read from them (through ffprobe). */
public final class Media {
    private Media() {
    }

    /** What ffprobe reads of a media file: the entries asked for, one line each. */
    public static String probe(String path, String entries) throws IOException, InterruptedException {
        // csv=p=0 prints only the values, so asking for format=duration gives a bare number such
        // as 1.000000.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0", path).start();
        // Standard output is read to its end before waitFor, so a long output cannot fill the pipe
        // and stall the process.
        String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return out;
    }

    /** The real duration of a media file in ms. */
    public static int durationMs(String path) throws IOException, InterruptedException {
        // Seconds become rounded milliseconds, so 0.6 gives 600. Output that is not a number
        // throws NumberFormatException, which frameworkReadsFiles turns into a zero duration.
        return (int) Math.round(Double.parseDouble(probe(path, "format=duration")) * 1000);
    }

    /** Android's part: a 16 kHz 16-bit mono microphone, in real time, giving the bytes nextByte gives. */
    public static void microphone(IntSupplier nextByte) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audio, int offset, int size, boolean blocking) {
                // 16 kHz of 16-bit mono is 32000 bytes a second, so a 3200-byte read sleeps 100 ms
                // before filling the buffer, pacing the recorder like a real microphone.
                Js.sleep(size * 1000L / 32000);
                for (int i = 0; i < size; i++) audio[offset + i] = (byte) nextByte.getAsInt();
                return size;
            }
        });
    }

    /** Android's part: the device's AAC encoder (each input becomes one frame an eighth its size). */
    public static void aacEncoder() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(320000, 320000,
                (in, out) -> {
                    // Keeps the first byte of every 8 and skips the other 7, so 1024 input bytes
                    // yield 128 output bytes. A tail shorter than 8 bytes is skipped by moving to
                    // the limit, which marks the whole input consumed.
                    while (in.remaining() >= 8) {
                        out.put(in.get());
                        in.position(in.position() + 7);
                    }
                    in.position(in.limit());
                }));
    }

    /**
     * Android's part: the media framework reads each file MediaPlayer is given for its real
     * duration (none, 0, for a file it cannot read).
     */
    public static void frameworkReadsFiles() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // The path is read by reflection from the data source's private dataSource field.
            String path = ReflectionHelpers.getField(source, "dataSource");
            try {
                return new ShadowMediaPlayer.MediaInfo(durationMs(path), 0);
            } catch (IOException | InterruptedException | NumberFormatException e) {
                return new ShadowMediaPlayer.MediaInfo(0, 0);
            }
        });
    }

    /** A 16 kHz mono WAV whose n-th sample is n % 16000. */
    public static File rampWav(File file, int samples) throws IOException {
        // The 44-byte header is followed by two bytes per sample, so 16000 samples make a
        // 32044-byte file lasting one second.
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8. The fmt chunk gives PCM format 1, one channel,
        // 16000 Hz, 32000 bytes a second and 2-byte frames of 16 bits.
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(samples * 2);
        // Values 0 to 15999 fit a signed short, so the ramp restarts at 0 each second without
        // overflow.
        for (int n = 0; n < samples; n++) b.putShort((short) (n % 16000));
        Files.write(file.toPath(), b.array());
        return file;
    }

    /** Runs Debian's ffmpeg to make a test file. */
    public static void ffmpeg(String... args) throws IOException, InterruptedException {
        String[] cmd = new String[args.length + 4];
        cmd[0] = "ffmpeg";
        cmd[1] = "-v";
        cmd[2] = "error";
        // -v error limits the output to errors, and -y overwrites an existing output file.
        cmd[3] = "-y";
        System.arraycopy(args, 0, cmd, 4, args.length);
        if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) throw new IOException("ffmpeg failed");
    }
}
