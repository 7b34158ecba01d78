/*
 * Records microphone PCM on a background thread, passing each successful read to an AudioEncoders
 * that writes AAC to a file, and also collecting it in a shared buffer. A Timer posts messages to
 * a main-thread Handler, which drains that buffer and hands it, Base64-encoded, to the
 * volumeCallback together with the recorded duration. starRecord starts the thread. stop or pause
 * clears the volatile isRecording flag, which ends the read loop, closes the encoder and posts a
 * message that cancels the timers and delivers what is left. outBuffer is locked on itself because
 * the recording thread fills it while the main thread drains it.
 */
package com.solratix.transcriptsplugin_audiotool.librarie;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class RecorderManager {
    String TAG = "recorder---";
    int sampleRateInHz = 16000;
    int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
    int channelConfigurationOut = AudioFormat.CHANNEL_OUT_MONO;
    int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Minimum AudioRecord buffer in bytes; it is also the size of each read in the loop. The
     * constructor recomputes it for its arguments.
     */
    int bufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfiguration, audioEncoding);
    AudioEncoders audioEncoder;
    AudioRecord audioRecord;
    /**
     * Holds raw PCM written by the recording thread until getVolumeData drains it.
     */
    ByteBuffer outBuffer = ByteBuffer.allocate(1024 * 1024);
    /**
     * Total PCM bytes read since the last start that was not a resume from pause; it drives the
     * reported duration.
     */
    int allBufferSize = 0;
    /**
     * Runs on the main thread: 2 drains data, 3 starts the data timer, 4 ends a session.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1:
                    getVolume();
                    break;

                case 2:
                    getVolumeData();
                    break;

                case 3:

                    starVolumeSampling(ioBufferDuration, ioBufferDuration);
                    break;
                // stop() and the end of star() each post this message, so it can run twice; the
                // second run finds nothing buffered and delivers an empty payload.
                case 4:
                    if (timerVolumeData != null)
                        timerVolumeData.cancel();

                    if (timerVolume != null)
                        timerVolume.cancel();
                    isRecording = false;
                    isSampling = false;

                    // hasRemaining is false only when the buffer is exactly full, so in practice
                    // the final drain runs whenever a callback is set.
                    if (outBuffer.hasRemaining() && volumeCallback != null) {

                        getVolumeData();
                    }


                    break;

            }

        }
    };
    boolean isPause = false;
    boolean isSampling = false;
    long recordStarTime;
    volumeCallback volumeCallback;
    private File file;
    private String fileName;
    /**
     * Written by stop on the caller's thread and read by the recording loop.
     */
    private volatile boolean isRecording = false;

    int ioBufferDuration;//间隔麦克风数据生成时间
    double oneSecond = 1000;
    private File aacFile;
    private Timer timerVolumeData;
    private Timer timerVolume;

    public RecorderManager(int sampleRateInHz, int channelConfiguration, int audioEncoding) {
        this.sampleRateInHz = sampleRateInHz;
        this.channelConfiguration = channelConfiguration;
        this.audioEncoding = audioEncoding;
        this.bufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfiguration, audioEncoding);
    }

    public boolean isRecording() {
        return isRecording;
    }

    public String getFileName() {
        return fileName;
    }

    public File getAacFile() {
        return aacFile;
    }

    public int getIoBufferDuration() {
        return ioBufferDuration;
    }

    /**
     * Must be a positive number of milliseconds before recording starts: message 3 reads it to
     * schedule the timer, and Timer.schedule rejects a period of 0.
     */
    public void setIoBufferDuration(int ioBufferDuration) {
        this.ioBufferDuration = ioBufferDuration;
    }


    private void starVolumeSampling(int ioBufferDuration, int period) {

        timerVolumeData = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 2;
                handler.sendMessage(message);
            }
        };
        // First tick after ioBufferDuration ms, then every period ms; each tick only posts message
        // 2, so draining and callbacks happen on the main thread.
        timerVolumeData.schedule(timerTask, ioBufferDuration, period);
    }


    private void stopRunnable() {
        Message message = new Message();
        message.what = 4;
        handler.sendMessage(message);
    }


    private void starRunnable() {

        isSampling = true;
        Message message = new Message();
        message.what = 3;
        handler.sendMessage(message);
    }


    public void setVolumeCallback(volumeCallback volumeCallback) {
        this.volumeCallback = volumeCallback;
    }


    /**
     * Reads a fresh block and reports 10 * log10 of its mean square, e.g. samples of ±1000 give
     * 1000000 and 60; an all-zero block gives negative infinity.
     */
    private void getVolume() {
        short[] buffer = new short[bufferSize];
        long nowtime = System.currentTimeMillis();
        long durationTime = nowtime - recordStarTime;
        int bufferReadResult = audioRecord.read(buffer, 0, bufferSize);
        if (AudioRecord.ERROR_INVALID_OPERATION != bufferReadResult) {
            long v = 0L;
            for (int i = 0; i < bufferSize; i++) {
                int value = buffer[i] * buffer[i];

                v += value;
            }

            double mean = v / (double) bufferReadResult;

            double volume = 10 * Math.log10(mean);
            if (volumeCallback != null)
                volumeCallback.callBack(volume, (int) durationTime);
        }

    }


    private void getVolumeData() {
        long nowtime = System.currentTimeMillis();
        int bufferReadResult;

        byte[] array;
        float recordedBytes = allBufferSize;

        // flip limits reading to the bytes written since the last drain, and clear reopens the
        // full capacity for the recording thread.
        synchronized (outBuffer) {
            bufferReadResult = outBuffer.position();
            array = new byte[bufferReadResult];
            outBuffer.flip();
            outBuffer.get(array);
            outBuffer.clear();
        }
        String encodeToString = Base64.encodeToString(array, Base64.NO_WRAP);

        // Seconds = bytes / rate / bytes per sample / channels, e.g. 64000 bytes at 16000 Hz,
        // 16-bit mono: 64000 / 16000 / 2 / 1 = 2.0.
        float allDuration = recordedBytes / sampleRateInHz / (getByteHeight() / 8f) / getChannelCount();

        if (volumeCallback != null) {
            volumeCallback.dataCallback(encodeToString, allDuration);
        }
    }

    /**
     * Ignored while a session is running; star runs on its own thread because read blocks.
     */
    public void starRecord(String fileName) {
        if (this.isRecording)
            return;
        this.fileName = fileName;

        new Thread(new Runnable() {
            @Override
            public void run() {
                star(fileName);
            }
        }).start();
    }

    private void star(String fileName) {
        // Must run before the loop so that audioEncoder exists; it keeps the buffer and total only
        // when resuming, which is why isPause is reset afterwards.
        initAudioEncoder();
        try {
            isPause = false;

            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRateInHz, channelConfiguration,
                    audioEncoding, bufferSize);

            byte[] buffer = new byte[bufferSize];
            audioRecord.startRecording();
            recordStarTime = System.currentTimeMillis();
            Log.i(TAG, "开始录音");
            isRecording = true;
            starRunnable();

            while (isRecording) {
                int recordNumber = audioRecord.read(buffer, 0, bufferSize);

                // A negative result is an error code (-3 is AudioRecord.ERROR_INVALID_OPERATION);
                // otherwise only the bytes read are passed on.
                if (recordNumber >= 0) {
                    // Trimmed to the bytes actually read, so a short read passes no stale bytes.
                    byte[] data = Arrays.copyOf(buffer, recordNumber);
                    audioEncoder.append(data);
                    allBufferSize += recordNumber;
                    synchronized (outBuffer) {
                        // put needs recordNumber bytes between position and limit; after 1 MiB
                        // without a drain (about 32.8 s at 16000 Hz, 16-bit mono) it throws
                        // BufferOverflowException, and the catch below ends the session.
                        if (outBuffer.limit() < recordNumber)
                            outBuffer.limit(outBuffer.limit() + recordNumber);
                        outBuffer.put(data);
                    }
                } else {
                    Log.e(TAG, "错误 " + recordNumber);
                }
            }

            // Reached once isRecording is cleared; closing the encoder finishes the file, and
            // message 4 stops the timers.
            audioRecord.stop();
            audioEncoder.close();

            stopRunnable();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "录音失败");
        }
    }


    /**
     * Unless pausing, replaces any existing file with an empty one; if creation fails, the
     * IOException becomes an IllegalStateException.
     */
    private void initFile(String fileName) {
        this.file = new File(fileName);
        if (!isPause) {
            Log.i(TAG, "生成文件");
            if (file.exists()) {
                file.delete();
                Log.i(TAG, "删除文件");
            }
            try {
                file.createNewFile();
                Log.i(TAG, "创建文件");
            } catch (IOException e) {
                Log.i(TAG, "未能创建");
                throw new IllegalStateException("未能创建" + file.toString());
            }

        }
    }

    /**
     * Like stop, but the next starRecord keeps the buffered bytes and total; the AAC file is
     * appended to either way.
     */
    public void pause() {
        isPause = true;
        stop();
    }

    public void stop() {
        isRecording = false;
        if (audioRecord != null) {
            audioRecord.stop();
        }
        stopRunnable();
    }

    /**
     * Bits per sample; any encoding other than the two PCM constants counts as 8.
     */
    private int getByteHeight() {

        if (audioEncoding == AudioFormat.ENCODING_PCM_8BIT)
            return 8;

        if (audioEncoding == AudioFormat.ENCODING_PCM_16BIT)
            return 16;

        return 8;

    }


    /**
     * Only CHANNEL_IN_STEREO counts as 2; every other mask counts as 1.
     */
    private int getChannelCount() {
        if (channelConfiguration == AudioFormat.CHANNEL_IN_MONO)
            return 1;

        if (channelConfiguration == AudioFormat.CHANNEL_IN_STEREO)
            return 2;

        return 1;


    }

    private void initAudioEncoder() {

        if (!isPause) {
            outBuffer.clear();
            allBufferSize = 0;
        }
        audioEncoder = new AudioEncoders();

        int channelCount = channelConfiguration != AudioFormat.CHANNEL_IN_STEREO ? 1 : 2;
        // 96000 is the AAC bit rate in bits per second; the channel count follows the same rule as
        // getChannelCount.
        audioEncoder.init(fileName, 96000, sampleRateInHz, channelCount);
    }


    /**
     * Both methods run on the main thread: callBack gets a level and the milliseconds since start,
     * and dataCallback gets the PCM since the last drain and the total seconds recorded.
     */
    public interface volumeCallback {
        public void callBack(double datalength, int time);

        public void dataCallback(String encodeToString, float allDuration);
    }

}
