/*
 * Records microphone audio in a foreground service, encodes it to MP3, writes a parallel WAV file,
 * and reports silence, periodic audio tiles and completion to a listener. Callers pass settings as
 * intent extras to onStartCommand, which also takes the AudioGather singleton; they then bind
 * through LocalBinder and call start, pause, resume and stop. start dereferences audioRecord, so
 * it needs onStartCommand to have run first. Each PCM buffer goes through the recorder callback,
 * which measures its level, writes it to the WAV file, adds it to temp for tiles and passes it to
 * the MP3 encoder. Listener calls are posted to the main looper.
 */
package com.example.zhongjihao.mp3codecandroid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.alibaba.fastjson.JSONObject;

public class AudioRecordForegroundService extends Service {
    private final IBinder binder = new LocalBinder();
    /**
     * Gives the elapsed time reported as a tile's "duration". It is reset and started in start,
     * paused and resumed with the recorder, and released in stop and onDestroy.
     */
    private PausableMillimeter millimeter = new PausableMillimeter(null);
    private AudioGather audioRecord;
    private int voiceSampleRate = 16000;

    /**
     * Threshold in the decibel scale that getDB returns; a buffer louder than this restarts the
     * silence timer.
     */
    private int voiceMinValue = 50;
    String recPath;
    String mp3Path;
    String wavPath;
    /**
     * Set by the bound client; while it is null, no callbacks are posted.
     */
    public TeleprompterInterface recorderLister;
    private long timeOfLastInvokePlayCallback = 0;
    private long timeOfLastInvokeTileCallback = 0;
    /**
     * Start of the current quiet period; 0 means no buffer has arrived yet in this session.
     */
    private long timeOfLastDBValueLessThanPreset = 0;
    private WavFileWriter wavFileWriter ;
    /**
     * Samples gathered since the last tile, emptied each time a tile is sent.
     */
    private short[] temp = new short[0];
    /**
     * Seconds of continuous quiet before onCallBack fires.
     */
    private float personCheckTime = 3;
    /**
     * Seconds between tiles, so 0.2 means at least 200 ms.
     */
    private double tileCallBackTime = 0.2;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each extra overrides a value only when present, so an intent without extras, or a null
        // intent from a START_STICKY restart, keeps the earlier or default values.
        if(intent!= null && intent.hasExtra("voiceSampleRate")){
            voiceSampleRate  = intent.getIntExtra("voiceSampleRate",16000);
        }
        if(intent!= null && intent.hasExtra("recPath")){
            recPath  = intent.getStringExtra("recPath");
        }
        if(intent!= null && intent.hasExtra("mp3Path")){
            mp3Path  = intent.getStringExtra("mp3Path");
        }
        if(intent!= null && intent.hasExtra("wavPath")){
            wavPath  = intent.getStringExtra("wavPath");
        }
        if(intent!= null && intent.hasExtra("voiceMinValue")){
            voiceMinValue  = intent.getIntExtra("voiceMinValue",16000);
        }
        if(intent!= null && intent.hasExtra("personCheckTime")){
            personCheckTime  = intent.getFloatExtra("personCheckTime",0);
        }
        if(intent!= null && intent.hasExtra("tileCallBackTime")){
            tileCallBackTime  = intent.getDoubleExtra("tileCallBackTime",0.2);
        }
        audioRecord  = AudioGather.getInstance();
        Log.e("链接成功","创建: ");
        return START_STICKY;
    }
    @Override
    public void onCreate() {
        super.onCreate();

        createNotificationChannel();

        Notification notification = buildNotification();

        // The notification is built after its channel exists, because on Android O and later a
        // foreground notification needs a valid channel.
        startForeground(1001, notification);
    }

