/*
 * Captures microphone PCM for a recording. prepareAudioRecord must run first, since every other
 * method uses the AudioRecord it builds; then come setCallback, startRecord, any number of pause
 * and resume pairs, and stopRecord. The reader thread and the caller share isRecording and
 * isPaused, both volatile so the loop sees each change without a lock. stopRecord waits for the
 * reader to leave its loop before it stops and releases the AudioRecord, and only then asks the
 * encoder to finish.
 */
package com.example.zhongjihao.mp3codecandroid;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import java.util.Arrays;

/**
 * Reads 16-bit mono PCM from the microphone on its own thread and hands each buffer to the
 * PcmCallback. Paused, it stops the microphone and keeps the session; stopRecord ends it and
 * finishes the MP3 encoder.
 */
public class AudioGather {
    public interface PcmCallback {
        void addPcmData(short[] pcmData, int nReadSize);
    }

    /**
     * Created eagerly, so every caller of getInstance shares one recorder state.
     */
    private static final AudioGather INSTANCE = new AudioGather();

    private AudioRecord audioRecord;
    /**
     * Fixed at 1 to match the CHANNEL_IN_MONO used when the recorder is built.
     */
    private int aChannelCount = 1;
    private int aSampleRate;
    private int min_buffer_size;
    private MP3Encoder mp3Encoder;
    private PcmCallback callback;
    private Thread readThread;
    private volatile boolean isRecording;
    private volatile boolean isPaused;

    public static AudioGather getInstance() {
        return INSTANCE;
    }

    public void prepareAudioRecord(int sampleRate, Context context) {
        aSampleRate = sampleRate;
        // The platform's minimum size in bytes for this rate and format, also used as the
        // recorder's own buffer size.
        min_buffer_size = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, min_buffer_size);
    }

    public int getaChannelCount() {
        return aChannelCount;
    }

    public int getaSampleRate() {
        return aSampleRate;
    }

    public int getMin_buffer_size() {
        return min_buffer_size;
    }

    public void setMp3Encoder(MP3Encoder encoder) {
        mp3Encoder = encoder;
    }

    /**
     * The listener is told every period frames, on the handler's thread.
     */
    public void setRecordListener(AudioRecord.OnRecordPositionUpdateListener listener, Handler handler, int period) {
        audioRecord.setRecordPositionUpdateListener(listener, handler);
        audioRecord.setPositionNotificationPeriod(period);
    }

    public void setCallback(PcmCallback pcmCallback) {
        callback = pcmCallback;
    }

    public boolean isRecording() {
        return isRecording;
    }

    public void startRecord() {
        isRecording = true;
        isPaused = false;
        audioRecord.startRecording();
        // The thread captures the recorder in a local, so a later prepareAudioRecord that replaces
        // the field does not change what this thread reads from.
        final AudioRecord record = audioRecord;
        readThread = new Thread(() -> {
            // 20 ms a read, so each buffer reaches the callback while it is fresh
            short[] buffer = new short[Math.max(aSampleRate / 50, 160)];
            while (isRecording) {
                if (isPaused) {
                    try {
                        // While paused the loop polls every 10 ms instead of reading from the
                        // stopped recorder; an interrupt ends the thread.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
                // At 16000 Hz the buffer holds 320 samples; read blocks until it has data and may
                // return fewer samples or a negative error code, which the check below skips.
                int read = record.read(buffer, 0, buffer.length);
                // The flags are checked again because a pause or stop may have come during the
                // blocking read; copyOf trims to the samples read and gives the callback its own
                // array, since the buffer is reused.
                if (read > 0 && isRecording && !isPaused && callback != null) {
                    callback.addPcmData(Arrays.copyOf(buffer, read), read);
                }
            }
        }, "AudioGather");
        readThread.start();
    }

    public void pauseRecord() {
        isPaused = true;
        // The flag is set before the recorder stops, so data read around the stop is not handed
        // on.
        audioRecord.stop();
    }

    public void resumeRecord() {
        // The recorder is started before the flag clears, so the loop's next read finds it
        // running.
        audioRecord.startRecording();
        isPaused = false;
    }

    public void stopRecord() {
        isRecording = false;
        try {
            readThread.join();
        } catch (InterruptedException e) {
            // The interrupt status is restored; the recorder is still stopped and released below.
            Thread.currentThread().interrupt();
        }
        audioRecord.stop();
        audioRecord.release();
        if (mp3Encoder != null) {
            mp3Encoder.finish();
        }
    }
}
