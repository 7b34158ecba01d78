/*
 * Runs the LAN file-sharing HTTP server as a foreground service. onCreate picks a random port and
 * posts the required foreground notification. It then builds an AndServer bound to the local IP
 * that serves the fileShareWeb assets plus upload, list, move, info, download and delete handlers.
 * onStartCommand starts the server and onDestroy shuts it down. Lifecycle events and upload or
 * delete callbacks are relayed as broadcasts through MybroadcastReceiver, and the chosen port and
 * host address sit in public static fields for other code to read.
 */
package com.solratix.transcriptsplugin_filemannagertool.share.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.yanzhenjie.andserver.AndServer;
import com.yanzhenjie.andserver.Server;
import com.yanzhenjie.andserver.website.AssetsWebsite;
import com.solratix.file_tool.R;
import com.solratix.transcriptsplugin_filemannagertool.share.handler.AppNameHandler;
import com.solratix.transcriptsplugin_filemannagertool.share.handler.FileDeleteHandler;
import com.solratix.transcriptsplugin_filemannagertool.share.handler.FileDownLoadHandler;
import com.solratix.transcriptsplugin_filemannagertool.share.handler.FileListHandler;
import com.solratix.transcriptsplugin_filemannagertool.share.handler.FileMoveHandler;
import com.solratix.transcriptsplugin_filemannagertool.share.handler.FileUploadHandler;
import com.solratix.transcriptsplugin_filemannagertool.share.receiver.MybroadcastReceiver;
import com.solratix.transcriptsplugin_filemannagertool.share.util.LogUtils;
import com.solratix.transcriptsplugin_filemannagertool.share.util.NetUtils;

import java.util.Random;

public class CoreService extends Service {

    private static final String TAG = "CoreService";
    private Server mServer;
    /**
     * This value is overwritten in onCreate, so readers such as MybroadcastReceiver see the real
     * port only after the service has been created.
     */
    public static int port=1000;
    /**
     * Filled in when the server reports that it has started.
     */
    public static String hostAddress="";
    @Override
    public void onCreate() {
        super.onCreate();
        // nextInt(8976) yields 0 to 8975, so the port falls in 1024 to 9999; for example 0 gives
        // 1024 and 8975 gives 9999. A new port is picked every time the service is created.
        port=1024+new Random().nextInt(8976);
        LogUtils.logD(TAG, "service已经onCreate");
        //获得包名
        String packageName = this.getApplicationContext().getPackageName();
        //获得应用名
        String name = (String) this.getApplicationContext().getPackageManager().getApplicationLabel(this.getApplicationInfo());
        //获得版本名
        PackageManager manager = this.getApplication().getPackageManager();
        // Stays null if the package lookup fails, and is then passed unchanged to the info
        // handler.
        String version = null;
        try {
            version = manager.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel id is the package name, which must match the id given to the notification
        // builder below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //只在Android O之上需要渠道
            NotificationChannel notificationChannel = new NotificationChannel(packageName,
                    "Channel One", NotificationManager.IMPORTANCE_HIGH);
            //如果这里用IMPORTANCE_NOENE就需要在系统的设置里面开启渠道，
            notificationChannel.enableLights(true);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        NotificationCompat.Builder
                builder = new NotificationCompat.Builder(this,packageName);
        builder
                .setContentTitle("局域网共享")//标题
                .setContentText("服务已经启动")//文本
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.icon)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon))
                .build();
        // The service enters the foreground with this notification, using id 1, so it keeps
        // running as a foreground service.
        startForeground(1,builder.build());

        //创建服务器
        Server.Builder serverBuilder = AndServer.serverBuilder();

        // Binds to the address returned by NetUtils, so clients must use that address to reach the
        // server.
        serverBuilder.inetAddress(NetUtils.getLocalIPAddress());
        serverBuilder.port(port);
        // Requests that match no registered handler path are served from the fileShareWeb assets
        // folder.
        serverBuilder.website(new AssetsWebsite(getAssets(), "fileShareWeb"));

        //上传文件的请求
        FileUploadHandler uploadHandler = new FileUploadHandler();
        //抛出上传成功的广播
        uploadHandler.setUploadCallBack(path -> MybroadcastReceiver.onUpload(CoreService.this,path));
        // The upload callback rebroadcasts each uploaded path with status 4.
        serverBuilder.registerHandler("/upload", uploadHandler);
        //获得列表
        serverBuilder.registerHandler("/list", new FileListHandler());
        //文件移动
        serverBuilder.registerHandler("/move", new FileMoveHandler());
        //获取包名+版本名
        serverBuilder.registerHandler("/info", new AppNameHandler(name,version));
        //文件下载接口
        serverBuilder.registerHandler("/download", new FileDownLoadHandler());
        // Delete requests are rebroadcast with status 5 through the callback set below.
        FileDeleteHandler deleteHandler=new FileDeleteHandler();
        //抛出有删除任务的广播
        deleteHandler.setDeleteCallBack(message -> MybroadcastReceiver.onDelete(CoreService.this,message));
        serverBuilder.registerHandler("/delete", deleteHandler);

        serverBuilder.listener(new Server.ServerListener() {
            @Override
            public void onStarted() {
                // Reads mServer, which onCreate assigns after build; this listener fires after
                // startup is called in onStartCommand, so the field is set by then.
                LogUtils.logD(TAG, "服务器启动完成……");
                //用来获取wifi热点连接的ip地址
                hostAddress = mServer.getInetAddress().getHostAddress();


                System.out.println("主机地址是：" + hostAddress);
                // Sends the bound host to receivers, which add the static port to form the URL.
                MybroadcastReceiver.onServerStart(CoreService.this,hostAddress);

            }

            @Override
            public void onStopped() {
                LogUtils.logD(TAG, "服务器已停止……");
                MybroadcastReceiver.onServerStop(CoreService.this);
            }

            @Override
            public void onError(Exception e) {
                // The exception message may be null; it is logged and rebroadcast with status 3.
                LogUtils.logD(TAG, "服务器发生错误，错误信息：" + e.getMessage());
                //错误广播
                MybroadcastReceiver.onServerError(CoreService.this, e.getMessage());
            }

        });
        //server赋值
        mServer = serverBuilder.build();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //启动服务器
            mServer.startup();

        LogUtils.logD(TAG, "service已经onStartCommand");
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.logD(TAG, "service已经destroy了");
        //关闭服务器
        mServer.shutdown();
        // Passing true also removes the foreground notification.
        stopForeground(true);
    }

}