/**
 * @details 开始录制
 */
    public void start(){
        // Reset before startUpdating, so each session's tile durations count from zero.
        millimeter.reset();
        millimeter.startUpdating();

        // Stops a session that is still running before the recorder is set up again.
        if(audioRecord != null && audioRecord.isRecording()){
            audioRecord.stopRecord();
        }
        audioRecord.prepareAudioRecord(voiceSampleRate, this);

        MP3Encoder mp3Encoder = new MP3Encoder();
        audioRecord.setMp3Encoder(mp3Encoder);
        mp3Encoder.setOutputPath(recPath);
        // Replaces any mp3Path extra with the path the encoder reports for recPath.
        mp3Path = mp3Encoder.getMp3Path();
        //采样率、比特率
        mp3Encoder.initMP3Encoder(this,audioRecord.getaChannelCount(), audioRecord.getaSampleRate(),
                audioRecord.getaSampleRate(), 32, 3, 7, audioRecord.getMin_buffer_size());
        mp3Encoder.start();

        // Clearing the timestamps makes both timers restart at the first buffer of the new
        // session, and its first tile holds none of the last session's samples.
        timeOfLastDBValueLessThanPreset = 0;
        timeOfLastInvokeTileCallback = 0;
        temp = new short[0];
        wavFileWriter = new WavFileWriter(wavPath,voiceSampleRate);
        // This session's writer: a new start replaces the field before this encoder finishes.
        final WavFileWriter sessionWavWriter = wavFileWriter;
        audioRecord.setRecordListener(mp3Encoder, mp3Encoder.getHandler(), 160);
        audioRecord.setCallback(new AudioGather.PcmCallback() {
            @Override
            public void addPcmData(short[] pcmData, int nReadSize) {
                // 每次收到数据 计算分贝值
                double db = getDB(pcmData, nReadSize);
                wavFileWriter.addPcmData(pcmData,nReadSize);
                // The first buffer only stamps the timer, so the quiet period is measured from the
                // first audio received.
                if(timeOfLastDBValueLessThanPreset==0){
                    timeOfLastDBValueLessThanPreset =  System.currentTimeMillis();
                }else if(db > voiceMinValue){
                    timeOfLastDBValueLessThanPreset =  System.currentTimeMillis();
                }else{
                    long  timeInter = System.currentTimeMillis() - timeOfLastDBValueLessThanPreset;
                    // With personCheckTime 3, buffers at or below voiceMinValue for 3000 ms in a
                    // row trigger the callback.
                    if(timeInter >= personCheckTime*1000){
                        // 分贝持续过小达到 personCheckTime 秒，通知回调
                        if(recorderLister!=null){
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    recorderLister.onCallBack(new JSONObject());
                                }
                            });
                        }
                        // Restamping makes the silence callback repeat once per personCheckTime
                        // while quiet, instead of once per buffer.
                        timeOfLastDBValueLessThanPreset = System.currentTimeMillis();
                    }
                }
                /*PCM 短整型 2byte 16位*/
                short[]  tempShort = new short[pcmData.length+temp.length];
                System.arraycopy(temp,0,tempShort,0,temp.length);
                System.arraycopy(pcmData,0,tempShort,temp.length,pcmData.length);
                temp = tempShort;

                if(timeOfLastInvokeTileCallback ==0){
                    timeOfLastInvokeTileCallback =  System.currentTimeMillis();
                }else{
                    long  timeInter = System.currentTimeMillis() - timeOfLastInvokeTileCallback;
                    // A tile is sent on the first buffer after the interval has passed, so the
                    // real span depends on when buffers arrive.
                    if(timeInter >= tileCallBackTime*1000){
                        String data = encodeShortArrayToBase64(temp);
                        JSONObject tileObj = new JSONObject();
                        // Elapsed seconds to one decimal, for example 12345 ms gives "12.3";
                        // String.format uses the default locale.
                        tileObj.put("duration",  String.format("%.1f", (millimeter.getElapsedTime() / 1000.0)));
                        tileObj.put("data", data);
                        // Level of the whole tile, not of the latest buffer.
                        tileObj.put("db", getDB(temp,temp.length));
                        Log.e("addPcmData db = ",""+getDB(temp,temp.length));
                        if(recorderLister!=null){
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    recorderLister.onTileCallBack(tileObj);
                                }
                            });
                        }
                        timeOfLastInvokeTileCallback =  System.currentTimeMillis();
                        temp = new short[0];
                        Log.e("Rain","时长:"+tileObj);
                    }
                }

                mp3Encoder.addPcmData(pcmData,nReadSize);
            }
        });

        mp3Encoder.setListen(new RecordStreamListener() {
            @Override
            public void onFinish(boolean success, final  String path, final String msg) {
                JSONObject object = new JSONObject();
                // The listener receives these key names exactly as written here.
                object.put("isSuccees",success);
                object.put("path",path);
                object.put("msg",msg);

                sessionWavWriter.finish();
                sessionWavWriter.delete();

                Log.e("Rain","录制完成："+success+"---"+path+"---"+msg);
                    if(recorderLister!=null){
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                recorderLister.onCompletCallBack(object);
                            }
                        });
                    }

            }

            @Override
            public void recordOfByte(byte[] data, int begin, int end,int nReadSize ,final double db) {
            }
        });
        // Recording starts last, so the callback and the finish listener are in place before the
        // first buffer arrives.
        audioRecord.startRecord();
    }

    // short[] 转 Base64 String
    private String encodeShortArrayToBase64(short[] audioData) {
        if (audioData == null || audioData.length == 0) {
            return "";
        }
        // short[] 转 byte[]
        byte[] byteBuffer = new byte[audioData.length * 2];
        for (int i = 0; i < audioData.length; i++) {
            // Low byte first: 0x1234 gives 0x34 and then 0x12, and -2 (0xFFFE) gives 0xFE and
            // 0xFF, because the mask drops the sign-extended bits.
            byteBuffer[i * 2] = (byte) (audioData[i] & 0xFF);
            byteBuffer[i * 2 + 1] = (byte) ((audioData[i] >> 8) & 0xFF);
        }
        // byte[] 转 Base64
        byte[] base64Data = Base64.encode(byteBuffer, Base64.NO_WRAP);
        if (base64Data == null || base64Data.length == 0) {
            return "";
        }
        return new String(base64Data);
    }
    /**
     * 根据采集的数据 计算分贝值
     *
     * @param buffer 音频数据
     * @param readSize 大小
     * @return 分贝值
     */
    private double getDB(short[] buffer, int readSize) {
        if (readSize == 0) {
            return 0;
        }

        if ( buffer == null || buffer.length==0) {
            return 0;
        }
        long v = 0;
        // Squares are summed in a long across the whole buffer; the loop also stops at
        // buffer.length if readSize is larger.
        for (int i = 0; i < readSize && i < buffer.length; i++) {
            v  += (buffer[i] * buffer[i]);
        }
        double mean = v / (double) readSize;
        if (mean <= 0) {
            return 0;
        }else {
            double vRms = 10 * Math.log10(mean);
            Log.e("Rain","分贝: "+vRms);
            return vRms;
        }
    }
    /**
     * The recorder is paused only while it is recording, but the timer is paused regardless, so
     * paused time is left out of durations.
     */
    public void pause() {
        if(audioRecord != null && audioRecord.isRecording()){
            audioRecord.pauseRecord();
        }

        millimeter.pause();
    }
    /**
     * The timer resumes before the recorder, so no audio arrives while durations are still frozen.
     */
    public void resume() {
        millimeter.resume();
        if(audioRecord != null && audioRecord.isRecording()){
            audioRecord.resumeRecord();
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(audioRecord != null && audioRecord.isRecording()){
            audioRecord.stopRecord();
        }
        millimeter.reset();
        millimeter.release();
    }

    /**
     * @details 停止录音
     */
    public void stop(){
        if(audioRecord != null && audioRecord.isRecording()){
            audioRecord.stopRecord();
        }
        millimeter.reset();
        millimeter.release();
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding hands in-process clients this service instance through getService.
        return new LocalBinder();
    }
    public class LocalBinder extends Binder{
        public AudioRecordForegroundService getService(){
            return AudioRecordForegroundService.this;
        }
    }

    private void createNotificationChannel() {
        // Notification channels exist only on Android O and later; on older versions the builder's
        // channel id is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "record_channel",
                    "录音服务",
                    NotificationManager.IMPORTANCE_LOW
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    private Notification buildNotification() {
        return new NotificationCompat.Builder(this, "record_channel")
                .setContentTitle("录音中")
                .setContentText("录音正在后台进行")
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();
    }
}
