/*
 * Playback runs on one thread at a time. startPlay stops and waits for any earlier thread, then
 * starts play, which walks the RIFF chunks to find fmt and data, builds a streaming AudioTrack
 * from that format, and writes the data in chunks of about 50 ms while sleeping to hold the
 * requested speed. playThread names the one live thread; play continues only while it is that
 * thread and isStart is set, so stopPlay ends playback by clearing both. currentPlayTimeSec is
 * written by the playing thread and read by callers, hence volatile.
 */
package com.example.zhongjihao.mp3codecandroid;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.PlaybackParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plays a WAV file (a path, or an http(s) URL fetched into FileUtils.rootPath first) through
 * AudioTrack on its own thread, in real time at the given speed, from startMs, looping when asked.
 * Each chunk played goes to the listener's playOfByte, and onFinish follows the end of the file.
 */
public class AudioTrackManager {
    private static final AudioTrackManager INSTANCE = new AudioTrackManager();

    private PlayStreamListener listener;
    private volatile boolean isStart;
    private volatile double currentPlayTimeSec;
    private volatile Thread playThread;

    public static AudioTrackManager getInstance() {
        return INSTANCE;
    }

    public void setListener(PlayStreamListener playStreamListener) {
        listener = playStreamListener;
    }

    public boolean isStart() {
        return isStart;
    }

    public double getCurrentPlayTimeSec() {
        // Rounds to tenths of a second: 12.345 becomes 123.45, rounds to 123, and is returned as
        // 12.3.
        return Math.round(currentPlayTimeSec * 10) / 10.0;
    }

    /**
     * Synchronized so two concurrent starts cannot interleave their stop and their start.
     */
    public synchronized void startPlay(String url, float speed, boolean loop, long startMs) {
        // waitForEnd makes the old thread release its track and file before the new one begins;
        // notifyFinish is false so the listener is not told about a playback that is merely
        // replaced.
        stopPlay(false, true);
        isStart = true;
        // Set before the thread starts so the start position is reported at once.
        currentPlayTimeSec = startMs / 1000.0;
        // A speed of zero or below falls back to 1, which also keeps the pacing division in play
        // from dividing by zero.
        playThread = new Thread(() -> play(url, speed > 0 ? speed : 1, loop, startMs), "AudioTrackManager");
        playThread.start();
    }

    /**
     * Stops the playback; notifyFinish reports it to the listener as finished, waitForEnd returns
     * only once the playing thread has ended.
     */
    public void stopPlay(boolean notifyFinish, boolean waitForEnd) {
        Thread thread = playThread;
        boolean wasPlaying = isStart;
        isStart = false;
        playThread = null;
        // The join is skipped when the playing thread calls this itself, for example from a
        // listener callback, since a thread joining itself would wait forever; the interrupt wakes
        // the pacing sleep.
        if (thread != null && waitForEnd && thread != Thread.currentThread()) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Reported only if a playback was running; false marks a stop, whereas play reports a
        // natural end with true.
        if (notifyFinish && wasPlaying && listener != null) {
            listener.onFinish(false);
        }
    }

    private boolean playing() {
        // A thread replaced by a newer startPlay sees it is no longer current and quits, even
        // though isStart is set again.
        return isStart && playThread == Thread.currentThread();
    }

