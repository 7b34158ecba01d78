/*
 * Bridges a uni-app page to a local file-sharing HTTP service: the JS side calls
 * startNetServiceWithDirectory to store the shared directory and locale in the static Constance
 * fields, start CoreService, and register a receiver for "lanShareTool" broadcasts. The receiver
 * is given this module, and onStar, onUpload and onDelete pass results back to the page through
 * the stored JS callbacks. The HTTP handlers read the same Constance fields, so the directory must
 * be set before requests arrive. destroy stops the service when serviceRunning is set and
 * unregisters the receiver.
 */
package com.solratix.transcriptsplugin_filemannagertool.share;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;
import com.solratix.transcriptsplugin_filemannagertool.share.receiver.MybroadcastReceiver;
import com.solratix.transcriptsplugin_filemannagertool.share.service.CoreService;
import com.solratix.transcriptsplugin_filemannagertool.utils.Constance;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LANShareTool extends UniDestroyableModule {


    @Override
    public void onActivityCreate() {
        super.onActivityCreate();

    }

    @UniJSMethod(uiThread = true)
    public void sayHi(String name, UniJSCallback callback) {
        if (callback != null) {
            JSONObject data = new JSONObject();
            // Replies with a JSON object whose "re" key holds the greeting, for example name "Tom"
            // gives {"re":"hi Tom"}.
            data.put("re", "hi " + name);
            callback.invoke(data);
        }
    }

    public boolean serviceRunning;
    public String serviceUrl;
    JSCallback returnFileInfoArrBlock;
    JSCallback startResultCallback;
    String uploadDirectory;

    /**
     * Running list of reported file paths, in report order; duplicates are kept, and it is sent
     * whole to the page on every upload or delete.
     */
    private List<String> paths = new ArrayList<>();

    /*
     * 启动网络服务·
     * */
    @UniJSMethod(uiThread = true)
    public void startNetServiceWithDirectory(String directory, JSCallback startCallback, JSCallback fileInfoArrCallback, String locale) {
        startResultCallback = startCallback;
        returnFileInfoArrBlock = fileInfoArrCallback;
        uploadDirectory = directory;
        // The static field is what the HTTP handlers use as their base directory and path-check
        // root, so it changes for every handler as soon as this runs.
        Constance.fileDirectory = directory;
        if (locale != null) {
            Constance.locale = locale;
        }
        File filedir = new File(directory);
        // mkdirs creates missing parent directories too, so a nested directory that does not exist
        // yet is ready before the service serves it.
        if (!filedir.exists()) {
            filedir.mkdirs();
        }

        Activity activity = (Activity) mUniSDKInstance.getContext();
        activity.startService(new Intent(activity, CoreService.class));
        //消息接收
        if (mybroadcastReceiver != null) {
            activity.unregisterReceiver(mybroadcastReceiver);
        }
        mybroadcastReceiver = new MybroadcastReceiver(this);
        activity.registerReceiver(mybroadcastReceiver, new IntentFilter("lanShareTool"));
    }

    /**
     * Kept so that a restart or destroy can unregister the same instance that was registered.
     */
    MybroadcastReceiver mybroadcastReceiver;

    @UniJSMethod(uiThread = true)
    public void startNetServiceWithDirectory(String directory, JSCallback startCallback, JSCallback fileInfoArrCallback) {
        // Overload without a locale, which leaves Constance.locale at its previous value.
        startNetServiceWithDirectory(directory, startCallback, fileInfoArrCallback, null);
    }

    @UniJSMethod(uiThread = true)
    public void stopNetService() {
        Activity activity = (Activity) mUniSDKInstance.getContext();
        activity.stopService(new Intent(activity, CoreService.class));
    }

    @UniJSMethod(uiThread = true)
    public void clearNetFileInfoCache() {
        // A null or empty directory means the service was never started, so there is nothing to
        // clear.
        if (uploadDirectory != null && !uploadDirectory.isEmpty()) {
            File file = new File(uploadDirectory);
            if (file.exists()) {
                deleteAllFiles(file);
            }
        }
    }

    public void onStar(String url) {
        if (startResultCallback != null) {
            // invoke is a one-shot call, so the start callback reports one URL only.
            startResultCallback.invoke(url);
        }
    }

    public  void onUpload(String path) {
        paths.add(path);
        if (returnFileInfoArrBlock != null) {
            JSONArray jsonArray = new JSONArray();
            // A fresh array is built on each call so the page always gets the whole current list,
            // not just the new path.
            jsonArray.addAll(paths);
            // invokeAndKeepAlive keeps the JS callback usable, so each later upload or delete can
            // call it again.
            returnFileInfoArrBlock.invokeAndKeepAlive(jsonArray);
        }
    }

    public  void onDelete(String path) {
        // Removes only the first equal entry; a path not in the list leaves it unchanged but still
        // triggers a callback.
        paths.remove(path);
        if (returnFileInfoArrBlock != null) {
            JSONArray jsonArray = new JSONArray();
            jsonArray.addAll(paths);
            returnFileInfoArrBlock.invokeAndKeepAlive(jsonArray);
        }
    }

    /**
     * Deletes everything under root depth-first, leaving root itself in place; children are
     * removed before their directory because File.delete does not remove a directory that still
     * has entries.
     */
    private void deleteAllFiles(File root) {
        // listFiles returns null for a plain file or an unreadable directory, which ends the
        // recursion.
        File files[] = root.listFiles();
        if (files != null)
            for (File f : files) {
                if (f.isDirectory()) { // 判断是否为文件夹
                    deleteAllFiles(f);
                    try {
                        f.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (f.exists()) { // 判断是否存在
                        deleteAllFiles(f);
                        try {
                            f.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        // The path list is emptied after the files are removed, so the page's cached list matches
        // the now-empty directory.
        paths.clear();
    }

    public void onError(String msg) {

    }



    @Override
    public void destroy() {
        if (serviceRunning) {
            stopNetService();
        }
        // The field is set to null after unregistering so a later destroy or restart does not
        // unregister the same receiver twice.
        if (mybroadcastReceiver != null) {
            Activity activity = (Activity) mUniSDKInstance.getContext();
            activity.unregisterReceiver(mybroadcastReceiver);
            mybroadcastReceiver = null;
        }
    }

}
