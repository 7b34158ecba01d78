/*
 * Starts LANShareTool's HTTP file server over a share folder and talks to it with OkHttp, the way
 * a browser on the same network would. Setup gives the simulated Wi-Fi the loopback address,
 * starts the tool with two callbacks, plays Android's part by creating and starting the
 * CoreService the tool requested, and waits until started delivers the server URL. files gets an
 * event after uploads and deletions. The tests cover the routes, refusal of paths outside the
 * folder, and the stop order: stopNetService, then destroying the service, then tool.destroy,
 * which unregisters the receiver.
 */
package com.solratix.transcriptsplugin_filemannagertool.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solratix.transcriptsplugin_filemannagertool.share.service.CoreService;

import io.dcloud.feature.uniapp.UniSDKInstance;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Collections;

import testutil.Js;

@RunWith(RobolectricTestRunner.class)
public class LANShareToolTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final LANShareTool tool = new LANShareTool();
    private final Js.Unicb started = new Js.Unicb();
    private final Js.Unicb files = new Js.Unicb();
    private final OkHttpClient http = new OkHttpClient();
    private Activity activity;
    private ServiceController<CoreService> service;
    private String dir;
    private String url;

    @Before
    public void start() {
        activity = Robolectric.setupActivity(Activity.class);
        tool.mUniSDKInstance = new UniSDKInstance(activity);
        // the stand-in device's Wi-Fi: this machine's loopback, where test traffic goes
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // With a loopback address, the URL the tool reports is reachable from this test process.
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        dir = tmp.getRoot() + "/share";
        // Android 14's check for receivers registered without an export flag, which applies from targetSdk 34
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        try {
            tool.startNetServiceWithDirectory(dir, started, files);
        } finally {
            // Cleared in finally so the stricter receiver check never carries over to other tests,
            // even when starting throws.
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
        // Android's part: creating and starting the service the tool asked for
        service = Robolectric.buildService(CoreService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        Js.await(() -> !started.events.isEmpty(), 5000);
        // The first started event carries the server's base URL.
        url = (String) started.last();
    }

    private String body(Request.Builder request) throws IOException {
        try (Response response = http.newCall(request.build()).execute()) {
            // The status and body are joined with a space, so a refusal with an empty body reads
            // "403 ".
            return response.code() + " " + response.body().string();
        }
    }

    private String get(String path) throws IOException {
        return body(new Request.Builder().url(url + path));
    }

    private String post(String path, String text) throws IOException {
        return body(new Request.Builder().url(url + path).post(RequestBody.create(text, MediaType.get("text/plain"))));
    }

    private String upload(String name, String content) throws IOException {
        return body(new Request.Builder().url(url + "/upload").post(new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("path", "")
                .addFormDataPart("file", name, RequestBody.create(content, MediaType.get("text/plain"))).build()));
    }

    private static String encode(String path) throws IOException {
        return URLEncoder.encode(path, "utf-8");
    }

    @Test
    public void servesTheFolderWithItsPageAndRoutes() throws Exception {
        // The host is the loopback address set up above, and the port is whatever the server
        // chose.
        assertTrue(url.matches("http://127\\.0\\.0\\.1:\\d+"));
        assertTrue(get("/").startsWith("200 <!DOCTYPE html>"));
        assertEquals("200 let appinfo={\"appName\":\"File Tool\",\"locale\":\"zh-Hans\",\"version\":\"1.0\"}", get("/info"));

        assertEquals("200 {}", upload("a.txt", "alpha"));
        assertEquals("200 {}", upload("b.txt", "beta"));
        Js.await(() -> files.events.size() == 2, 5000);
        String a = dir + "/a.txt", b = dir + "/b.txt";
        // After the second upload, the latest files event lists both uploaded paths in order.
        assertEquals(JSONArray.parseArray("[\"" + a + "\",\"" + b + "\"]"), files.last());

        // substring(4) strips the leading "200 " added by body.
        JSONArray list = JSON.parseArray(get("/list").substring(4));
        assertEquals(2, list.size());
        JSONObject entry = list.getJSONObject(0);
        assertEquals(new File(entry.getString("path")).getName(), entry.getString("name"));
        assertEquals(new File(entry.getString("path")).length(), entry.getLongValue("size"));
        assertFalse(entry.getBooleanValue("isDir"));

        assertEquals("200 alpha", get("/download?path=" + encode(a)));
        // newPath "/c.txt" is taken relative to the share folder, so the file ends up at
        // dir/c.txt; this route's body is the text "200".
        assertEquals("200 200", post("/move", "oldPath=" + encode(b) + "&newPath=" + encode("/c.txt")));
        assertEquals("beta", new String(Files.readAllBytes(new File(dir, "c.txt").toPath())));
        assertEquals("200 {}", post("/delete", "path?" + encode(a)));
        assertFalse(new File(a).exists());
        Js.await(() -> files.events.size() == 3, 5000);
        // The third event holds the single path b.
        assertEquals(Collections.singletonList(b), files.last());

        tool.sayHi("js", started);
        assertEquals("hi js", ((JSONObject) started.last()).getString("re"));

        // Afterwards the share folder exists but is empty.
        tool.clearNetFileInfoCache();
        assertEquals(0, new File(dir).list().length);

        tool.startNetServiceWithDirectory(dir, started, files); // started again: still one receiver
        // Starting a second time must not register a second receiver.
        assertEquals(1, shadowOf(activity.getApplication()).getRegisteredReceivers().size());
        tool.stopNetService();
        // Robolectric does not destroy a stopped service on its own, so it is destroyed here
        // before checking that the port is closed.
        service.destroy(); // Android's part: the service the tool stopped is destroyed
        try {
            get("/list");
            fail("the port is still open");
        } catch (IOException expected) {
        }
        tool.destroy();
        // destroy leaves no receiver registered on the application.
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void refusesPathsOutsideTheFolder() throws Exception {
        File outside = tmp.newFile("outside.txt");
        Files.write(outside.toPath(), "secret".getBytes());
        // Both an absolute path outside the folder and one that climbs out with ".." are refused
        // with 403 and an empty body.
        assertEquals("403 ", get("/download?path=" + encode(outside.getPath())));
        assertEquals("403 ", get("/download?path=" + encode(dir + "/../outside.txt")));
        // This answers 200 {}, yet the outside file still exists afterwards, as the check below
        // shows.
        assertEquals("200 {}", post("/delete", "path?" + encode(outside.getPath())));
        assertEquals("403 ", post("/move", "oldPath=" + encode(outside.getPath()) + "&newPath=" + encode("/x.txt")));
        assertTrue(outside.exists());
        // Nothing outside the folder was touched, so no files event fired.
        assertTrue(files.events.isEmpty());
        // An upload whose target folder is ".." is answered with errCode "1", and nothing is
        // written into the TemporaryFolder root.
        assertEquals("200 {\"errCode\":\"1\"}", body(new Request.Builder().url(url + "/upload").post(new MultipartBody.Builder()
                .setType(MultipartBody.FORM).addFormDataPart("path", "..")
                .addFormDataPart("file", "escape.txt", RequestBody.create("x", MediaType.get("text/plain"))).build())));
        assertFalse(new File(tmp.getRoot(), "escape.txt").exists());
        // With no @After in this class, each test shuts down the server, service and receiver
        // itself, in the same order.
        tool.stopNetService();
        service.destroy();
        tool.destroy();
    }
}
