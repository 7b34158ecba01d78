package com.solratix.transcriptsplugin_filemannagertool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.alibaba.fastjson.JSON;

import io.dcloud.PandoraEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import testutil.Js;
import uts.sdk.modules.TeleprompterToolSdk.IndexKt;

@RunWith(RobolectricTestRunner.class)
public class SharedFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final Js.Utscb shared = new Js.Utscb();

    private File source(String name) throws Exception {
        // Source files live in the test's TemporaryFolder, outside the app's own storage, so they
        // count as foreign files.
        File file = tmp.newFile(name);
        Files.write(file.toPath(), ("content of " + name).getBytes());
        return file;
    }

    /** Android's part: opening IntentActivity with the intent, then the activity it starts. */
    private Intent share(Intent intent) {
        ActivityController<IntentActivity> controller = Robolectric.buildActivity(IntentActivity.class, intent).create();
        // IntentActivity must finish during create, whatever the intent carries.
        assertTrue(controller.get().isFinishing());
        // This is null when IntentActivity started nothing, and callers assert on that null.
        Intent started = shadowOf(app).getNextStartedActivity();
        // The started activity is created as well, so anything it does during create has run
        // before the test asserts.
        if (started != null) Robolectric.buildActivity(PandoraEntry.class, started).create();
        return started;
    }

    @Test
    public void aSentFileIsCopiedAndReachesTheCallbackOnce() throws Exception {
        // The callback is registered in each test, so each test sees only its own events.
        IndexKt.setSharedFileCallBackByJs(shared);
        Intent send = new Intent(Intent.ACTION_SEND).setType("audio/wav")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(source("a.wav")));
        Intent started = share(send);

        File copy = new File(app.getExternalCacheDir(), "a.wav");
        assertEquals(PandoraEntry.class.getName(), started.getComponent().getClassName());
        // The URI points at the copy, not at the original file.
        assertEquals("file://" + copy.getAbsolutePath(), started.getStringExtra("data"));
        assertEquals("content of a.wav", new String(Files.readAllBytes(copy.toPath())));
        // Exactly one event, so the file is reported once even though two activities were created.
        assertEquals(1, shared.events.size());
        assertEquals(Collections.singletonList(copy.getAbsolutePath()),
                JSON.parseObject((String) shared.last()).getJSONArray("path"));
    }

    @Test
    public void aViewedFileTakesTheSameWay() throws Exception {
        IndexKt.setSharedFileCallBackByJs(shared);
        Intent started = share(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(source("b.mp3")), "audio/mpeg"));
        File copy = new File(app.getExternalCacheDir(), "b.mp3");
        assertEquals("file://" + copy.getAbsolutePath(), started.getStringExtra("data"));
        assertEquals(Collections.singletonList(copy.getAbsolutePath()),
                JSON.parseObject((String) shared.last()).getJSONArray("path"));
    }

    @Test
    public void anIntentWithNoFileStartsNothing() {
        IndexKt.setSharedFileCallBackByJs(shared);
        // text/plain with no EXTRA_STREAM carries no file.
        assertNull(share(new Intent(Intent.ACTION_SEND).setType("text/plain")));
        assertTrue(shared.events.isEmpty());
    }

    @Test
    public void aFileInTheAppsPrivateStorageIsNotCopiedOut() throws Exception {
        IndexKt.setSharedFileCallBackByJs(shared);
        File own = new File(app.getFilesDir(), "own.mp3");
        Files.write(own.toPath(), "own".getBytes());
        // A file under getFilesDir() starts nothing and is not copied out to the external cache.
        assertNull(share(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(own), "audio/mpeg")));
        assertFalse(new File(app.getExternalCacheDir(), "own.mp3").exists());
        assertTrue(shared.events.isEmpty());
    }
}
