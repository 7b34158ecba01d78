/*
 * Calls FileManagerTool's file operations directly, the way the uni-app runtime would, against a
 * TemporaryFolder, and checks both the return values and what reaches the callback cb. Before each
 * test the tool gets a UniSDKInstance wrapping a Robolectric activity; the check-out copy lands in
 * that activity's external cache directory. The listing tests build real audio files with ffmpeg
 * and register their durations with ShadowMediaMetadataRetriever, standing in for Android's media
 * framework, so the tool's duration lookup finds them.
 */
package com.solratix.transcriptsplugin_filemannagertool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import testutil.Js;
import testutil.Media;

@RunWith(RobolectricTestRunner.class)
public class FileManagerToolTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final FileManagerTool tool = new FileManagerTool();
    private final Js.Unicb cb = new Js.Unicb();
    private Activity activity;

    @Before
    public void attach() {
        activity = Robolectric.setupActivity(Activity.class);
        tool.mUniSDKInstance = new UniSDKInstance(activity);
    }

    private String path(String name) {
        return tmp.getRoot() + "/" + name;
    }

    private static String read(String path) throws Exception {
        // Uses the platform's default charset, which is enough for the ASCII contents written
        // here.
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void sayHiAndAndroidLogAnswer() {
        assertEquals("hi there", tool.sayHi("there", null).getString("re"));
        tool.androidLog("from js");
        // androidLog writes at ERROR level under the tag "formUni", and the message is passed
        // through unchanged.
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("formUni").get(0);
        assertEquals(Log.ERROR, item.type);
        assertEquals("from js", item.msg);
    }

    @Test
    public void createsCopiesMovesAndRemovesFiles() throws Exception {
        assertTrue(tool.createDocumentWithContent("hello", path("a.txt"), cb));
        assertEquals("hello", read(path("a.txt")));
        // The missing parent folders are not created here, so this write fails. Both results also
        // reach cb, in call order.
        assertFalse(tool.createDocumentWithContent("x", path("no/such/dir/b.txt"), cb));
        assertEquals(Arrays.asList(true, false), cb.events);

        // Unlike createDocumentWithContent, copying creates the missing parent folders
        // "copies/deep".
        assertTrue(tool.copyFileWithOldPath(path("a.txt"), path("copies/deep/a.txt"), null));
        assertEquals("hello", read(path("copies/deep/a.txt")));
        assertFalse(tool.copyFileWithOldPath(path("missing.txt"), path("copies/m.txt"), null));

        // Moving leaves nothing at the old path.
        assertTrue(tool.moveFileWithOldPath(path("copies/deep/a.txt"), path("moved/a.txt"), null));
        assertFalse(new File(path("copies/deep/a.txt")).exists());
        assertEquals("hello", read(path("moved/a.txt")));
        assertFalse(tool.moveFileWithOldPath(path("missing.txt"), path("moved/m.txt"), null));

        assertTrue(tool.removeFileWithPath(path("moved/a.txt"), null));
        assertFalse(new File(path("moved/a.txt")).exists());
        // A second removal finds nothing and returns false.
        assertFalse(tool.removeFileWithPath(path("moved/a.txt"), null));

        assertTrue(tool.createFolderWithPath(path("f/g"), null));
        assertTrue(new File(path("f/g")).isDirectory());
        // Creating a folder that already exists still returns true.
        assertTrue(tool.createFolderWithPath(path("f/g"), null));

        // The file is copied into the activity's external cache directory under the same name.
        assertTrue(tool.checkOutFileGlobalEventWithFileProviderStr(path("a.txt"), null));
        assertEquals("hello", read(new File(activity.getExternalCacheDir(), "a.txt").getPath()));
    }

    @Test
    public void listsCountsAndDeletesTheAudioFilesOfAFolder() throws Exception {
        new File(path("rec/sub")).mkdirs();
        // ffmpeg's lavfi sine source writes a 1 s tone, and a 0.5 s one into a subfolder, so the
        // listing must look inside subfolders.
        Media.ffmpeg("-f", "lavfi", "-i", "sine=duration=1", path("rec/a.mp3"));
        Media.ffmpeg("-f", "lavfi", "-i", "sine=duration=0.5", path("rec/sub/b.wav"));
        // The text file and the file with no extension must both be left out of the listing.
        Files.write(new File(path("rec/notes.txt")).toPath(), "text".getBytes());
        Files.write(new File(path("rec/noext")).toPath(), "x".getBytes());
        for (String audio : new String[]{"rec/a.mp3", "rec/sub/b.wav"}) {
            // Android's part: the media framework reads the file's duration
            ShadowMediaMetadataRetriever.addMetadata(path(audio), MediaMetadataRetriever.METADATA_KEY_DURATION,
                    String.valueOf(Media.durationMs(path(audio))));
        }

        tool.getListFilesInfo(path("rec"), cb);
        JSONArray files = JSON.parseArray((String) cb.last());
        assertEquals(2, files.size());
        for (Object entry : files) {
            JSONObject file = (JSONObject) entry;
            File real = new File(file.getString("path"));
            // name is the file name without its extension and type is the extension, so the two
            // joined with a dot give the full name back.
            assertEquals(real.getName(), file.getString("name") + "." + file.getString("type"));
            // size is in whole KiB by integer division; for example, 1500 bytes gives 1.
            assertEquals(real.length() / 1024, file.getLongValue("size"));
            assertEquals(real.lastModified(), file.getLongValue("date"));
            assertEquals(Media.durationMs(real.getPath()), file.getLongValue("duration"));
        }
        tool.getListFilesInfo(path("rec/a.mp3"), cb);
        // A file path instead of a folder gives an empty string rather than a JSON array.
        assertEquals("", cb.last());

        tool.getFileCount(path("rec"), cb);
        assertEquals(2, cb.last());
        tool.getFileCount(path("nowhere"), cb);
        // A folder that does not exist counts 0 instead of failing.
        assertEquals(0, cb.last());

        // Deletion is recursive: the subfolder and the non-audio files go too.
        tool.deleteDirWithPath(path("rec"), cb);
        assertEquals(true, cb.last());
        assertFalse(new File(path("rec")).exists());
    }

    @Test
    public void anUnreadableAudioFileIsListedWithNoDuration() throws Exception {
        new File(path("bad")).mkdirs();
        Files.write(new File(path("bad/c.mp3")).toPath(), new byte[2048]);
        // Android's part: the media framework cannot read the file
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path("bad/c.mp3")), new IllegalArgumentException());
        tool.getListFilesInfo(path("bad"), cb);
        JSONArray files = JSON.parseArray((String) cb.last());
        assertEquals(1, files.size());
        // A file the retriever cannot read is still listed, with a duration of 0.
        assertEquals(0, files.getJSONObject(0).getLongValue("duration"));
    }
}