    private void play(String url, float speed, boolean loop, long startMs) {
        boolean finished = false;
        // A url beginning with "http" is downloaded first, anything else is a local path; the
        // try-with-resources closes the file on every exit.
        try (RandomAccessFile in = new RandomAccessFile(url.startsWith("http") ? download(url) : new File(url), "r")) {
            // These defaults apply when no fmt chunk comes before the data chunk.
            int channels = 1, sampleRate = 16000, bits = 16;
            long dataStart = -1, dataSize = 0;
            byte[] chunkHeader = new byte[8];
            // Starts at the first chunk, after the 12-byte RIFF header.
            in.seek(12);
            // Each chunk has an 8-byte header, a 4-byte id then a 4-byte little-endian size; the
            // loop stops at the data chunk or when fewer than 8 bytes remain.
            while (dataStart < 0 && in.read(chunkHeader) == 8) {
                long size = littleEndian(chunkHeader, 4, 4);
                // Only the first three letters of the id are compared.
                if (chunkHeader[0] == 'f' && chunkHeader[1] == 'm' && chunkHeader[2] == 't') {
                    byte[] fmt = new byte[16];
                    in.readFully(fmt);
                    // Skips whatever the fmt chunk holds past the 16 bytes read: a size of 18
                    // skips 2 more.
                    in.seek(in.getFilePointer() + size - 16);
                    // In the fmt body the channel count sits at offset 2, the sample rate at 4 and
                    // the bits per sample at 14, all little-endian.
                    channels = (int) littleEndian(fmt, 2, 2);
                    sampleRate = (int) littleEndian(fmt, 4, 4);
                    bits = (int) littleEndian(fmt, 14, 2);
                } else if (chunkHeader[0] == 'd' && chunkHeader[1] == 'a' && chunkHeader[2] == 't' && chunkHeader[3] == 'a') {
                    dataStart = in.getFilePointer();
                    // Clamped to the bytes actually in the file, so a size field larger than the
                    // file does not send reads past its end.
                    dataSize = Math.min(size, in.length() - dataStart);
                } else {
                    // Other chunks are skipped along with the pad byte that follows an odd size: a
                    // size of 5 skips 6 bytes.
                    in.seek(in.getFilePointer() + size + (size & 1));
                }
            }
            if (dataStart < 0) {
                throw new IOException("no WAV data in " + url);
            }
            // For 16-bit stereo a frame is 4 bytes, so at 44100 Hz that is 176400 bytes a second;
            // 16-bit mono at 16000 Hz gives 32000.
            int frame = channels * bits / 8;
            int bytesPerSecond = sampleRate * frame;
            int encoding = bits == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
            int channelMask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            int minBuffer = AudioTrack.getMinBufferSize(sampleRate, channelMask, encoding);
            // The track buffer is at least 200 ms of audio, or the platform minimum if that is
            // larger.
            AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelMask, encoding,
                    Math.max(minBuffer, bytesPerSecond / 5), AudioTrack.MODE_STREAM);
            try {
                track.setPlaybackParams(new PlaybackParams().setSpeed(speed));
            } catch (RuntimeException e) {
                // the device cannot change the speed: the track plays at 1x, the pacing below keeps the rate asked for
            }
            track.play();
            // About 50 ms rounded down to whole frames, never less than one frame: 176400 / 20 is
            // 8820, already a multiple of 4; for mono 16-bit at 16000 Hz it is 1600.
            byte[] buffer = new byte[Math.max(frame, bytesPerSecond / 20 / frame * frame)];
            // The start time becomes a frame-aligned byte offset, capped at the data size: 1500 ms
            // at 32000 bytes a second is byte 48000. A start past the end finishes at once, or
            // loops from 0.
            long position = Math.min(dataSize, startMs * bytesPerSecond / 1000 / frame * frame);
            long played = 0;
            long began = System.nanoTime();
            try {
                while (playing()) {
                    // At the end of the data a non-looping play is marked finished, a looping one
                    // goes back to the start.
                    if (position >= dataSize) {
                        if (!loop) {
                            finished = true;
                            break;
                        }
                        position = 0;
                    }
                    // The seek is repeated every pass because position may have jumped back to 0.
                    in.seek(dataStart + position);
                    int n = in.read(buffer, 0, (int) Math.min(buffer.length, dataSize - position));
                    // A read that yields nothing is treated as reaching the end of the data.
                    if (n <= 0) {
                        position = dataSize;
                        continue;
                    }
                    track.write(buffer, 0, n);
                    position += n;
                    played += n;
                    // Taken from position, so the reported time goes back to 0 when the play
                    // loops.
                    currentPlayTimeSec = position / (double) bytesPerSecond;
                    if (listener != null) {
                        listener.playOfByte(buffer, 0, n);
                    }
                    // The time by which the bytes written so far are due, scaled by speed: 64000
                    // bytes at 32000 bytes a second is 2000 ms, or 1000 ms at speed 2. Sleeping
                    // the difference keeps the writes from running ahead of real time.
                    long due = (long) (played * 1000L / bytesPerSecond / speed);
                    long elapsed = (System.nanoTime() - began) / 1_000_000;
                    if (due > elapsed) {
                        Thread.sleep(due - elapsed);
                    }
                }
            } finally {
                // Runs on every exit, including an interrupt, so the track is always stopped and
                // released.
                track.stop();
                track.release();
            }
        } catch (IOException | InterruptedException e) {
            // A read error or an interrupt is never reported as a finished playback.
            finished = false;
        }
        // The shared state is cleared only if no newer startPlay has already taken it over.
        if (playThread == Thread.currentThread()) {
            isStart = false;
            playThread = null;
        }
        // true is reported only when a non-looping play reaches the end of its data.
        if (finished && listener != null) {
            listener.onFinish(true);
        }
    }

    /**
     * Builds the value from the highest byte down: the bytes 0x80, 0x3E, 0, 0 give 0x3E80, which
     * is 16000.
     */
    private static long littleEndian(byte[] data, int offset, int length) {
        long value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    private static File download(String url) throws IOException {
        // The file is named after the last segment of the URL path, or "download.wav" when the
        // path has none; an existing file with that name is overwritten.
        String name = new File(new URL(url).getPath()).getName();
        File file = new File(FileUtils.rootPath, name.isEmpty() ? "download.wav" : name);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream body = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            body.transferTo(out);
        } finally {
            connection.disconnect();
        }
        return file;
    }
}
