/*
 * Loads the plug-ins, calls them as JavaScript would and prints what comes back: FileManagerTool,
 * LANShareTool serving the work folder, Pics2VideoPlugin on an ffmpeg clip, the UTS functions of
 * TeleprompterToolSdk and DeviceIdToolUniapp, and RecorderManager used as a library. Callbacks are
 * Print objects for uni-app and Weex callers, or uts(...) objects for UTS callers, and each of
 * them prints its name and the data it gets. Android's parts are supplied as in the tests: a
 * loopback Wi-Fi address, the started CoreService, a tracing server whose base URL is passed
 * through a system property, and a simulated microphone and AAC encoder. Everything is written
 * under the activity's files directory.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.media.ddpp.Pics2VideoPlugin;
import com.solratix.transcriptsplugin_audiotool.librarie.RecorderManager;
import com.solratix.transcriptsplugin_filemannagertool.FileManagerTool;
import com.solratix.transcriptsplugin_filemannagertool.share.LANShareTool;
import com.solratix.transcriptsplugin_filemannagertool.share.service.CoreService;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.uts.UTSCallback;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.util.Arrays;

import testutil.Js;
import testutil.Media;
import tracing.TracingApiServer;

/**
 * Plays the uni-app runtime's part (and Android's, under Robolectric): loads the plug-ins, calls
 * them as JavaScript would and prints what comes back. It asserts nothing.
 * Run: mvn -B test -Dtest=HostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /** A JavaScript callback of the uni-app runtime, printing what it gets. */
    static class Print implements UniJSCallback, JSCallback {
        /**
         * The name is the prefix printed before each result.
         */
        final String name;

        Print(String name) {
            this.name = name;
        }

        @Override
        public void invoke(Object data) {
            System.out.println(name + " -> " + JSON.toJSONString(data));
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            // Keep-alive calls print the same way as one-shot calls.
            invoke(data);
        }
    }

    /** A JavaScript callback of the UTS runtime, printing what it gets. */
    static UTSCallback uts(String name) {
        // UTS callbacks take varargs, so every argument is printed as an array.
        return new UTSCallback() {
            @Override
            public void invoke(Object... args) {
                System.out.println(name + " -> " + Arrays.toString(args));
            }
        };
    }

    @Test
    public void run() throws Exception {
        Activity page = Robolectric.setupActivity(Activity.class);
        File work = new File(page.getFilesDir(), "example");
        work.mkdirs();

        FileManagerTool files = new FileManagerTool();
        files.mUniSDKInstance = new UniSDKInstance(page);
        System.out.println("FileManagerTool.sayHi -> " + files.sayHi("example", null));
        // The .mp3 name, not its contents, is what lets getFileCount count this text file; the
        // FileManagerTool test likewise counts two audio files next to a .txt file.
        files.createDocumentWithContent("hello", work + "/note.mp3", new Print("FileManagerTool.createDocumentWithContent"));
        files.getFileCount(work.getPath(), new Print("FileManagerTool.getFileCount"));

        // the device's Wi-Fi address is this machine's loopback
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) page.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        LANShareTool share = new LANShareTool();
        share.mUniSDKInstance = new UniSDKInstance(page);
        Print started = new Print("LANShareTool.startNetServiceWithDirectory start");
        // A one-element array lets the anonymous callback store the URL, since a local variable it
        // captures must be effectively final.
        String[] url = new String[1];
        // This callback records the URL first, so the wait below can see it, and then prints it.
        share.startNetServiceWithDirectory(work.getPath(), new Print("start") {
            @Override
            public void invoke(Object data) {
                url[0] = (String) data;
                started.invoke(data);
            }
        }, new Print("LANShareTool files"));
        // The tool only requests CoreService; here it is created and started, as in
        // LANShareToolTest.
        ServiceController<CoreService> service =
                Robolectric.buildService(CoreService.class, shadowOf(page).getNextStartedService()).create().startCommand(0, 1);
        Js.await(() -> url[0] != null, 5000);
        try (Response info = new OkHttpClient().newCall(new Request.Builder().url(url[0] + "/info").build()).execute()) {
            System.out.println("GET /info -> " + info.body().string());
        }
        // Same shutdown order as the tests: stop the server, destroy the service, then destroy the
        // tool.
        share.stopNetService();
        service.destroy();
        share.destroy();

        Pics2VideoPlugin video = new Pics2VideoPlugin();
        video.mUniSDKInstance = new UniSDKInstance(page);
        // A 1 s clip with ffmpeg's test picture and a sine tone; -shortest ends the output at the
        // shorter of the two inputs.
        Media.ffmpeg("-f", "lavfi", "-i", "testsrc=duration=1", "-f", "lavfi", "-i", "sine=duration=1", "-shortest", work + "/clip.mp4");
        // video2Audio takes a JSON object whose videoPath names the clip.
        video.video2Audio(JSON.parseObject("{\"videoPath\":\"" + work + "/clip.mp4\"}"), new Print("Pics2VideoPlugin.video2Audio"));

        uts.sdk.modules.TeleprompterToolSdk.IndexKt.translationByJs("简体中文", uts("translationByJs"));
        System.out.println("getLocalLanguageByJs -> " + uts.sdk.modules.TeleprompterToolSdk.IndexKt.getLocalLanguageByJs());
        // The first UTS callback receives errors and the second receives success.
        uts.sdk.modules.TeleprompterToolSdk.IndexKt.copyFileByJs(work + "/note.mp3", work + "/copies",
                uts("copyFileByJs error"), uts("copyFileByJs ok"));

        TracingApiServer tracing = new TracingApiServer();
        // Registers one app on the local tracing server so that the plug-in's call below has
        // something to find.
        tracing.addApp("example-app", "CERT-example", "julid-example");
        // The value that start() returns becomes the system property tracing.api.base. It is set
        // before initAppTracesByJs runs, and the server stops only after Js.run(1500) returns.
        System.setProperty("tracing.api.base", tracing.start());
        // A fixed ANDROID_ID in Robolectric's settings makes the call see the same device ID on
        // every run.
        Settings.Secure.putString(page.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        uts.sdk.modules.DeviceIdToolUniapp.IndexKt.initAppTracesByJs("example-app", uts("initAppTracesByJs"));
        Js.run(1500);
        tracing.stop();

        // the library in a caller's code; the device gives a microphone and an AAC encoder
        Media.aacEncoder();
        // The supplier always yields 0, so the output is only printed and never checked.
        Media.microphone(() -> 0);
        RecorderManager recorder = new RecorderManager(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        recorder.setIoBufferDuration(200);
        recorder.setVolumeCallback(new RecorderManager.volumeCallback() {
            @Override
            public void callBack(double volume, int time) {
            }

            @Override
            public void dataCallback(String pcm, float allDuration) {
                // This prints the length of the Base64 text, not the number of PCM bytes.
                System.out.println("RecorderManager.dataCallback -> " + pcm.length() + " base64 chars, " + allDuration + " s");
            }
        });
        recorder.starRecord(work + "/rec.aac");
        Js.run(700);
        recorder.stop();
        Js.run(300);
        System.out.println("RecorderManager file -> " + new File(work, "rec.aac").length() + " bytes");
    }
}
