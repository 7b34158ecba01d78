/*
 * Calls must come in this order: setOutputPath, initMP3Encoder, which opens the file, start, which
 * creates the handler, then addPcmData any number of times and finish once. Samples from the
 * capture thread are added to pending under its lock, and drain swaps the list out and encodes the
 * batch outside the lock, so capture only holds the lock long enough to add a buffer. The first
 * error from opening or writing is kept in failure, stops any further writing, and becomes the
 * message passed to the listener.
 */
package com.example.zhongjihao.mp3codecandroid;

import android.content.Context;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

/**
 * Encodes PCM to an MP3 file with LAME on its own thread. Each buffer added is queued and drained
 * by its handler (the recorder's position callbacks drain it too); finish encodes what is left,
 * closes the file and tells the listener.
 */
public class MP3Encoder implements AudioRecord.OnRecordPositionUpdateListener {
    private String outputPath;
    private LameEncoder lame;
    private FileOutputStream out;
    private HandlerThread thread;
    private Handler handler;
    private RecordStreamListener listener;
    private final List<short[]> pending = new ArrayList<>();
    /**
     * Set by a failed open as well as by a failed write; once set, nothing more is written.
     */
    private IOException failure;

    public void setOutputPath(String path) {
        outputPath = path;
    }

    public String getMp3Path() {
        return outputPath;
    }

    public void setListen(RecordStreamListener recordStreamListener) {
        listener = recordStreamListener;
    }

    public Handler getHandler() {
        return handler;
    }

    public void initMP3Encoder(Context context, int channels, int inSampleRate, int outSampleRate, int bitRate,
                               int mode, int quality, int bufferSize) {
        // The input is signed 16-bit little-endian PCM, the same byte order that drain produces
        // from the samples.
        lame = new LameEncoder(new AudioFormat(inSampleRate, 16, channels, true, false), bitRate, mode, quality, false);
        try {
            out = new FileOutputStream(outputPath);
        } catch (IOException e) {
            failure = e;
        }
        // Created here but started only by start.
        thread = new HandlerThread("MP3Encoder");
    }

    public void start() {
        thread.start();
        // The handler exists only after start, and addPcmData and finish both post to it.
        handler = new Handler(thread.getLooper());
    }

    public void addPcmData(short[] pcm, int size) {
        // Copies size samples, so the caller may reuse its array.
        short[] copy = new short[size];
        System.arraycopy(pcm, 0, copy, 0, size);
        synchronized (pending) {
            pending.add(copy);
        }
        // One drain is posted per buffer; a drain that finds pending already empty encodes
        // nothing.
        handler.post(this::drain);
    }

    @Override
    public void onMarkerReached(AudioRecord recorder) {
    }

    @Override
    public void onPeriodicNotification(AudioRecord recorder) {
        drain();
    }

    /**
     * Encodes what has been added so far; runs on the encoder's thread.
     */
    private void drain() {
        List<short[]> buffers;
        synchronized (pending) {
            // Copied and cleared under the lock; the encoding below runs without holding it.
            buffers = new ArrayList<>(pending);
            pending.clear();
        }
        byte[] encoded = new byte[lame.getMP3BufferSize()];
        int chunk = lame.getPCMBufferSize();
        for (short[] samples : buffers) {
            // Each sample becomes two bytes, low byte first: 0x1234 becomes 0x34 then 0x12.
            byte[] pcm = new byte[samples.length * 2];
            for (int i = 0; i < samples.length; i++) {
                pcm[i * 2] = (byte) samples[i];
                pcm[i * 2 + 1] = (byte) (samples[i] >> 8);
            }
            // The bytes go to the encoder in pieces no larger than getPCMBufferSize reports; the
            // loop stops once a failure is recorded.
            for (int offset = 0; offset < pcm.length && failure == null; offset += chunk) {
                int n = lame.encodeBuffer(pcm, offset, Math.min(chunk, pcm.length - offset), encoded);
                write(encoded, n);
            }
        }
    }

    private void write(byte[] data, int length) {
        if (length > 0 && failure == null) {
            try {
                out.write(data, 0, length);
            } catch (IOException e) {
                failure = e;
            }
        }
    }

    /**
     * Ends the file once what is queued is encoded, then reports it.
     */
    public void finish() {
        // Posted to the same handler, so it runs after every drain already queued by earlier
        // addPcmData calls.
        handler.post(() -> {
            drain();
            byte[] encoded = new byte[lame.getMP3BufferSize()];
            // encodeFinish flushes what the encoder still holds into the last frames of the file.
            write(encoded, lame.encodeFinish(encoded));
            lame.close();
            try {
                if (out != null) out.close();
            } catch (IOException e) {
                if (failure == null) failure = e;
            }
            if (listener != null) {
                listener.onFinish(failure == null, outputPath, failure == null ? "录制完成" : failure.getMessage());
            }
            // quitSafely lets messages already queued run, then ends the thread's looper.
            thread.quitSafely();
        });
    }
}
