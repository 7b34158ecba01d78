/*
 * Exposes two uni-app JS methods: one builds a video from pictures, an optional audio track and
 * timed subtitles, and the other extracts a video's audio with FFmpegKit. produceVideo wraps each
 * subtitle to a pixel width and writes the subtitles as an SRT file in the app's files directory.
 * It then fills a MediaModel with size, font, picture list and per-picture duration, and hands it
 * to Pic2VideoTool.beginComWith with this object as listener. The listener methods forward
 * progress and the final result to the two JS callbacks that produceVideo stored in fields, so
 * they rely on produceVideo having run first.
 */
package com.media.ddpp;

import android.graphics.Paint;
import android.media.MediaPlayer;
import android.text.Layout;
import android.text.TextPaint;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.taobao.weex.WXEnvironment;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Pics2VideoPlugin extends UniModule implements Pic2VideoTool.OnHandelClickListener {
    String TAG = "Pics2VideoPlugin";
    /**
     * Result callback from produceVideo, invoked once in onCompletHande.
     */
    private UniJSCallback procallBack;
    /**
     * Progress callback from produceVideo, called repeatedly by onProgressChanged and given
     * progress 1 on completion.
     */
    private UniJSCallback proGresscallBack;
    public static  int REQUEST_CODE = 10002;

    /**
     * Formats seconds as an SRT timestamp HH:MM:SS,mmm by truncating to whole milliseconds and
     * splitting by division and modulo; for example 3725.5 gives 3725500 ms, which becomes
     * 01:02:05,500.
     */
    public String formateTimeStr(float time) {
        int mi = ((int)(time*1000))%1000;
        int se = ((int)(time*1000))%60000/1000;
        int mit = ((int)(time*1000))%3600000/60000;
        int hou = ((int)(time*1000))/3600000;
        return String.format("%02d",hou) + ":" + String.format("%02d",mit) + ":"+String.format("%02d",se) + "," + String.format("%03d",mi);
    }
    /**
     * Runs off the UI thread and does nothing unless the result callback is given. It expects a
     * property object, a subtitles list of objects with subtitle, beginTime and endTime, a pics
     * list and an optional audio path; an IOException from preparing the audio reaches the caller.
     */
    @UniJSMethod(uiThread = false)
    public void produceVideo(JSONObject options, UniJSCallback proGresscallBack,UniJSCallback procallBack) throws IOException {
        Log.e(TAG, "testAsyncFunc--" + options);
        if (null != procallBack) {

            // The subtitle file has a fixed name in internal storage and is removed first, so each
            // call starts from an empty file and replaces the previous run's subtitles.
            File file = new File(WXEnvironment.getApplication().getFilesDir(),"sss.srt");
            if(file.exists())
                file.delete();

            JSONObject property = options.getJSONObject("property");

            // Width and height default to 1080x1920 unless the property gives a positive value;
            // zero or negative values are ignored.
            float videoWidth = 1080f;
            if (property.containsKey("width") && property.getFloat("width") > 0) {
                videoWidth = property.getFloat("width");
            }
            float videoHeight = 1920;
            if (property.containsKey("height") && property.getFloat("height") > 0) {
                videoHeight = property.getFloat("height");
            }
            {//生成字幕文件
               try (BufferedWriter output = new BufferedWriter(new FileWriter(file.getPath()))) {
                   // Each element is used as a JSONObject and is changed in place below, so the
                   // caller's options object ends up holding the wrapped text.
                   List<JSONObject> subtitles =   options.getObject("subtitles",ArrayList.class);
                   List<JSONObject> wrappedSubtitles = new ArrayList<>();
                   for (int i = 0, max = subtitles.size(); i < max; i++) {
                       JSONObject subtitle = subtitles.get(i);
                       String sub = subtitle.getString("subtitle");
                       List<String> strings = new ArrayList<>();
                       int begin = 0;
                       String temTitle = "";
                       // break the subtitle into lines no wider than 370 px at text size 20
                       while(begin < sub.length()){
                           // The line grows one char at a time; when adding the next char reaches
                           // 370 px, the current line is closed and that char starts the next
                           // line.
                           String t = sub.substring(begin,begin + 1);
                           TextPaint textPaint = new TextPaint();
                           textPaint.setTextSize(20);
                           textPaint.setAntiAlias(true);
                           textPaint.setStyle(Paint.Style.FILL);


                           float lineWidth= Layout.getDesiredWidth(temTitle + t,textPaint);
                           if (lineWidth>=370){
                               strings.add(temTitle);
                               temTitle = t;
                           }else {
                               temTitle += t;
                           }

                           begin++;

                       }
                       // Keeps the last partial line; an empty subtitle yields no lines and so an
                       // empty string.
                       if (temTitle.length()>0){
                           strings.add(temTitle);
                       }
                       // Joins the lines with a newline between each pair and none after the last,
                       // so lines ab and cd become ab, newline, cd.
                       String str = "";
                       for (int j = 0,count = strings.size(); j < count; j++) {
                           str += strings.get(j);
                           if (j < count - 1){
                               str +="\n";
                           }

                       }
                       subtitle.put("subtitle",str);
                       wrappedSubtitles.add(subtitle);

                   }
                   // Writes one SRT block per subtitle: an index counting from 0, the begin -->
                   // end timestamps, the wrapped text, then blank lines separating the blocks.
                   for (int i = 0, max = wrappedSubtitles.size(); i < max; i++) {
                       JSONObject subtitle = wrappedSubtitles.get(i);
                       output.append(""+i);//序号
                       output.newLine();
                       float beginTime = subtitle.getFloat("beginTime");
                       float endTime = subtitle.getFloat("endTime");
                       output.append(formateTimeStr(beginTime));
                       output.append(" --> ");
                       output.append(formateTimeStr(endTime));
                       output.newLine();
                       output.append(subtitle.getString("subtitle"));
                       output.newLine();
                       output.newLine();
                       output.newLine();
                   }

                   output.flush();
               }catch (IOException e){
                   // Write errors become unchecked and end produceVideo before the tool is
                   // started.
                   throw new RuntimeException(e);
               }

            }
            // Stored only after the subtitle file is written, for the listener methods to use.
            this.procallBack = procallBack;
            this.proGresscallBack = proGresscallBack;
            MediaModel media = new MediaModel();
            media.videoWidth = videoWidth;
            media.videoHeight = videoHeight;
            if(property.containsKey("subTitleFontSize") && property.getFloat("subTitleFontSize")>0){
                media.subTitleFontSize  = property.getFloat("subTitleFontSize");
            }else {
                // Without a positive font size, narrow videos get 20 and wider ones 12: width 480
                // gives 20 and width 1080 gives 12.
                media.subTitleFontSize = videoWidth<=520f?20f:12f;
            }
            media.subTitlePath = file.getPath();
            media.pics = options.getObject("pics",ArrayList.class);
            media.audioPath = options.getString("audio");
            // With audio, the audio length is shared equally among the pictures, so 30000 ms and
            // 10 pics give 3.0 s each; an empty picture list divides by 1. Without audio each
            // picture gets 3 s.
            if(media.audioPath != null && media.audioPath.length() > 0){
            	MediaPlayer mediaPlayer = new MediaPlayer();
            	mediaPlayer.setDataSource(media.audioPath);
            	// prepare is synchronous, so this blocks until the duration is known.
            	mediaPlayer.prepare();
            	media.imagePerFrame = mediaPlayer.getDuration()*0.001f/(media.pics.size()>0?media.pics.size():1);
            	mediaPlayer.release();
            }else{
                 media.imagePerFrame = 3f;
            }
            media.step = media.pics.size()+3;

            // Passes this object as the listener, so progress and completion come back through
            // onProgressChanged and onCompletHande.
            Pic2VideoTool.beginComWith(media,this);
      
        }
    }

    /**
     * Copies the finished video to a timestamped mp4 in the external cache and reports the copy's
     * path, its byte size and its duration in seconds. It then sends a final progress of 1,
     * followed by the result with the given code and msg.
     */
    @Override
    public void onCompletHande(String path,int code, String msg) {
        JSONObject temResult = new JSONObject();
        JSONObject videoInfo = new JSONObject();
        videoInfo.put("path", path);
        File videoFile = new File(path);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        File fileDir = WXEnvironment.getApplication().getExternalCacheDir();
        // The name has second resolution, so a file written in the same second is replaced.
        File oldVideoFile = new File(fileDir,sdf.format(new Date())+".mp4");
            Log.d(TAG, "[fileDir]"+fileDir);
        if(oldVideoFile.exists()){
            oldVideoFile.delete();
        }
        try {
            InputStream oldVideoFis = new FileInputStream(videoFile);
            OutputStream oldVideoFos = new FileOutputStream(oldVideoFile);
            byte[] buffer = new byte[1024]; 
            int length=0; 
            // read returns -1 at end of stream; each pass copies up to 1024 bytes.
            while((length=oldVideoFis.read(buffer))>0){  
                oldVideoFos.write(buffer, 0, length); 
            }  
            oldVideoFis.close();
            oldVideoFos.close();
        } catch (Exception e) {
        }
        // If the copy fails, the error is dropped and reporting goes on; length returns 0 for a
        // missing file.
        videoInfo.put("size", oldVideoFile.length());
        // Replaces the original path put above with the copy's path.
        videoInfo.put("path", oldVideoFile.getPath());
        float time  = 0;
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(oldVideoFile.getPath());
            mediaPlayer.prepare();
            // getDuration is in milliseconds; time stays 0 if the file cannot be prepared.
            time = mediaPlayer.getDuration()*0.001f;
        } catch (IOException e) {
        }
        mediaPlayer.release();
        // Makes the source video readable and writable by all users, not only its owner.
        videoFile.setReadable(true,false);
        videoFile.setWritable(true,false);
        videoInfo.put("time", time);
        temResult.put("videoInfo", videoInfo);
        temResult.put("code", code);
        temResult.put("msg", msg);
        JSONObject stepProgress = new JSONObject();
        stepProgress.put("progress", 1);
        // Uses invoke instead of invokeAndKeepAlive because no more progress follows this call.
        proGresscallBack.invoke(stepProgress);
        procallBack.invoke(temResult);
    }

    @Override
    public void onProgressChanged(float progress) {
        JSONObject stepProgress = new JSONObject();
            stepProgress.put("progress", progress);
            // invokeAndKeepAlive keeps the JS callback usable for later progress calls.
            proGresscallBack.invokeAndKeepAlive(stepProgress);
    }
    /**
     * Runs off the UI thread and writes the extracted audio as a timestamped mp3 in the external
     * cache, with FFmpeg choosing the format from the extension. It returns code 1 and the path on
     * success; otherwise it returns code 0 with an empty path and a cancel or failure message, and
     * the failure message includes the stack trace. A missing videoPath is passed to FFmpeg as the
     * text null.
     */
    @UniJSMethod(uiThread = false)
    public void video2Audio(JSONObject options, UniJSCallback callBack){
        FFmpegKit.execute("-pix_fmts");
        Log.e(TAG, "testAsyncFunc--" + options);
        if (null != callBack) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
            File fileDir = WXEnvironment.getApplication().getExternalCacheDir();
            File audioFile = new File(fileDir,sdf.format(new Date())+".mp3");
            if(audioFile.exists()){
                audioFile.delete();
            }
            Log.d(TAG, "[fileDir]"+fileDir);
            // pass arguments separately so the path cannot inject extra ffmpeg options
            FFmpegSession session= FFmpegKit.executeWithArguments(new String[]{"-i", String.valueOf(options.getString("videoPath")), audioFile.getPath()});
            if (ReturnCode.isSuccess(session.getReturnCode())) {
                JSONObject result = new JSONObject();
                result.put("code","1");
                result.put("path",audioFile.getPath());
                result.put("msg","");
                callBack.invoke(result);

            } else if (ReturnCode.isCancel(session.getReturnCode())) {
                JSONObject result = new JSONObject();
                result.put("code","0");
                result.put("path","");
                result.put("msg","操作取消");
                callBack.invoke(result);
            } else {
                JSONObject result = new JSONObject();
                result.put("code","0");
                result.put("path","");
                result.put("msg","操作失败"+"\n"+session.getFailStackTrace());
                callBack.invoke(result);
                Log.d(TAG, String.format("Command failed with state %s and rc %s.%s", session.getState(), session.getReturnCode(), session.getFailStackTrace()));
            }
        }
    }

}
