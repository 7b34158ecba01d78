package uts.sdk.modules.DeviceIdToolUniapp;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.provider.Settings;

import com.bun.miitmdid.core.MdidSdkHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        String oaid = UUID.nameUUIDFromBytes("a1b2c3d4".getBytes(StandardCharsets.UTF_8)).toString();
        assertEquals(1, result.get("code"));
        assertEquals("获取成功", result.get("msg"));
        assertEquals(TracingApiServer.identifierOf(oaid, "a1b2c3d4", "com.solratix.file_tool"), result.get("data"));
        assertEquals(1, server.identifierRequests.size());

        IndexKt.initAppTracesByJs("app1", answer);
        assertEquals(result, await(2));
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
}
