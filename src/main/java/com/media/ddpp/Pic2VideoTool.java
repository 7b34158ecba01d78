/*
 * Turns a list of pictures into one MP4 by chaining asynchronous FFmpegKit jobs that write into
 * the app's files directory. beginComWith puts the model and listener on the shared static
 * instance. beginCom works out scale and pad filter values from the first picture. Then startStep
 * launches the stage chosen by step: per-picture clips, concat merge, audio mux and subtitle
 * burn-in. Every job finishes in apply, which checks the return code, reports progress, and either
 * starts the next clip or moves step on. Stage outputs use fixed file names, and all state lives
 * on the one static instance.
 */
package com.media.ddpp;

import android.content.res.AssetManager;
import android.graphics.BitmapFactory;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.arthenica.ffmpegkit.ReturnCode;
import com.taobao.weex.WXEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Pic2VideoTool implements FFmpegSessionCompleteCallback {
    /**
     * Every caller shares the static tool, so a second call overwrites the model, listener and
     * step of any run still going.
     */
    public static void beginComWith(MediaModel model, OnHandelClickListener listener) {
        tool.setListerCallBack(listener);
        tool.handelModel = model;
        tool.beginCom();
    }

    /**
     * checkSession reaches the listener through this instance rather than through this.
     */
    public static Pic2VideoTool tool = new Pic2VideoTool();
    OnHandelClickListener lister;
    private void setListerCallBack(OnHandelClickListener lis) {
        lister = lis;
    }


    // 变量定义============================================================================================================
    MediaModel handelModel;//视频源文件
    /**
     * Sessions started for clips at step 0; apply uses membership here to tell a finished clip
     * apart.
     */
    List<FFmpegSession> sessions;
    /**
     * tileList holds command strings and tileArgs holds argument arrays, one per pending clip;
     * index 0 is the clip now encoding and is removed when it completes.
     */
    List<String> tileList = new ArrayList<>();
    private List<String[]> tileArgs = new ArrayList<>();

    /**
     * Path of the concat list file written at step 0, not a video.
     */
    String videosFilePath;

    /**
     * Filter values from beginCom, applied to every clip alike.
     */
    String scal;
    String pad;

    String videMixPath;
    String videWithAudioPath;
    String finalPath;

    /**
     * Stage index 0 to 3, separate from the model's step, which is the total used for progress.
     */
    int step;

    /**
     * Only the first picture's bounds are read, and inJustDecodeBounds skips decoding pixels; an
     * empty pics list throws at get(0). Quartering the size cancels in every ratio below but does
     * change the imgWidth < videoHeight test.
     */
    private void beginCom() {
        tileList = new ArrayList<>();
        tileArgs = new ArrayList<>();
        sessions = new ArrayList<>();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(handelModel.pics.get(0), options);
        float imgWidth = options.outWidth / 4.0f;
        float imgHeight = options.outHeight / 4.0f;

        float videoWidth = handelModel.videoWidth;
        float videoHeight = handelModel.videoHeight;


        String scale = "";
        String pad = "";
        // A picture wider than the frame, in proportion, fits the video width; any other fits
        // the video height. Either way it fits inside the frame, which pad then fills.
        if (videoWidth > videoHeight) {
            if (imgWidth * videoHeight > videoWidth * imgHeight) {
                // Landscape video and a wider picture: fit to the video width, then pad top and
                // bottom. With 1280x720 video, imgWidth 1000 and imgHeight 500, y = 640, scale is
                // "1280.0:640.0", s = 40, and pad is "1280.0:720.0:0:40.0".
                float y = videoWidth / imgWidth * imgHeight;

                scale = videoWidth + ":" + y;

                float s = (videoHeight - y) / 2;
                pad = videoWidth + ":" + videoHeight + ":0:";
                // The offset is clamped to 0.
                pad += s < 0 ? 0 : s;
            } else if (imgWidth < videoHeight) {
                // Landscape video and a picture no wider in proportion: fit the height and pad
                // left and right. With 1280x720 and 400x400, y = 720, scale is "720.0:720.0", s =
                // 280, and pad is "1280.0:720.0:280.0:0".
                float y = videoHeight / imgHeight * imgWidth;

                scale = y + ":" + videoHeight;

                float s = (videoWidth - y) / 2;
                pad = videoWidth + ":" + videoHeight + ":";
                pad += s < 0 ? 0 : s;
                pad += ":0";

            } else {
                // Gives the same scale and pad as the branch above.
                float y = videoHeight / imgHeight * imgWidth;

                scale = y + ":" + videoHeight;


                float s = (videoWidth - y) / 2;
                pad = videoWidth + ":" + videoHeight + ":";
                pad += s < 0 ? 0 : s;
                pad += ":0";
            }
        } else if (videoWidth < videoHeight) {
            // Portrait video and a narrower picture: fit the height and pad the sides. With
            // 720x1280 and 300x800, y = 480, s = 120, and pad is "720.0:1280.0:120.0:0".
            if (imgWidth * videoHeight < videoWidth * imgHeight) {
                float y = videoHeight / imgHeight * imgWidth;

                scale = y + ":" + videoHeight;


                float s = (videoWidth - y) / 2;
                pad = videoWidth + ":" + videoHeight + ":";
                pad += s < 0 ? 0 : s;
                pad += ":0";
            } else if (imgWidth * videoHeight > videoWidth * imgHeight) {
                // A wider picture fits the width and pads top and bottom; equal ratios fall to the
                // last branch, where s is 0.
                float x = videoWidth / imgWidth * imgHeight;

                scale = videoWidth + ":" + x;

                float s = (videoHeight - x) / 2;
                pad = videoWidth + ":" + videoHeight + ":0:";
                pad += s < 0 ? 0 : s;
            } else {
                float y = videoHeight / imgHeight * imgWidth;

                scale = y + ":" + videoHeight;


                float s = (videoWidth - y) / 2;
                pad = videoWidth + ":" + videoHeight + ":";
                pad += s < 0 ? 0 : s;
                pad += ":0";
            }
        } else {
            // Square video uses the same three cases as portrait.
            if (imgWidth * videoHeight < videoWidth * imgHeight) {
                float y = videoHeight / imgHeight * imgWidth;

                scale = y + ":" + videoHeight;


                float s = (videoWidth - y) / 2;
                pad = videoWidth + ":" + videoHeight + ":";
                pad += s < 0 ? 0 : s;
                pad += ":0";


            } else if (imgWidth * videoHeight > videoWidth * imgHeight) {
                float y = videoWidth / imgWidth * imgHeight;

                scale = videoWidth + ":" + y;

                float s = (videoHeight - y) / 2;
                pad = videoWidth + ":" + videoHeight + ":0:";
                pad += s < 0 ? 0 : s;
            } else {
                float y = videoHeight / imgHeight * imgWidth;

                scale = y + ":" + videoHeight;


                float s = (videoWidth - y) / 2;
                pad = videoWidth + ":" + videoHeight + ":";
                pad += s < 0 ? 0 : s;
                pad += ":0";
            }
        }


        // step is reset before dispatch so the run starts from clip creation.
        step = 0;
        scal = scale;
        this.pad = pad;
        startStep();
    }

    /**
     * Each branch starts one async job and stores the output path the next stage reads; step
     * values above 3 do nothing.
     */
    public  void startStep() {
        if (step == 0) {
            // With 1280x720 the size is "1280x720" and the display aspect "1280/720", both rounded
            // by %.0f.
            videosFilePath =  execCreateFragmentVideo(handelModel.pics.size(), handelModel.pics.size() * handelModel.imagePerFrame, scal, pad, String.format("%.0f", handelModel.videoWidth) + "x" + String.format("%.0f", handelModel.videoHeight),
                    String.format("%.0f", handelModel.videoWidth) + "/" + String.format("%.0f", handelModel.videoHeight)
            );
        } else if (step == 1) {
            videMixPath = execMergeVideo(videosFilePath);
        } else if (step == 2) {
            videWithAudioPath = execAddAudio(videMixPath, handelModel.audioPath);
        } else if (step == 3) {
            finalPath = execAddSubtitle(videWithAudioPath);
        }
    }

    /**
     * The output path is returned at once, before the job finishes. Video is re-encoded with
     * libx264 at 30 fps with a keyframe every 30 frames, and audio is copied.
     */
    public String execAddSubtitle(String videoPath) {
        File filesDir = WXEnvironment.getApplication().getFilesDir();

        // An old output is removed first.
        File temPath = new File(filesDir, "temp-finial.mp4");
        if (temPath.exists()) {
            temPath.delete();
        }

        File fontFile = new File(filesDir, "sss.ttf");

        // The font asset is copied only when sss.ttf is not already in the files directory.
        if (!fontFile.exists()) {
            AssetManager assetManager = WXEnvironment.getApplication().getAssets();
            try {
                InputStream inputStream = assetManager.open("Alibaba_PuHuiTi_2.0_75_SemiBold_75_SemiBold.ttf");
                FileOutputStream fileOutputStream = new FileOutputStream(fontFile.getPath());
                byte[] b = new byte[8192];
                int len;
                while ((len = inputStream.read(b)) > 0) {
                    fileOutputStream.write(b, 0, len);
                }
                fileOutputStream.close();
                inputStream.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        // The subtitle path is escaped for the filter graph, and force_style sets the font, the
        // size rounded to a whole number and a bottom margin of 10.
        String filter = "subtitles="
                + escapeFilterValue(handelModel.subTitlePath)
                + ":force_style='FontName=阿里巴巴普惠体 2 75 SemiBold,FontSize=" + String.format("%.0f", handelModel.subTitleFontSize) + ",MarginV=10'";
        String[] cmd = {"-i", videoPath, "-safe", "0", "-c:v", "libx264", "-x264-params", "keyint=30:min-keyint=30", "-r", "30",
                "-vf", filter, "-c:a", "copy", temPath.getPath()};


        Map<String, String> map = new HashMap<>();
        map.put("sss.ttf", "fontName");
        // Registers the files directory, where the font was copied, with FFmpegKit as a font
        // directory.
        FFmpegKitConfig.setFontDirectory(WXEnvironment.getApplication(), filesDir.getPath(), map);


        // Completion is handled in apply.
        FFmpegKit.executeWithArgumentsAsync(cmd, this);

        return temPath.getPath();
    }

    /**
     * Escapes in two rounds, one for the option value and one for the filter graph. "/a/b:c.srt"
     * becomes "/a/b\:c.srt" and then "/a/b\\:c.srt".
     */
    private static String escapeFilterValue(String value) {
        String option = value.replace("\\", "\\\\").replace("'", "\\'").replace(":", "\\:");
        return option.replace("\\", "\\\\").replace("'", "\\'").replace("[", "\\[").replace("]", "\\]")
                .replace(",", "\\,").replace(";", "\\;");
    }

    /**
     * The video stream is copied; -map takes the first video stream of input 0 and the first audio
     * stream of input 1, and -shortest ends at the shorter one.
     */
    public String execAddAudio(String videoPath, String audioPath) {
        File filesDir = WXEnvironment.getApplication().getFilesDir();

        File temPath = new File(filesDir, "temp-audio.mp4");
        if (temPath.exists()) {
            temPath.delete();
        }

        String[] cmd = {"-i", videoPath, "-i", audioPath, "-c:v", "copy", "-map", "0:v:0", "-map", "1:a:0", "-shortest", "-y", temPath.getPath()};
        if (audioPath == null || audioPath.length() == 0) {
            // With no audio the video is copied as it is.
            cmd = new String[]{"-i", videoPath, "-c:v", "copy", "-y", temPath.getPath()};
        }

        FFmpegKit.executeWithArgumentsAsync(cmd, this);

        return temPath.getPath();
    }

    /**
     * Builds one encode per picture and a concat list naming the clips in order, then starts only
     * the first clip; apply chains the rest. It returns the list path while that clip is still
     * encoding.
     */
    public String execCreateFragmentVideo(int count, float time, String scal, String pad, String videoSize, String display) {
        float imageShowTime = handelModel.imagePerFrame;

        List<String> cmds = new ArrayList<>();
        List<String[]> cmdArgs = new ArrayList<>();

        List<String> videos = new ArrayList<>();


        File filesDir = WXEnvironment.getApplication().getFilesDir();
        StringBuilder strContent = new StringBuilder();


        for (int i = 0; i < count; i++) {

            String path = handelModel.pics.get(i);

            // Clips are named by index, so list order matches pics order.
            File tempPath = new File(filesDir, i + ".mp4");
            if (tempPath.exists()) {
                tempPath.delete();
            }

            String command = "-v verbose " +
                    "-hwaccel none " +
                    "-loop 1 " +
                    "-i " + path + " " +
                    "-c:v libx264 -x264-params keyint=30:min-keyint=30 -r 30 " +
                    "-filter_complex \"[0:v]zoompan=z='if(gte(zoom,2.0),1.0,max(1.000,zoom+0.0010))':x='iw/2-(iw/zoom/2)':fps=30:d=12500,fade=t=in:st=0,fade=t=out:st="+(imageShowTime-1)+":d=1[v0];[v0]concat=n=1:v=1:a=0," +
                    "scale=" + scal + ",pad=" + pad + ",setsar=1,setdar=" + display + "[v]\" " +
                    "-map \"[v]\" " +
                    "-s " + videoSize + " " +
                    "-t " + String.valueOf(imageShowTime) + " -y " + tempPath.getPath();
            // zoompan grows the zoom by 0.001 per frame, resets it to 1.0 at 2.0 and keeps x
            // centred; fade-out starts one second before the end. With imagePerFrame 3, fade-out
            // starts at 2.0 and -t cuts the clip to 3 s, or 90 frames at 30 fps.
            String filterComplex = "[0:v]zoompan=z='if(gte(zoom,2.0),1.0,max(1.000,zoom+0.0010))':x='iw/2-(iw/zoom/2)':fps=30:d=12500,fade=t=in:st=0,fade=t=out:st="+(imageShowTime-1)+":d=1[v0];[v0]concat=n=1:v=1:a=0," +
                    "scale=" + scal + ",pad=" + pad + ",setsar=1,setdar=" + display + "[v]";
            String[] args = {"-v", "verbose",
                    "-hwaccel", "none",
                    "-loop", "1",
                    "-i", path,
                    "-c:v", "libx264", "-x264-params", "keyint=30:min-keyint=30", "-r", "30",
                    "-filter_complex", filterComplex,
                    "-map", "[v]",
                    "-s", videoSize,
                    "-t", String.valueOf(imageShowTime), "-y", tempPath.getPath()};
            cmds.add(command);
            cmdArgs.add(args);
            videos.add(tempPath.getPath());

            // The line format is what the concat demuxer in execMergeVideo reads.
            strContent.append("file " + tempPath.getPath() + "\n");
        }

        tileList = cmds;
        tileArgs = cmdArgs;

        // Only the head is started here; the rest wait in tileArgs.
        if (tileArgs.size() > 0) {
            String[] cmd = tileArgs.get(0);
            FFmpegSession session = FFmpegKit.executeWithArgumentsAsync(cmd, this);
            sessions.add(session);
        }


        // The old list is deleted, so append mode writes only this run's lines.
        File dest = new File(filesDir, "temp.txt");
        if (dest.exists()) {
            dest.delete();
        }

        dest.setWritable(true);
        try (FileWriter fw = new FileWriter(dest, true)) {
            fw.write(strContent.toString());
            dest.setReadable(true);
            dest.setWritable(true);
        } catch (IOException e) {

        }

        return dest.getPath();
    }

    /**
     * The concat demuxer joins the clips without re-encoding, and -safe 0 lets it accept absolute
     * paths.
     */
    public String execMergeVideo(String pathFiles) {
        File filesDir = WXEnvironment.getApplication().getFilesDir();

        File temPath = new File(filesDir, "temp.mp4");
        if (temPath.exists()) {
            temPath.delete();
        }
        String[] command = {"-f", "concat", "-safe", "0", "-i", pathFiles, "-c", "copy", temPath.getPath()};

        FFmpegKit.executeWithArgumentsAsync(command, this);

        return temPath.getPath();
    }

    /**
     * Runs for every finished job. On failure or cancel it returns with step unchanged, so the
     * chain stops. After the subtitle job, step becomes 4 and startStep does nothing.
     */
    @Override
    public void apply(FFmpegSession session) {
        boolean isSuccess = checkSession(session);
        if (!isSuccess) {
            return;
        }
        if (step == 0) {
            // A finished clip drops its head entry, then the next clip starts or, once none are
            // left, the merge stage begins.
            if (sessions.contains(session)) {
                sessions.remove(session);
                if (tileList.size() > 0) {
                    tileList.remove(0);
                }
                if (tileArgs.size() > 0) {
                    tileArgs.remove(0);
                }
            }
            if (tileArgs.size() == 0) {
                step++;
                startStep();
            } else {
                FFmpegSession nextSession = FFmpegKit.executeWithArgumentsAsync(tileArgs.get(0), this);
                sessions.add(nextSession);
            }

        } else {
            step++;
            startStep();
        }
    }


    /**
     * Each success raises the model's currentStep and reports currentStep divided by the model's
     * step. Progress reaches 1.0 only when that total equals the picture count plus 3; with 5
     * pictures that is 8. At step 3, success reports finalPath with code 1. Cancel or failure
     * reports an empty path, code 0 and a message naming the stage, and failure messages also
     * carry the fail stack trace.
     */
    public boolean checkSession(FFmpegSession session) {
        // CHECK THE SESSION RETURN CODE TO LEARN EXECUTION RESULT
        if (ReturnCode.isSuccess(session.getReturnCode())) {
            handelModel.currentStep++;
            tool.lister.onProgressChanged(handelModel.currentStep / (float) handelModel.step);
            if (step == 3 && finalPath.length() > 0) {
                tool.lister.onCompletHande(finalPath, 1, "成功");
            }
            return true;
        } else if (ReturnCode.isCancel(session.getReturnCode())) {
            if (step == 0) {
                tool.lister.onCompletHande("", 0, "合并视频片段取消");
            } else if (step == 1) {
                tool.lister.onCompletHande("", 0, "合并视频取消");
            } else if (step == 2) {
                tool.lister.onCompletHande("", 0, "插入音频取消");
            } else if (step == 3) {
                tool.lister.onCompletHande("", 0, "合成字幕取消");
            }
            return false;
        } else {
            if (step == 0) {
                tool.lister.onCompletHande("", 0, "合并视频片段失败：" + session.getFailStackTrace());
            } else if (step == 1) {
                tool.lister.onCompletHande("", 0, "合并视频失败：" + session.getFailStackTrace());
            } else if (step == 2) {
                tool.lister.onCompletHande("", 0, "插入音频失败：" + session.getFailStackTrace());
            } else if (step == 3) {
                tool.lister.onCompletHande("", 0, "合成字幕失败：" + session.getFailStackTrace());
            }
        }


        return false;

    }

    /**
     * isSuccess is 1 with the final path and 0 with an empty path.
     */
    public interface OnHandelClickListener {
        void onProgressChanged(float progress);

        void onCompletHande(String path, int isSuccess, String msg);
    }
}
