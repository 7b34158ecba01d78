/*
 * Tests the smaller system-facing entries: traditional-Chinese translation, the locale string, YM
 * setup, server-sent events over HTTP, file copying and text to speech. Each test hands recording
 * callbacks to an IndexKt entry and waits on their events, then parses the JSON answers with
 * fastjson. The SSE and speech tests check the sequence of numbered states reported through a
 * status callback.
 */
package uts.sdk.modules.TeleprompterToolSdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.alibaba.fastjson.JSON;
import com.umeng.commonsdk.UMConfigure;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import testutil.Js;

@RunWith(RobolectricTestRunner.class)
public class SystemApiTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Js.Utscb status = new Js.Utscb();
    private final Js.Utscb messages = new Js.Utscb();

    private static int state(Object event) {
        // Reads the numeric state field of a JSON status event; getIntValue gives 0 when the field
        // is missing.
        return JSON.parseObject((String) event).getIntValue("state");
    }

    @Test
    public void translationAnswersTraditionalChineseOnTheMainThread() {
        // A one-element array lets the anonymous callback record the thread it ran on, which is
        // then compared with the main looper's thread.
        Thread[] thread = new Thread[1];
        Js.Utscb text = new Js.Utscb() {
            @Override
            public void invoke(Object... args) {
                thread[0] = Thread.currentThread();
                super.invoke(args);
            }
        };
        IndexKt.translationByJs("简体中文", text);
        Js.await(() -> !text.events.isEmpty(), 10000);
        assertEquals("簡體中文", JSON.parseObject(text.last()).getString("text"));
        assertSame(Looper.getMainLooper().getThread(), thread[0]);
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void localLanguageIsLanguageDashCountry() {
        // With the zh-rCN resource qualifier, the answer joins language and country with a dash.
        assertEquals("zh-CN", IndexKt.getLocalLanguageByJs());
    }

    @Test
    public void ymIsSetUpWithTheAppKeyAndChannel() {
        IndexKt.preInitYmByJs("key1", "store");
        assertEquals("key1", UMConfigure.appKey);
        assertEquals("store", UMConfigure.channel);
        IndexKt.initYmByJs("key2", "web");
        // The later init call replaces the key given at pre-init and marks the setup initialized.
        assertEquals("key2", UMConfigure.appKey);
        assertTrue(UMConfigure.initialized);
    }

    @Test
    public void sseSendsHeadersAndParamsAndReportsEachEvent() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setHeader("Content-Type", "text/event-stream")
                    .setBody("data: hello\n\ndata: world\n\n"));
            server.start(InetAddress.getByName("127.0.0.1"), 0);
            IndexKt.startSSERequstByJs(server.url("/sse").toString(), "{\"Authorization\":\"Bearer t\"}",
                    "{\"q\":\"hi\"}", status, messages);
            // Two status events are expected, the first with state 1 and the second with state 2
            // once the two-event body has ended.
            Js.await(() -> status.events.size() == 2, 5000);
            RecordedRequest request = server.takeRequest(1, TimeUnit.SECONDS);
            assertEquals("POST", request.getMethod());
            assertEquals("Bearer t", request.getHeader("Authorization"));
            // The params JSON is sent unchanged as the POST body, and the headers JSON becomes
            // request headers.
            assertEquals("{\"q\":\"hi\"}", request.getBody().readUtf8());
        }
        assertEquals(1, state(status.events.get(0)));
        assertEquals(2, state(status.events.get(1)));
        assertEquals("hello", JSON.parseObject((String) messages.events.get(0)).getString("data"));
        assertEquals("world", JSON.parseObject((String) messages.events.get(1)).getString("data"));
    }

    @Test
    public void sseClosedOrFailingReportsStateTwo() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setHeader("Content-Type", "text/event-stream")
                    .setBody("data: first\n\n" + "data: more\n\n".repeat(100)).throttleBody(16, 1, TimeUnit.SECONDS));
            server.start(InetAddress.getByName("127.0.0.1"), 0);
            IndexKt.startSSERequstByJs(server.url("/sse").toString(), "{}", "{}", status, messages);
            Js.await(() -> !messages.events.isEmpty(), 5000);
            IndexKt.closeSSEByJs();
            Js.await(() -> status.events.size() == 2, 5000);
            assertEquals(2, state(status.last()));
        }

        Js.Utscb failed = new Js.Utscb();
        MockWebServer closed = new MockWebServer();
        closed.start(InetAddress.getByName("127.0.0.1"), 0);
        String url = closed.url("/sse").toString();
        // Shutting the server down after taking its URL leaves an address that refuses
        // connections.
        closed.shutdown();
        IndexKt.startSSERequstByJs(url, "{}", "{}", failed, messages);
        Js.await(() -> !failed.events.isEmpty(), 5000);
        // A failed connection reports exactly one status, with state 2.
        assertEquals(1, failed.events.size());
        assertEquals(2, state(failed.last()));
    }

    @Test
    public void copyFileAnswersTheCopyOrTheError() throws Exception {
        File src = tmp.newFile("a.txt");
        Files.write(src.toPath(), "abc".getBytes());
        Js.Utscb error = new Js.Utscb();
        Js.Utscb ok = new Js.Utscb();
        // The nested destination out/sub does not exist yet, so the copy has to create it while
        // keeping the source's file name.
        String dest = tmp.getRoot() + "/out/sub";
        IndexKt.copyFileByJs(src.getPath(), dest, error, ok);
        Js.await(() -> !ok.events.isEmpty(), 5000);
        assertEquals(dest + "/a.txt", ok.last());
        assertEquals("abc", new String(Files.readAllBytes(new File(dest, "a.txt").toPath())));

        IndexKt.copyFileByJs(tmp.getRoot() + "/missing.txt", dest, error, ok);
        Js.await(() -> !error.events.isEmpty(), 5000);
        // A missing source reports only to error; ok still holds the single answer from the first
        // copy.
        assertEquals(1, ok.events.size());
    }

    @Test
    public void speechReportsStartDoneStopAndEngineFailure() {
        IndexKt.speechByJs("你好", "zh-CN", status);
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The test drives initialisation itself by calling the engine's init listener with
        // SUCCESS.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("你好", engine.getLastSpokenText());
        // The language "zh-CN" is expected to become the locale zh_CN.
        assertEquals("zh_CN", engine.getCurrentLanguage().toString());
        Js.run(50); // the engine reports the utterance's start and end

        IndexKt.speechByJs("再见", "", status);
        engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Js.run(50);
        IndexKt.stopSpeechByJs();
        assertTrue(engine.isStopped());
        // The test delivers the engine's stop notice for the interrupted utterance itself.
        engine.getUtteranceProgressListener().onStop("tts1", true);

        IndexKt.speechByJs("失败", "", status);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        Js.run(50);
        StringBuilder codes = new StringBuilder();
        for (Object event : status.events) codes.append(JSON.parseObject((String) event).getIntValue("status")).append(' ');
        // The expected codes are 0 and 1 for each of the two spoken texts, 2 for the stop and -1
        // for the engine that failed to initialise.
        assertEquals("0 1 0 1 2 -1 ", codes.toString());
    }
}
