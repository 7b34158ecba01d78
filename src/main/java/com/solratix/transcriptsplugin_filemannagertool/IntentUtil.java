/*
 * Turns an incoming VIEW or SEND intent into a local file path. receiveActionSend picks the URI
 * from the intent data or the EXTRA_STREAM extra and passes it to getFileFromUri. Content URIs are
 * resolved through the ContentResolver, either to the DATA column or by streaming into the
 * external cache. Other URIs are treated as file paths and copied. Every copy goes through
 * createTemporalFileFrom, which writes into the external cache under the file's bare name.
 * Failures surface as null or "", and receiveActionSend normalises both to "".
 */
package com.solratix.transcriptsplugin_filemannagertool;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IntentUtil {


    /**
     * @param loadToCache 是否需要将文件拷贝进应用缓存目录
     */
    public static String receiveActionSend(Context context, Intent intent, boolean loadToCache) {
        String path = "";
        Uri uri;
        String action = intent.getAction();
        String type = intent.getType();
        // Only VIEW or SEND intents carrying a MIME type are handled; anything else returns "" at
        // once.
        if (type == null || (!Intent.ACTION_VIEW.equals(action) && !Intent.ACTION_SEND.equals(action))) {
            return "";
        }

        uri = intent.getData();
        // VIEW intents carry the file as data, while SEND intents usually carry it in
        // EXTRA_STREAM, so that extra is the fallback.
        if (uri == null) {
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }

        Log.e("分享打开", "uri---" + uri);
        path = getFileFromUri(context, uri, loadToCache);

        Log.e("分享打开", "路径---" + path);
        // getFileFromUri may return null, which is turned into "" here.
        if (TextUtils.isEmpty(path)) {
            path = "";
        }
        return path;
    }


    /**
     *  读取外部的文件
     *
     * @param uri  文件 uri
     * @param loadToCache 是否需要将文件拷贝进应用缓存目录
     */
    public static String getFileFromUri(Context context, Uri uri, boolean loadToCache) {
        if (uri == null) {
            return null;
        }
        String uriScheme = uri.getScheme();

        // Content URIs are resolved through the ContentResolver; any other scheme has its path
        // copied into the cache, whatever loadToCache says.
        if (ContentResolver.SCHEME_CONTENT.equals(uriScheme)) {
            return getFilePathFromContentUri(context, uri, loadToCache);
        }
        return copyToMyCache(context, new File(uri.getPath()));
    }

    private static String getFilePathFromContentUri(Context context, Uri selectedVideoUri, boolean loadToCache) {
        if (selectedVideoUri == null) {
            return null;
        }
        String filePath = null;
        // DATA holds a direct file path when the provider offers one; DISPLAY_NAME names the
        // cached copy.
        String[] filePathColumn = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME};
        Cursor cursor = context.getContentResolver().query(selectedVideoUri, filePathColumn, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String fileName = cursor.getString(cursor.getColumnIndex(filePathColumn[1]));

                // The raw DATA path is returned only when that column exists and loadToCache is
                // false; otherwise the content is streamed into the cache.
                if (columnIndex > -1) {
                    if (loadToCache) {
                        //需要将文件拷贝进应用缓存目录
                        filePath = getPathFromInputStreamUri(context, selectedVideoUri, fileName);
                    } else {
                        filePath = cursor.getString(columnIndex);
                    }
                } else {
                    filePath = getPathFromInputStreamUri(context, selectedVideoUri, fileName);
                }
            }
            cursor.close();
        }
        return filePath;
    }

    private static String getPathFromInputStreamUri(Context context, Uri uri, String fileName) {
        InputStream inputStream = null;
        String filePath = null;

        // Without an authority nothing is opened and null is returned.
        if (uri.getAuthority() != null) {
            try {
                inputStream = context.getContentResolver().openInputStream(uri);
                File photoFile = createTemporalFileFrom(context, inputStream, fileName);
                filePath = photoFile.getPath();
            } catch (Exception e) {
                // copy failed, no path is returned
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return filePath;
    }


    private static String copyToMyCache(Context context, File file) {
        InputStream inputStream = null;
        File cacheFile = null;
        String path = "";

        try {
            // A file in this app's private storage is not copied out to the shared cache.
            if (file.getCanonicalPath().startsWith(new File(context.getApplicationInfo().dataDir).getCanonicalPath() + File.separator)) {
                // Caught just below, so a file under the app's data folder yields "" instead of a
                // cached copy.
                throw new IOException("Private file: " + file);
            }
            inputStream = new FileInputStream(file);
            cacheFile = createTemporalFileFrom(context, inputStream, file.getName());
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (cacheFile != null) {
            path = cacheFile.getAbsolutePath();
        }

        // Returns "" rather than null when nothing was copied.
        return path;
    }


    private static File createTemporalFileFrom(Context context, InputStream inputStream, String fileName) throws IOException {
        OutputStream outputStream = null;

        if (inputStream != null) {
            int read;
            byte[] buffer = new byte[8 * 1024];

            // Only the last name component is kept, so "a/b/c.mp3" becomes "c.mp3" in the external
            // cache.
            File cacheFile = new File(context.getExternalCacheDir(), new File(fileName).getName());
            File cacheParent = cacheFile.getAbsoluteFile().getParentFile();
            File resolvedParent = cacheFile.getCanonicalFile().getParentFile();
            // The canonical parent must equal the cache folder, so names such as ".." or entries
            // resolving elsewhere through links are rejected with an IOException.
            if (cacheParent == null || resolvedParent == null
                    || !resolvedParent.equals(cacheParent.getCanonicalFile())) {
                throw new IOException("Invalid file name: " + fileName);
            }
            // An earlier file with the same name is removed before being rewritten.
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
            outputStream = new FileOutputStream(cacheFile);

            // Copied in 8 KB chunks, writing only the bytes each read returned.
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }

            outputStream.flush();
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return cacheFile;
        }
        // A null stream produces no file and returns null.
        return null;
    }
}
