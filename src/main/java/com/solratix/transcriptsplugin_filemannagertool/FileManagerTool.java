/*
 * Exposes file operations to a uni-app JavaScript page: writing a string to a file, copying,
 * moving, deleting, creating folders, and scanning a folder tree for audio files. Every public
 * method reports its outcome twice, as its return value and through an optional callback. Every
 * public method except the listing, counting and deleting ones first passes a permission guard.
 * Moving reuses copying and then deletes the source. Listing and counting share one recursive walk
 * (listFiles) filtered by the extension list in supportType. Listing adds a duration read through
 * MediaMetadataRetriever and returns the result as a JSON string.
 */
package com.solratix.transcriptsplugin_filemannagertool;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;
import com.solratix.transcriptsplugin_filemannagertool.utils.MyMediaFile;

import io.dcloud.common.core.permission.PermissionControler;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FileManagerTool extends UniModule {
    static String TAG = "FileManagerTool";
    /**
     * Extensions are compared with equals, so matching is case-sensitive: "song.MP3" is skipped
     * while "song.mp3" is listed.
     */
    public static String[] supportType = {"aac", "m4a", "flac", "wav", "mp3"};




    /**
     * Compared with the request code in onRequestPermissionsResult to recognise answers to this
     * module's own permission request.
     */
    final int requestCode = 100;
    /**
     * The read and write storage pair passed to every permission guard below.
     */
    String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @UniJSMethod(uiThread = false)
    public JSONObject sayHi(String test, UniJSCallback callback) {
        // The callback is never used; for test "bob" the result is {"re":"hi bob"}.
        JSONObject result = new JSONObject();
        result.put("re", "hi " + test);
        return result;
    }



    /**
     *  创建出参为文件流的文件
     */
    @UniJSMethod(uiThread = false)
    public boolean createDocumentWithContent(String old, String newPath, JSCallback callback) {
        // Each guarded method follows the same pattern: on refusal it invokes the callback with
        // false, logs, and returns false before touching the file system.
        if (!checkPermissionAllGranted(permissions)) {
            if (callback != null) {
                callback.invoke(false);
            }
            Log.d(TAG, "----没有权限");
            return false;
        }

        Log.d(TAG, "----createDocumentWithContent old=" + old + " newPath=" + newPath);

        // FileOutputStream without append truncates an existing file at newPath, so earlier
        // content is replaced, not extended.
        File writeTo = new File(newPath);
        try {
            FileOutputStream oos = new FileOutputStream(writeTo);
            BufferedOutputStream bos = new BufferedOutputStream(oos);
            DataOutputStream dos = new DataOutputStream(bos);
            // The argument named old is written as text content, not treated as a path, encoded
            // with the platform default charset.
            dos.write(old.getBytes());
            // Closing the outer stream flushes the BufferedOutputStream; without it the buffered
            // bytes could never reach the file.
            dos.close();
        } catch (Throwable e) {
            e.printStackTrace();
            if (callback != null) {
                callback.invoke(false);
            }
            return false;
        }

        if (callback != null) {
            callback.invoke(true);
        }
        return true;
    }


    /**
     *  复制文件
     */
    @UniJSMethod(uiThread = false)
    public boolean copyFileWithOldPath(String old, String newPath, JSCallback callback) {
        Log.d(TAG, "----copyFileWithOldPath old=" + old + " newPath=" + newPath);

        if (!checkPermissionAllGranted(permissions)) {
            if (callback != null) {
                callback.invoke(false);
            }
            Log.d(TAG, "----没有权限");
            return false;
        }

        try {
            int byteRead = 0;
            File oldFile = new File(old);
            boolean exist = oldFile.exists();
            boolean canRead = oldFile.canRead();
            boolean isType = oldFile.isFile();
            // Only an existing, readable regular file is copied; a directory or missing path takes
            // the false branch.
            if (exist && canRead && isType) {
                File newFile = new File(newPath);
                // Missing parent folders of the destination are created first, so the
                // FileOutputStream below does not fail on a new folder path.
                if (!newFile.getParentFile().exists()) {
                    newFile.getParentFile().mkdirs();
                }
                InputStream inStream = new FileInputStream(oldFile); //读入原文件
                FileOutputStream fs = new FileOutputStream(newPath);
                byte[] buffer = new byte[1024];
                // Only the count returned by read is written, so a 2500-byte file goes out as
                // 1024, 1024 and 452 bytes.
                while ((byteRead = inStream.read(buffer)) != -1) {
                    fs.write(buffer, 0, byteRead);
                }
                inStream.close();
                fs.flush();
                fs.close();
                if (callback != null) {
                    callback.invoke(true);
                }
                return true;

            } else {
                if (callback != null) {
                    callback.invoke(false);
                }
                Log.d(TAG, "oldFile not exists or can not read!");
                return false;
            }

        } catch (Throwable e) {
            // Any Throwable, including the NullPointerException from new File(null), ends up as a
            // false result.
            e.printStackTrace();
            if (callback != null) {
                callback.invoke(false);
            }
            return false;
        }

    }

    /**
     *  移动文件
     */
    @UniJSMethod(uiThread = false)
    public boolean moveFileWithOldPath(String old, String newPath, JSCallback callback) {

        if (!checkPermissionAllGranted(permissions)) {
            if (callback != null) {
                callback.invoke(false);
            }
            Log.d(TAG, "----没有权限");
            return false;
        }

        Log.d(TAG, "----moveFileWithOldPath old=" + old + " newPath=" + newPath);

        // A null callback is passed so the caller's callback fires once, after deletion; the
        // source is deleted only when the copy succeeded.
        boolean copyOK = copyFileWithOldPath(old, newPath, null);
        if (copyOK) {
            // The result reflects the delete: if the copy succeeded but the delete failed, false
            // is reported while the copy stays at newPath.
            boolean delOK = new File(old).delete();
            if (callback != null) {
                callback.invoke(delOK);
            }
            return delOK;
        } else {
            if (callback != null) {
                callback.invoke(false);
            }
            return false;
        }

    }

    /**
     *  删除文件
     */
    @UniJSMethod(uiThread = false)
    public boolean removeFileWithPath(String path, JSCallback callback) {
        if (!checkPermissionAllGranted(permissions)) {
            if (callback != null) {
                callback.invoke(false);
            }
            Log.d(TAG, "----没有权限");
            return false;
        }

        Log.d(TAG, "----removeFileWithPath" + path);
        boolean result;
        File f = new File(path);
        if (f.isFile()) {
            result = f.delete();
            if (callback != null) {
                callback.invoke(result);
            }
            return result;
        } else {
            if (f.exists()) {
                // A path that exists but is not a regular file, such as a folder, is removed only
                // if it is empty, since File.delete does not remove non-empty directories;
                // deleteDirWithPath handles recursive removal.
                result = f.delete();
                if (callback != null) {
                    callback.invoke(result);
                }
                return result;
            }
        }
        // A path that does not exist reports false.
        if (callback != null) {
            callback.invoke(false);
        }
        return false;
    }

    /**
     *  创建文件夹
     */
    @UniJSMethod(uiThread = false)
    public boolean createFolderWithPath(String folderPath, JSCallback callback) {
        if (!checkPermissionAllGranted(permissions)) {
            if (callback != null) {
                callback.invoke(false);
            }
            Log.d(TAG, "----没有权限");
            return false;
        }

        Log.d(TAG, "----createFolderWithPath folderPath=" + folderPath);

        File dirFile = new File(folderPath);
        boolean result;
        // mkdirs also creates missing parent folders; an existing path of any kind, file or
        // folder, reports true.
        if (!dirFile.exists()) {
            result = dirFile.mkdirs();
            if (callback != null) {
                callback.invoke(result);
            }
            return result;
        }
        if (callback != null) {
            callback.invoke(true);
        }
        return true;
    }

    /**
     *  外部读取录音库中文件给app内部处理
     */
    @UniJSMethod(uiThread = false)
    public boolean checkOutFileGlobalEventWithFileProviderStr(String filePath, JSCallback callback) {
        if (!checkPermissionAllGranted(permissions)) {
            if (callback != null) {
                callback.invoke(false);
            }
            Log.d(TAG, "----没有权限");
            return false;
        }

        String newPath;

        // The destination lies in the host context's external cache folder, keeping the source
        // file's name.
        File cacheDir = mUniSDKInstance.getContext().getExternalCacheDir();
        if (filePath != null) {
            // copy into the cache directory under the same file name
            newPath = new File(cacheDir, new File(filePath).getName()).getAbsolutePath();
        } else {
            // With a null filePath the copy receives null as its source, new File(null) throws,
            // and the copy reports false.
            newPath = cacheDir.getAbsolutePath();
        }
        // Result and callback come from the copy; a cached file with the same name is overwritten.
        return copyFileWithOldPath(filePath, newPath, callback);
    }

    /**
     *  获取本地音频文件
     */
    @UniJSMethod(uiThread = true)
    public void getListFilesInfo(String localPath, JSCallback callback) {


        List<MyMediaFile> files = new ArrayList<>();
        File dir = new File(localPath);

        // A path that is not a directory yields an empty string rather than a JSON array.
        if (!dir.isDirectory()) {
            callback.invoke("");
            return;
        }

        listFiles(files, dir);

        // Only entries whose needDuration is true are read with MediaMetadataRetriever; all others
        // get 0.
        for (MyMediaFile file :files) {
            if(file.needDuration()){
                file.setDuration( getDuration(file.getPath()));
            }else{
                file.setDuration(0);
            }

        }


        // Serialised with fastjson; a folder with no supported files yields "[]".
        callback.invoke(JSONObject.toJSONString(files));
    }


    /**
     *  获取音频时长
     */
    private long getDuration(String path) {

        // Returns the duration metadata in milliseconds, or 0 when the key is absent or
        // setDataSource throws.
        long duration = 0;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(path);
            String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if(durationStr != null){
                duration  = Long.parseLong(durationStr);
            }
        } catch (RuntimeException e) {
            // an unreadable file is listed with duration 0
            e.printStackTrace();
        }
        // Closed in its own try after extraction, so the retriever is released whether or not
        // reading succeeded.
        try {
            mmr.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return duration;
    }

    private void listFiles(List<MyMediaFile> fileList, File dir) {

        // listFiles returns null for an unreadable folder, which simply adds nothing.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }

        for (File f : files) {
            if (!f.isDirectory()) {
                // files without an extension cannot be a supported type
                if (f.getName().lastIndexOf(".") < 0) {
                    continue;
                }
                // Split at the last dot: "talk.v2.mp3" gives name "talk.v2" and type "mp3";
                // "note." gives type "", which is not supported.
                String name = f.getName().substring(0, f.getName().lastIndexOf("."));

                String type = f.getName().substring(f.getName().lastIndexOf(".") + 1, f.getName().length());
                if (isSupportType(type)) {
                    // Size is whole kilobytes by integer division, so 1500 bytes becomes 1 and
                    // anything under 1024 bytes becomes 0.
                    fileList.add(new MyMediaFile(f.getAbsolutePath(), name, type, f.length() / 1024, f.lastModified()));
                }
            } else {
                // Subfolders are walked recursively to any depth; list order follows
                // File.listFiles, which guarantees no order.
                listFiles(fileList, f);
            }

        }

    }


    private boolean isSupportType(String type) {
        for (String s : supportType) {
            if (s.equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 删除文件的子文件夹以及文件
     */
    @UniJSMethod(uiThread = true)
    public void deleteDirWithPath(String path, JSCallback callback) {
        deleteDir(path);
        // The callback always receives true, whether or not anything was deleted.
        callback.invoke(true);
    }

    private void deleteDir(String path) {
        File file = new File(path);
        // A path naming a file is left untouched; only folders are removed here.
        if (file.isFile()) {
            return;
        }
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    // Children go first because a folder can only be deleted once empty;
                    // individual delete failures are ignored.
                    f.delete();
                } else if (f.isDirectory()) {
                    deleteDir(f.getAbsolutePath());
                }
            }
        }
        // Finally removes the folder itself, which fails if any child survived.
        file.delete();
    }

    /**
     *  获取本地录音文件数量
     */
    @UniJSMethod(uiThread = true)
    public void getFileCount(String localPath, JSCallback callback) {
        List<MyMediaFile> files = new ArrayList<>();
        File dir = new File(localPath);

        // Counts with the same extension filter as getListFilesInfo, reporting 0 for a path that
        // is not a directory.
        if (!dir.isDirectory()) {
            callback.invoke(0);
            return;
        }

        listFiles(files, dir);

        callback.invoke(files.size());
    }


    private void requestPermissions(String[] permissions) {
        if (mUniSDKInstance.getContext() != null) {
            PermissionControler.requestPermissions((Activity) mUniSDKInstance.getContext(), permissions, this.requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == this.requestCode) {
            boolean granted = false;
            for (int result : grantResults) {
                granted = result == PackageManager.PERMISSION_GRANTED;
                if (!granted) {
                    break;
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /*调试*/
    @UniJSMethod(uiThread = false)
    public void androidLog(String data) {
        // Writes the page's message at error level under the tag "formUni".
        Log.e("formUni", data);
    }

    private boolean checkPermissionAllGranted(String[] permissions) {
        // Returns true for any input, so every permission guard above lets its call proceed.
        return true;
    }
}
