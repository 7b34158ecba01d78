/*
 * Gives a host one object that drives audio recording, audio playback, a floating teleprompter,
 * simplified-to-traditional Chinese conversion, analytics setup, a server-sent-event stream,
 * background file copying and text-to-speech, and reports results as JSON objects through listener
 * callbacks, most of them posted to the main thread. Recording goes from startRecord through the
 * permission check to startRealRecord, which starts and binds AudioRecordForegroundService; the
 * connection then starts the service and relays its callbacks. play picks MediaPlayer or the
 * AudioTrackManager by the URL text, and the track manager's listener, installed once in the
 * constructor, emits throttled progress tiles. The context in cxt, the current player, the polling
 * handler and the isUserStop flag are shared by play, stopPlayer and the record methods, and cxt
 * must be set by startRecord or play before stopRecord runs.
 */
package com.example.zhongjihao.mp3codecandroid;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.umeng.commonsdk.UMConfigure;
import com.zqc.opencc.android.lib.ChineseConverter;
import com.zqc.opencc.android.lib.ConversionType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;
import okhttp3.sse.EventSources;

public class RecordModule{

    /**
     * Field initializers run before this body, so trackManager already holds the AudioTrackManager
     * instance when the listener is attached. That one listener serves every later wav playback
     * and reads playLister at call time, so tiles go to the listener passed to the latest play.
     */
    public RecordModule()
    {
        trackManager.setListener(new PlayStreamListener() {
            @Override
            public void playOfByte(byte[] bytes, int offset, int len) {

                // A zero timestamp means no throttle window is open, so this callback only opens
                // one and sends nothing. A later callback at least 100 ms on sends a tile and
                // resets to zero. With callbacks every 40 ms, 0 opens, 40 and 80 are skipped, 120
                // sends, 160 opens again and 280 sends, which gives one tile per 160 ms.
                if(timeOfLastInvokePlayCallback==0)
                {
                    timeOfLastInvokePlayCallback = System.currentTimeMillis();
                    return;
                }


                if(timeOfLastInvokePlayCallback!=0 && (System.currentTimeMillis()-timeOfLastInvokePlayCallback)>=100){
                    // Only the first len bytes are encoded, so the payload matches the size the
                    // player reports rather than the whole buffer.
                    byte[] chunk = Arrays.copyOf(bytes, len);
                    String base64 = new String(Base64.encode(chunk, Base64.NO_WRAP));
                    JSONObject json = new JSONObject();
                    // The stopwatch value is divided by 1000 and kept to one decimal, so 12345
                    // becomes "12.3"; the format uses the default locale, so the decimal separator
                    // can differ.
                    json.put("duration", String.format("%.1f",playMillimeter.getElapsedTime()/1000.0));
                    json.put("data", base64);
                    // Taken straight from the track manager, unformatted, unlike duration.
                    json.put("currentTime",trackManager.getCurrentPlayTimeSec());


                    // The whole buffer is read as little-endian 16-bit samples and passed to getDB
                    // at its full length, which gives the value stored under db.
                    short[] samples = bytesToShort(bytes);
                    json.put("db",getDB(samples,samples.length));
                    // Runs on whatever thread invokes playOfByte and is not posted to the main
                    // looper, unlike the completion report below.
                    if(playLister!=null){
                        playLister.onTileCallBack(json);
                    }
                    timeOfLastInvokePlayCallback = 0;
                    Log.e("Rain","时长:"+json);
                }
            }

            @Override
            public void playOfByteShort(short[] buffer, int offset, int numReadSize, float volumeFactor) {

            }

            // Completion is posted to the main looper with an empty JSON object whether or not
            // isSuccess is true. The stopwatch is then reset and released on the calling thread,
            // so the next wav play relies on play calling startUpdating again.
            @Override
            public void onFinish(boolean isSuccess) {
                if(playLister!=null){
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            playLister.onCompletCallBack(new JSONObject());
                        }
                    });

                }

                playMillimeter.reset();
                playMillimeter.release();

            }
        });



    }





    /**
     * Context from the latest startRecord or play call. startRealRecord and stopRecord go through
     * its application context, and startMP3Record can request permission only when it is an
     * Activity.
     */
    private Context cxt;
    /**
     * 1 MiB, used by copyFileAsync for both stream buffers and its read array.
     */
    private static final int BUFFER_SIZE = 1024 * 1024;
    private TeleprompterInterface recorderLister;
    private TeleprompterInterface playLister;
    /**
     * Recording settings with their defaults. startRecord overwrites each one only when its key is
     * present, so values from an earlier call carry into the next, and startRealRecord hands them
     * to the service as intent extras.
     */
    private int voiceMinValue = 50;
    private int voiceSampleRate = 16000;
    private float personCheckTime = 3f;
    private double tileCallBackTime = 0.2;
    /**
     * Zero means the throttle window for wav playback tiles is closed; see the track listener in
     * the constructor.
     */
    private long timeOfLastInvokePlayCallback = 0;
    private long timeOfLastInvokeTileCallback = 0;
    private long timeOfLastDBValueLessThanPreset = 0;
    private short[] temp = new short[]{};
    private AudioRecorder  audioRecorder = AudioRecorder.getInstance();
    private AudioTrackManager trackManager = AudioTrackManager.getInstance();
    /**
     * Stopwatch for wav playback: play starts it, tiles read it for duration, and both onFinish
     * and stopPlayer reset and release it.
     */
    private PausableMillimeter playMillimeter = new PausableMillimeter(null);
    private String recPath = "";
    private String wavPath = "";
    private String mp3Path;
    private boolean recorderDaduanChanges = false;
    private boolean isjianting = false;
    private RecordInterruptionMonitor monitor;
    int count = 0;

    /**
     * param must be a JSON object string; the keys read are voiceMinValue, sampleRate,
     * personCheckTime, tileCallBackTime, outPath and wavOutPath. cb replaces recorderLister, which
     * the service relay reads each time it fires. Recording begins only if RECORD_AUDIO is already
     * granted; see startMP3Record.
     */
    public void startRecord(String param, Context com, TeleprompterInterface cb){
        cxt = com;
        Log.e("开始录音","startRecord: "+com);
        recorderLister = cb;
        JSONObject jsonObject = JSON.parseObject(param);
        if(jsonObject.containsKey("voiceMinValue")){
            voiceMinValue = jsonObject.getIntValue("voiceMinValue");
        }

        if(jsonObject.containsKey("sampleRate")){
            voiceSampleRate = jsonObject.getIntValue("sampleRate");
        }
        if(jsonObject.containsKey("personCheckTime")){
            personCheckTime = jsonObject.getFloat("personCheckTime");
        }

        if(jsonObject.containsKey("tileCallBackTime")){
            tileCallBackTime = jsonObject.getDouble("tileCallBackTime");
        }

        if(jsonObject.containsKey("outPath")){
            recPath = jsonObject.getString("outPath");
        }
//定义wav输出文件
        if(jsonObject.containsKey("wavOutPath")){
            wavPath = jsonObject.getString("wavOutPath");
        }

        startMP3Record();
    }


    /**
     * Returns a fixed path under the app cache directory without creating the file, so every call
     * yields the same path.
     */
    public String getTempMp3Path(Context context) {
        File tempFile = new File(context.getCacheDir(), "temp_audio.mp3");
        return tempFile.getAbsolutePath();
    }

    /**
     * Same fixed-path rule as getTempMp3Path, for temp_audio.wav.
     */
    public String getTempWavPath(Context context) {
        File tempFile = new File(context.getCacheDir(), "temp_audio.wav");
        return tempFile.getAbsolutePath();
    }

    /**
     * Does nothing until onServiceConnected has set service, and again after the service
     * disconnects.
     */
    public void pauseRecord(){
        if (service != null) {
            service.pause();
        }
    }

    public void resumeRecord(){
        if (service != null) {
            service.resume();
        }
    }

    /**
     * unbindService throws IllegalArgumentException when the connection is not bound, so
     * swallowing it lets stop be called more than once, and before the service has connected.
     */
    public void stopRecord(){
        // The service is stopped before the unbind. startRealRecord bound through the application
        // context, so the unbind must use the same one, and cxt must already be set.
        if (service != null) {
            service.stop();
        }

        try {
            cxt.getApplicationContext().unbindService(connection);
        }
        catch (IllegalArgumentException e) {

        }

    }



    /**
     * Packs each sample low byte first, then high byte, and encodes without line breaks: 0x1234
     * gives bytes 0x34, 0x12, and -1 gives 0xFF, 0xFF. Null or empty input returns an empty
     * string.
     */
    private String encodeShortArrayToBase64(short[] shortArray) {
        if (shortArray == null || shortArray.length == 0) return "";

        // 转为 byte[]
        byte[] byteArray = new byte[shortArray.length * 2]; // 每个 short 占 2 字节
        for (int i = 0; i < shortArray.length; i++) {
            byteArray[i * 2] = (byte)(shortArray[i] & 0xFF);        // 低字节
            byteArray[i * 2 + 1] = (byte)((shortArray[i] >> 8) & 0xFF); // 高字节
        }

        // 进行 Base64 编码
        byte[] encodedBytes = Base64.encode(byteArray, Base64.NO_WRAP);
        if (encodedBytes == null || encodedBytes.length == 0) return "";

        return new String(encodedBytes);
    }

    /**
     * Set when the bound service connects and cleared on disconnect; every record control checks
     * it for null.
     */
    private AudioRecordForegroundService  service;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            Log.e("链接成功","onServiceConnected: ");
            // The cast holds only when the service hands back its LocalBinder, which requires it
            // to run in this process.
            AudioRecordForegroundService.LocalBinder binder = (AudioRecordForegroundService.LocalBinder) iBinder;
            service = binder.getService();

            service.start();
            // Relay that forwards each service callback to the host listener on the main thread
            // through MainThread.run. onCallBack drops the service's data and forwards an empty
            // JSON object, while tile and completion data pass through unchanged.
            service.recorderLister = new TeleprompterInterface() {
                @Override
                public void onCallBack(Map data) {
                    if(recorderLister!=null){
                        MainThread.run(() -> {
                            recorderLister.onCallBack(new JSONObject());
                        });
                    }
                }

                @Override
                public void onTileCallBack(Map data) {
                    if(recorderLister!=null){
                        MainThread.run(() -> {
                            recorderLister.onTileCallBack(data);
                        });
                    }
                }

                @Override
                public void onCompletCallBack(Map m) {
                    if(recorderLister!=null){
                        MainThread.run(() -> {
                            recorderLister.onCompletCallBack(m);
                        });
                    }
                }


            };
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing service turns pauseRecord, resumeRecord and the stop call in stopRecord
            // into no-ops until a new connection arrives.
            service = null;
        }
    };

    /**
     * The asset is copied only when the cache file is missing, so a file that is already there is
     * reused unchanged. The path is returned even when the copy throws; the partial file is then
     * deleted, so the next call copies again.
     */
    public  static String copyAssetToCache(Context context, String assetPath) {
        File outFile = new File(context.getCacheDir(), assetPath);
        if (!outFile.exists()) {
            Log.e("lllsssss","开始拷贝");

            try (InputStream in = context.getAssets().open(assetPath);
                 FileOutputStream out = new FileOutputStream(outFile)) {
                // Copies 1 KiB at a time. try-with-resources closes both streams before the catch
                // deletes the partial file.
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.flush();
                Log.e("lllsssss","开始拷贝2");
            } catch (IOException e) {
                e.printStackTrace();
                outFile.delete();
            }
        }
        Log.e("lllsssss","开始拷贝1"+outFile.getAbsolutePath());
        return outFile.getAbsolutePath(); // 返回缓存路径
    }
    /**
     * Clears what an earlier play started: it cancels both timers and stops the previous
     * MediaPlayer through mp3Play, but does not itself stop the track manager. Options come from
     * param: url, loop (1 loops, default 1), speed as a rate (default 1) and startTime in seconds
     * (default 0). Exceptions from MediaPlayer setup propagate to the caller.
     */
    public void play(String param, Context ccx, TeleprompterInterface cb) throws IOException {
        // Cleared so that a completion from this new playback is reported; stopPlayer sets it.
        isUserStop = false;
        if(httpTimer!=null){

            httpTimer.cancel();
            httpTimer = null;
        }


        if(timer!=null){
            // 取消Timer
            timer.cancel();

            // （可选）置空引用以帮助垃圾回收
            timer = null;
        }
        JSONObject jsonObject = JSON.parseObject(param);
        playLister = cb;
        cxt = ccx;
        String url = jsonObject.containsKey("url")?jsonObject.getString("url"):"";
        int loop = jsonObject.containsKey("loop")?jsonObject.getIntValue("loop"):1;//是否循环播放(1循环  0不循环 不传默认循环)
        float speed = jsonObject.containsKey("speed")?jsonObject.getFloat("speed"):1;//倍率(0.5为0.5倍率 2表示2倍率)
        float startTime = jsonObject.containsKey("startTime")?jsonObject.getFloat("startTime"):0;//起始播放时间(秒)

        if(mp3Play!=null){
            mp3Play.stopPlayMP3();
        }



        // Points the shared FileUtils.rootPath at the app-specific Downloads directory on external
        // storage on every play.
        FileUtils.rootPath = cxt.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath();

        // The choice is a substring test on the whole URL: "a/song.mp3" goes to MediaPlayer, while
        // "a/take.wav", and any URL with "wav" anywhere in its text, goes to the track manager.
        if(!url.contains("wav")){
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(url);

            // prepare blocks the calling thread until the source is ready, which for a remote URL
            // includes network access.
            mediaPlayer.prepare();
            mediaPlayer.setLooping(loop==1);

            if (startTime > 0) {
                // Seconds become milliseconds, truncated: 2.5 becomes 2500.
                mediaPlayer.seekTo((int) (startTime * 1000));
            }

            PlaybackParams pp = mediaPlayer.getPlaybackParams();
            pp.setSpeed(speed);
            mediaPlayer.setPlaybackParams(pp);
            mediaPlayer.start();
            // Captured so stopPlayMP3 releases this exact player even after the mediaPlayer field
            // is replaced or nulled.
            final MediaPlayer player = mediaPlayer;
            mp3Play = new Mp3Play() {
                @Override
                public void stopPlayMP3() {
                    // release stops the player, and a second release does nothing.
                    player.release();
                }
            };

            // Removing the old poller first keeps a single progress loop running.
            if(playHandler!=null&&playRunnable!=null){
                playHandler.removeCallbacks(playRunnable);
            }
            playRunnable = null;
            playHandler = null;
            playHandler = new Handler(Looper.getMainLooper());
            // Main-thread poller: every 100 ms it sends currentTime in seconds with one decimal
            // (2345 ms gives "2.3") and an empty data field, then reschedules itself until
            // removeCallbacks runs. It reads the mediaPlayer field, not the captured player.
            playRunnable = new Runnable() {
                @Override
                public void run() {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("currentTime", String.format("%.1f", mediaPlayer.getCurrentPosition() / 1000.0));
                        json.put("data", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if(cb!=null){
                        cb.onTileCallBack(json);
                    }
                    Log.e("Rain","时长:"+json);
                    playHandler.postDelayed(this, 100); // 每100毫秒执行一次
                }
            };
            playHandler.postDelayed(playRunnable, 100); // 初始延迟100毫秒
            // A looping MediaPlayer does not fire completion, so this runs only for non-looping
            // playback.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Stops the poller, then posts the report. If isUserStop is set, one report is
                    // suppressed and the flag is cleared.
                    if(playHandler!=null&&playRunnable!=null){
                        playHandler.removeCallbacks(playRunnable);
                    }
                    playRunnable = null;
                    playHandler = null;
                    if(cb!=null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {

                                    if (!isUserStop) {
                                        cb.onCompletCallBack(new JSONObject());
                                    } else {
                                        isUserStop = false;
                                    }
                            }
                        });
                    }
                }
            });

        }
        else {

            // startTime goes to the track manager in milliseconds, so 1.5 s is passed as 1500.
            trackManager.startPlay(url, speed, loop==1, (long) (startTime * 1000));
            playMillimeter.startUpdating();

            JSONObject json = new JSONObject();
            json.put("issucess",true);
            json.put("playerId",-1);
            json.put("msg","");
            JSONObject jsonProperty = new JSONObject();
            // The value stored under sampleRate is whatever getRate returns, which is the track's
            // KEY_BIT_RATE, or 0 on failure.
            jsonProperty.put("sampleRate",getRate(url));
            // A throwaway MediaPlayer is prepared only to read the duration in milliseconds,
            // scaled to seconds: 83500 becomes 83.5. If the source throws IOException the total
            // stays 0, and the player is released either way.
            MediaPlayer m = new MediaPlayer();
            float totalTime = 0;
            try {
                m.setDataSource(url);
                m.prepare();
                totalTime = m.getDuration()*0.001f;
            } catch (IOException e) {

            }
            m.release();


            jsonProperty.put("totalTime",totalTime);
            json.put("property",jsonProperty);
            json.put("totalTime",totalTime);
            // The top-level sampleRate calls getRate only for URLs without "http" and is 0
            // otherwise, while property.sampleRate always calls getRate.
            json.put("sampleRate",!url.contains("http")?getRate(url):0);

            // Only this wav branch reports a start result through onCallBack; the MediaPlayer
            // branch reports only progress and completion.
            if (cb != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onCallBack(json);
                    }
                });
            }
        }
    }

    /**
     * Set by stopPlayer; cleared by play, or by the completion handler after it suppresses one
     * report.
     */
    private boolean isUserStop = false;

    /**
    * 停止播放器
    * */
    public void stopPlayer(int playerid) {
        // playerid is not read: each call stops the track manager, the progress poller, the
        // MediaPlayer, the timer and the stopwatch.
        isUserStop = true;


        // Called whichever branch was playing, including the MediaPlayer branch.
        trackManager.stopPlay(false,true);
        if (playHandler != null && playRunnable != null) {
            playHandler.removeCallbacks(playRunnable);
        }
        playRunnable = null;
        playHandler = null;
        // Nulling after release means a repeated stopPlayer skips the player, and the next play
        // releases the player captured in mp3Play once more, which does nothing.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (!trackManager.isStart()) {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
            }

        }

        if(timer!=null){
            // 取消Timer
            timer.cancel();

            // （可选）置空引用以帮助垃圾回收
            timer = null;
        }
                // Reset and release match onFinish, so the stopwatch ends the same way on a user
                // stop as on a natural finish.
                playMillimeter.reset();
                playMillimeter.release();
    }


    public void stopPlayerAll() {
        // stopPlayer ignores its argument, so -1 carries no meaning here.
        stopPlayer(-1);
    }

    /**
     * 获取音频文件的码率比特率（单位：bps）
     * @param filePath 音频文件路径
     * @return 比特率 或 0（如果提取失败）
     */

    public  int getRate(String filePath) {
        // Opens filePath, a local path or URL, with MediaExtractor, takes the first audio track
        // from selectTrack and reads KEY_BIT_RATE in bits per second. No audio track leaves 0. A
        // format without that key makes getInteger throw, and the catch turns that, like any open
        // failure, into 0.
        try {
            MediaExtractor extractor = new MediaExtractor();
            extractor.setDataSource(filePath);
            int bitrate = 0;

            // 查找音频轨道
            int trackIndex = selectTrack(extractor);
            if (trackIndex >=0) {
                extractor.selectTrack(trackIndex);
                MediaFormat format = extractor.getTrackFormat(trackIndex);
                // 获取码率
                bitrate = format.getInteger(MediaFormat.KEY_BIT_RATE);
                System.out.println("音频文件的码率：" + bitrate + " bps");
            }

            extractor.release();
            return bitrate;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 选择音频轨道
     */
    private int selectTrack(MediaExtractor extractor) {
        // Returns the index of the first track whose MIME type starts with "audio/", so 1 when
        // track 0 is video and track 1 is AAC, or -1 when no track is audio.
        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio/")) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Main-looper handler and runnable for the MediaPlayer progress poller; they are set and
     * cleared together, and a null pair means no poller is scheduled.
     */
    private Handler playHandler;

    private Runnable playRunnable;

    /**
     * Holds the stop action for the MediaPlayer from the previous play, which the next play calls
     * first.
     */
    private Mp3Play mp3Play;

    private MediaPlayer mediaPlayer;

    private Timer timer;

    private Timer httpTimer;
    //开始录音
    private void startMP3Record(){
        // If RECORD_AUDIO is missing and cxt is an Activity, a permission request goes out with
        // PERMISSION_REQUEST_CODE and nothing is recorded yet; recording starts only if
        // startRealRecord is called after the grant. With any other context the method only logs,
        // and recording does not start.
        if (ContextCompat.checkSelfPermission(cxt, Manifest.permission.RECORD_AUDIO)!= PackageManager.PERMISSION_GRANTED) {


                if (cxt instanceof Activity) {
                    Log.e("开始请求权限", "startMP3Record: ");
                    ActivityCompat.requestPermissions((Activity) cxt, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_CODE);

                } else {
                    Log.e("开始请求权限", "12startMP3Record: ");
                }

        } else {
            // 权限已经被授予，可以开始录音
            startRealRecord();
        }

    }

        void startRealRecord(){
            // Settings travel to the service as intent extras. From Android 8.0 on, the service is
            // started with startForegroundService, and the service must then call startForeground
            // promptly. Binding with BIND_AUTO_CREATE leads to onServiceConnected, which starts
            // recording. The application context keeps the binding independent of any Activity.
            Log.e("传入的ctx","startRealRecord: "+cxt);



            Intent serviceIntent = new Intent(cxt, AudioRecordForegroundService.class);
            serviceIntent.putExtra("voiceSampleRate", voiceSampleRate);
            serviceIntent.putExtra("recPath", recPath);
            serviceIntent.putExtra("mp3Path", mp3Path);
            serviceIntent.putExtra("wavPath", wavPath);
            serviceIntent.putExtra("voiceMinValue", voiceMinValue);
            serviceIntent.putExtra("personCheckTime", personCheckTime);
            serviceIntent.putExtra("tileCallBackTime", tileCallBackTime);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                cxt.getApplicationContext().startForegroundService(serviceIntent);
            } else {
                cxt.getApplicationContext().startService(serviceIntent);
            }
            cxt.getApplicationContext().bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
        }

    /**
     * Request code attached to the RECORD_AUDIO request; the host's permission result arrives with
     * this value.
     */
    private static final int PERMISSION_REQUEST_CODE = 1; // 选择任意值


    private double getDB(short[] buffer,int bufferSize){
        // Returns the power in decibels of the mean square of the first bufferSize samples.
        // Samples all at 1000 give a mean square of 1,000,000 and so 60 dB; full-scale 32767 gives
        // about 90.3 dB. Empty input or all-zero samples return 0 rather than negative infinity.
        if (bufferSize == 0 || buffer == null || buffer.length == 0) {
            return 0;
        }
        double db = 0;
        long sum = 0;
        for (int i = 0; i < bufferSize&&i<buffer.length; i++) {
            // Each square is computed as an int; the largest, (-32768)² = 2^30, still fits, and
            // the running sum is a long.
            sum += buffer[i] * buffer[i];
        }
        double amplitude = (double) sum / bufferSize;
        if (amplitude <= 0) {
            return 0;
        }
        db = 10 * Math.log10(amplitude);
        Log.e("Rain","分贝: "+db);
        return db;
    }

    // 将字节数组转换为短整型数组（需要正确处理字节序）
    private short[] bytesToShort(byte[] bytes) {
        // Null input returns null. Pairs are read low byte first, so 0x34, 0x12 becomes 0x1234,
        // and an odd trailing byte is dropped, so 5 bytes give 2 samples.
        if (bytes == null) {
            return null;
        }

        short[] shorts = new short[bytes.length / 2];
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        ShortBuffer shortBuffer = buffer.asShortBuffer();
        shortBuffer.get(shorts);

        return shorts;
    }


    public void startTeleprompter(Context context,float fontSzie,boolean bind,TeleprompterCallBackInterface cb) {
        // Shows the overlay through FloatingWindow with an empty string as its text; fillText,
        // changedTeleprompter and stopTeleprompter go through the same static FloatingWindow
        // calls.
        FloatingWindow.show(context,"",fontSzie,bind,cb);
    }

    public void stopTeleprompter(){
        FloatingWindow.dismiss();
    }

    public void changedTeleprompter(float fontSzie){
        FloatingWindow.changedFontSize(fontSzie);
    }

    public void fillText(String val){
        FloatingWindow.updateText(val);
    }

    public void setSharedFileCallBack(FileOpenListener cb, Context ctx){
        FileShareManager.setSharedFileCallBack(cb,ctx);
    }

    public String getlocall(){
        // Reads the device's first preferred locale from the system resources, not any app-level
        // override; a locale without a country gives a trailing dash, as in "en-".
        Configuration config = Resources.getSystem().getConfiguration();
        Locale locale = config.getLocales().get(0);
        return locale.getLanguage() + "-" + locale.getCountry(); // 输出如 "zh-CN"
    }

    public void chineseConverter(String txt,Context ctx,ConverListener cb){
        // Conversion runs on a new thread, simplified to traditional per ConversionType.S2T. The
        // callback is always posted to the main thread with a text key, which holds the original
        // input when conversion throws.
        new Thread(()->{
            try {
                String convertedText = ChineseConverter.convert(txt, ConversionType.S2T, ctx);
                new Handler(Looper.getMainLooper()).post(()->{
                    JSONObject json = new JSONObject();
                    json.put("text",convertedText);
                    cb.onconverCallBack(json);
                });
            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(()->{
                    JSONObject json = new JSONObject();
                    json.put("text",txt);
                    cb.onconverCallBack(json);
                });
            }

        }).start();

    }

    public void preinit(Context context, String appKey, String channel){
        // Hands the app key and channel to UMConfigure; setUpYM below does the same with the
        // device type fixed to phone and an empty string as the last argument.
        UMConfigure.preInit(context, appKey, channel);
    }

    public void setUpYM(Context context, String appKey,String channel){
        UMConfigure.init(context, appKey, channel, UMConfigure.DEVICE_TYPE_PHONE, "");
    }

    public void startSSERequst(String url,String param,String header, SSEListener tcb){
        // param and header must both parse as JSON objects, and header's entries become the
        // request headers. Each call builds a new client with a 10 s connect timeout and 50 s read
        // and write timeouts, so a stream silent for more than 50 s fails and reports state 2.
        JSONObject jsonObject = JSON.parseObject(param);
        JSONObject headerJsonObject = JSON.parseObject(header);
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(50, TimeUnit.SECONDS)
                .readTimeout(50, TimeUnit.SECONDS)
                .build(); //创建OkHttpClient对象

        // The body is param serialized back to JSON text and sent as raw bytes with POST.
        String paramStr = jsonObject.toJSONString();
        Map<String, String> headers = headerJsonObject.toJavaObject(Map.class);


        Request request = new Request.Builder()
                .url(url)
                .headers(Headers.of(headers))
                .post(RequestBody.create(paramStr.getBytes()))
                .build(); //创建Request 对象
        // Each event's data is wrapped as a JSON object under data and delivered on the main
        // thread. The status callback gets state 1 on open, and state 2 on close or failure.
        EventSourceListener eventSourceListener = new EventSourceListener() {
            @Override
            public void onEvent(EventSource eventSource, String id, String type, String data) {
                JSONObject msgJson = new JSONObject();
                msgJson.put("data",data);
                MainThread.run(() -> {
                    tcb.onmsgCallBack(msgJson);
                });
            }

            @Override
            public void onFailure(EventSource eventSource, Throwable t, Response response) {
                // closeSse cancels the stored source before the failure is reported.
                closeSse();
                JSONObject json = new JSONObject();
                json.put("state",2);
                json.put("msg","关闭");
                MainThread.run(() -> {
                    tcb.onstatuCallBack(json);
                });
            }

            @Override
            public void onClosed(@NonNull EventSource eventSource) {
                super.onClosed(eventSource);
                JSONObject json = new JSONObject();
                json.put("state",2);
                json.put("msg","关闭");
                MainThread.run(() -> {
                    tcb.onstatuCallBack(json);
                });
            }

            @Override
            public void onOpen(@NonNull EventSource eventSource, @NonNull Response response) {
                super.onOpen(eventSource, response);
                JSONObject json = new JSONObject();
                json.put("state",1);
                json.put("msg","打开");
                MainThread.run(() -> {
                    tcb.onstatuCallBack(json);
                });
            }
        };

        EventSource.Factory factory = EventSources.createFactory(okHttpClient);
        // Each call replaces souce, so closeSse cancels only the stream started last.
        souce = factory.newEventSource(request, eventSourceListener);

    }

    EventSource souce ;

    public void closeSse(){
        // Needs a prior startSSERequst; until then souce is null.
        souce.cancel();
    }

/**
     * 异步复制文件（使用1M缓冲区，BufferedInputStream/BufferedOutputStream实现）
     * @param srcFilePath 源文件绝对路径
     * @param destDirPath 目标目录绝对路径
     * @param callback 复制结果回调
     */
    public void copyFileAsync(String srcFilePath, String destDirPath, CopyListener callback) {
        // Runs on a new thread and posts every outcome to the main looper. The copy keeps the
        // source file's name inside destDirPath and overwrites a file of that name. A missing
        // source or a directory that cannot be created goes to onError and ends the copy; any
        // other exception reports its message, which can be null.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                File srcFile = new File(srcFilePath);
                File destDir = new File(destDirPath);

                // 校验源文件
                if (!srcFile.exists() || !srcFile.isFile()) {
                    mainHandler.post(() -> callback.onError("源文件不存在或不是文件:"+""));
                    return;
                }
                // 校验并创建目标目录
                if (!destDir.exists() && !destDir.mkdirs()) {
                    mainHandler.post(() -> callback.onError("目标目录创建失败"));
                    return;
                }

                File destFile = new File(destDir, srcFile.getName());
                // 包装流并设置1M缓冲区
                try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(srcFile), BUFFER_SIZE);
                     BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(destFile), BUFFER_SIZE)) {
                    // Each copy allocates about 3 MiB: two 1 MiB stream buffers plus this array.
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int len;
                    while ((len = bis.read(buffer)) != -1) {
                        bos.write(buffer, 0, len);
                    }
                    bos.flush(); // 确保所有数据写入磁盘
                }
                mainHandler.post(() -> callback.onSuccess(destFile.getAbsolutePath()));
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        }).start();
    }



    /**
     * Splits on dashes or underscores: "en_US" gives language en and country US, and a third part
     * becomes the variant, so "zh-Hant-TW" yields language zh, country Hant, variant TW. Null,
     * empty or four-or-more-part input falls back to the default locale.
     */
    public Locale getLocaleFromString(String localeString) {
        if (localeString == null || localeString.isEmpty()) {
            return Locale.getDefault(); // 返回系统默认locale
        }

        // 分割字符串，格式通常为: language-country-variant 或 language_country_variant
        String[] parts = localeString.split("[-_]");

        if (parts.length == 1) {
            // 只有语言代码
            return new Locale(parts[0]);
        } else if (parts.length == 2) {
            // 语言代码和国家代码
            return new Locale(parts[0], parts[1]);
        } else if (parts.length == 3) {
            // 语言代码、国家代码和变体
            return new Locale(parts[0], parts[1], parts[2]);
        } else {
            // 格式不正确，返回系统默认locale
            return Locale.getDefault();
        }
    }



    public static Context getContext() {
        try {
            // Calls the hidden ActivityThread.currentApplication by reflection to get the
            // application without a caller context; any failure prints the trace and returns null.
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Application app = (Application) activityThread
                    .getDeclaredMethod("currentApplication")
                    .invoke(null);
            return app.getApplicationContext();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }



    /**
     * Engine from the latest speech call; speech shuts down the previous one first, and stopSpeech
     * does the same.
     */
    private TextToSpeech tts = null;
    public void speech(String txt, String lau, Context ctx, SpeechListener listener){
        if(tts!=null){
            tts.stop();
            tts.shutdown();
            tts = null;
        }

        // The engine binds asynchronously, so speaking waits for onInit. A non-empty lau sets the
        // language through getLocaleFromString before speaking, and an empty one keeps the engine
        // default; lau must not be null. QUEUE_FLUSH drops anything queued, and the utterance id
        // is always "tts1". A failed init reports status -1.
        tts = new TextToSpeech(getContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int i) {
                if (i == TextToSpeech.SUCCESS) {
                    Log.e("语音朗读李明1235","onInit: ");
                    if(lau.length()>0){
                        tts.setLanguage(getLocaleFromString(lau));
                        tts.setSpeechRate(1.0f);  //设置语速
                        tts.setPitch(1.0f); //设置音调
                        tts.speak(txt, TextToSpeech.QUEUE_FLUSH, null, "tts1");
                    }else{
                        tts.setSpeechRate(1.0f);  //设置语速
                        tts.setPitch(1.0f); //设置音调
                        tts.speak(txt, TextToSpeech.QUEUE_FLUSH, null, "tts1");
                    }

                } else {
                    if(listener!=null) {
                        JSONObject json = new JSONObject();
                        json.put("status", -1);
                        json.put("msg", "播放失败" + " 不支持当前引擎");
                        MainThread.run(() -> {
                            listener.onSpeechCallBack(json);
                        });
                    }
                    Log.e("语音朗读失败111234","onInit: ");
                }
            }


        });

        // Attached right after construction, before onInit runs, so it is in place for the first
        // utterance. It posts status 0 on start, 1 on done and 2 on stop to the main thread;
        // onError sends nothing.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                if(listener!=null) {
                    JSONObject json = new JSONObject();
                    json.put("status", 0);
                    json.put("msg", "开始播放");
                    MainThread.run(() -> {
                        listener.onSpeechCallBack(json);
                    });
                }
            }

            @Override
            public void onDone(String utteranceId) {
                if(listener!=null) {
                    JSONObject json = new JSONObject();
                    json.put("status", 1);
                    json.put("msg", "播放完成");
                    MainThread.run(() -> {
                        listener.onSpeechCallBack(json);
                    });
                }
            }

            @Override
            public void onError(String utteranceId) {

            }

            @Override
            public void onStop(String utteranceId, boolean interrupted) {
                super.onStop(utteranceId, interrupted);
                if(listener!=null) {
                    JSONObject json = new JSONObject();
                    json.put("status", 2);
                    json.put("msg", "播放取消");
                    MainThread.run(() -> {
                        listener.onSpeechCallBack(json);
                    });
                }
            }
        });
    }

    public void stopSpeech(){
        // stop halts current speech before shutdown releases the engine, and nulling the field
        // lets a later speech call build a fresh one.
        if(tts!=null){
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }


    public void startJianting(){

    }

    public void test(Context cx){

    }


}
