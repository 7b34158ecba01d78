/*
 * Carries server-state events from the sharing service to a LANShareTool through app-local
 * broadcasts with the action "lanShareTool". On the sending side, static helpers pack an integer
 * status and optional text into an Intent limited to this package. An instance holding a
 * LANShareTool decodes these in onReceive, then updates the tool's serviceRunning flag or calls
 * its callbacks. Status codes 1 to 5 mean started, stopped, error, upload and delete, and the
 * sending and receiving sides must keep them in step.
 */
package com.solratix.transcriptsplugin_filemannagertool.share.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solratix.transcriptsplugin_filemannagertool.share.LANShareTool;
import com.solratix.transcriptsplugin_filemannagertool.share.service.CoreService;

public class MybroadcastReceiver extends BroadcastReceiver {


    private LANShareTool lanShareTool;

    public MybroadcastReceiver(LANShareTool lanShareTool) {
        this.lanShareTool = lanShareTool;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Only the action used by sendBroadcast is handled; any other action is ignored.
        if (intent.getAction().equals("lanShareTool")) {
            // A missing status reads as 0, which matches no case, so the broadcast does nothing.
            int status = intent.getIntExtra("status", 0);
            switch (status) {
                case 1:
                    String host = intent.getStringExtra("msg");
                    String versionURL = "http://" + host + ":" + CoreService.port;
                    lanShareTool.serviceRunning = true;
                    lanShareTool.onStar(versionURL);
                    break;

                case 2:
                    lanShareTool.serviceRunning = false;
                    break;

                case 3:
                    String msg = intent.getStringExtra("msg");
                    // An error also marks the service as not running before the message is passed
                    // on.
                    lanShareTool.serviceRunning = false;
                    lanShareTool.onError(msg);
                    break;

                case 4:
                    String path = intent.getStringExtra("msg");
                    lanShareTool.onUpload(path);
                    break;

                case 5:
                    String path2 = intent.getStringExtra("msg");
                    lanShareTool.onDelete(path2);
                    break;
            }
        }
    }

    public void register() {
    }

    public static void onServerStart(Context context,String msg){
        sendBroadcast(context,1,msg);
    }

    public static void onServerStop(Context context){
        sendBroadcast(context,2);
    }
    public static void onServerError(Context context,String msg){
        sendBroadcast(context,3,msg);
    }
    public static void onUpload(Context context,String msg){
        sendBroadcast(context,4,msg);
    }
    public static void onDelete(Context context,String msg){
        sendBroadcast(context,5,msg);
    }
    private static void sendBroadcast(Context context,int status,String msg){
        Intent intent = new Intent("lanShareTool");
        // Limiting the Intent to this package keeps the broadcast inside the app.
        intent.setPackage(context.getPackageName());
        intent.putExtra("status", status);
        intent.putExtra("msg", msg);
        context.sendBroadcast(intent);
    }
    /**
     * Stop events carry no text, so the receiver reads only the status.
     */
    private static void sendBroadcast(Context context,int status){
        Intent intent = new Intent("lanShareTool");
        intent.setPackage(context.getPackageName());
        intent.putExtra("status", status);
        context.sendBroadcast(intent);
    }
}
