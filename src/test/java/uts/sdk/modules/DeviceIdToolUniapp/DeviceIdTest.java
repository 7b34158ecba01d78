/*
 * Tests the JavaScript entry that fetches a device identifier for an app id, through a local
 * TracingApiServer whose base URL is passed in a system property. Answers arrive at a recording
 * callback as maps with code, msg and data. Setup registers one app with its certificate and
 * attribution id and fixes the Android ID. Teardown stops the server and clears both the property
 * and any forced OAID, so no test leaks into the next. Some tests seed the app's SharedPreferences
 * to show that cached values skip the matching server step.
 */
package uts.sdk.modules.DeviceIdToolUniapp;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import com.bun.miitmdid.core.MdidSdkHelper;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import testutil.Js;
import tracing.TracingApiServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TracingApiServer server = new TracingApiServer();
    private final Js.Utscb answer = new Js.Utscb();

    @Before
    public void startServer() throws Exception {
        server.addApp("app1", "CERT-app1", "julid-1");
        System.setProperty("tracing.api.base", server.start());
        // The expected identifier is derived from this Android ID, so it must be set before any
        // call.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("tracing.api.base");
        MdidSdkHelper.deviceOaid = null;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> await(int count) {
        Js.await(() -> answer.events.size() == count, 10000);
        return (Map<String, Object>) answer.events.get(count - 1);
    }

    @Test
    public void answersTheIdentifierThenFromTheCache() {
        IndexKt.initAppTracesByJs("app1", answer);
        Map<String, Object> result = await(1);
        // The test expects the OAID to be the name-based UUID of the Android ID's UTF-8 bytes.
        String oaid = UUID.nameUUIDFromBytes("a1b2c3d4".getBytes(StandardCharsets.UTF_8)).toString();
        assertEquals(1, result.get("code"));
        assertEquals("获取成功", result.get("msg"));
        assertEquals(TracingApiServer.identifierOf(oaid, "a1b2c3d4", "com.solratix.file_tool"), result.get("data"));
        assertEquals(1, server.identifierRequests.size());

        IndexKt.initAppTracesByJs("app1", answer);
        assertEquals(result, await(2));
        // Letting 300 ms pass shows that the cached answer does not trigger a late request to the
        // server.
        Js.run(300);
        assertEquals(1, server.identifierRequests.size());
    }

    @Test
    public void anUnknownAppidGetsTheServersResult() {
        IndexKt.initAppTracesByJs("nobody", answer);
        Map<String, Object> result = await(1);
        assertEquals(2, result.get("code"));
        assertEquals("", result.get("data"));
        assertEquals("获取失败", result.get("msg"));
    }

    @Test
    public void aDeviceWithNoOaidGets10002() {
        MdidSdkHelper.deviceOaid = "";
        IndexKt.initAppTracesByJs("app1", answer);
        Map<String, Object> result = await(1);
        assertEquals(10002, result.get("code"));
        assertEquals("sdk调用失败", result.get("msg"));
        assertEquals(0, server.identifierRequests.size());
    }

    private void cache(String key, String value) {
        // commit writes synchronously, so the cached value is in place before the next call reads
        // it.
        app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    private void assertAnswer(int code, String msg) {
        Map<String, Object> result = await(1);
        assertEquals(code, result.get("code"));
        assertEquals(msg, result.get("msg"));
        // Clearing the list lets the next await(1) wait for a fresh answer instead of returning
        // this one.
        answer.events.clear();
    }

    @Test
    public void aRequestThatFailsAtEachStepReachesTheListener() throws Exception {
        server.stop(); // the tracing API cannot be reached
        IndexKt.initAppTracesByJs("app1", answer); // the attribution id
        assertAnswer(401, "获取OAID证书失败");
        cache("juliangAppId", "julid-1");
        IndexKt.initAppTracesByJs("app1", answer); // the certificate
        assertAnswer(400, "服务端异常，请联系客服");
        cache("zhengshu", "CERT-app1");
        IndexKt.initAppTracesByJs("app1", answer); // the identifier
        assertAnswer(400, "服务端异常，请联系客服");
        server.start(); // for stopServer
    }

    @Test
    public void anAnswerThatIsNotJsonReachesTheListener() throws Exception {
        try (MockWebServer api = new MockWebServer()) {
            api.enqueue(new MockResponse().setBody("<html>busy</html>"));
            api.start(InetAddress.getLoopbackAddress(), 0);
            // The mock server answers its single request with HTML instead of JSON. With the
            // attribution id cached, that request belongs to a later step.
            System.setProperty("tracing.api.base", "http://127.0.0.1:" + api.getPort());
            cache("juliangAppId", "julid-1");
            IndexKt.initAppTracesByJs("app1", answer);
            assertAnswer(400, "服务端异常，请联系客服");
        }
    }
}
