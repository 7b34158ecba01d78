/*
 * Obtains a device identifier for the app in stages and reports each outcome to one OAIDInterface
 * listener as a map with code, data and msg keys, where code 1 means success. initAppTraces first
 * makes sure an AppLog app id is known, from preferences or from the getOaidCert endpoint, then
 * sets up AppLog and BDConvert and calls getIdentifier. getIdentifier answers from a cached
 * identifier if there is one. Otherwise a certificate, cached or fetched by getZs, goes to
 * MdidSdkHelper through getOaidReal; the OAID reaches onSupport, and requestIdentifier trades it
 * at the getIdentifier endpoint for the identifier. State lives in the app_preferences
 * SharedPreferences file and in three instance fields that the later steps read.
 */
package com.draletec.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.bun.miitmdid.pojo.IdSupplierImpl;
import com.bytedance.ads.convert.BDConvert;
import com.bytedance.applog.AppLog;
import com.bytedance.applog.IAppLogInstance;
import com.bytedance.applog.InitConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class OAIDTool implements IIdentifierListener {


    static {
        // Runs once, when the class is first initialized, so the library is loaded before any
        // method here calls the SDK; if the library cannot be found, loading the class fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("msaoaidsec");
    }

    /**
     * The tracing API's address: the system property tracing.api.base, else the service's own.
     */
    static String apiBase() {
        // Each request reads the property anew, so setting it before a request is built points
        // that request at another server.
        return System.getProperty("tracing.api.base", "https://api.tracing.example");
    }

    /**
     * These fields are set in getIdentifier (inter also in initAppTraces, so that its errors reach
     * the listener). onSupport and requestIdentifier read context and myappid, so getIdentifier
     * must run before them.
     */
    Context context = null;
    /**
     * While this is null, invokError and invokSuccess drop results without any sign.
     */
    OAIDInterface inter = null;
    /**
     * Sent as the appid header of the identifier request only; getZs and initAppTraces send their
     * own argument instead.
     */
    String myappid = "";


    /**
     * Reports a failure with an empty data string; the codes passed in are 400 or 401 for server
     * trouble, 10002 for SDK failure, or the server's own result value.
     */
    public void invokError(String msg, int code) throws JSONException {
        if (inter != null) {
            Map <String, Object> res = new HashMap <>();
            res.put("code", code);
            res.put("data", "");
            res.put("msg", msg);
            inter.onOaidCallBack(res);
        }
    }

    /**
     * Called from getIdentifier on the caller's thread and from requestIdentifier on an OkHttp
     * callback thread, so the listener can be invoked on either.
     */
    public void invokSuccess(String data) throws JSONException {
        if (inter != null) {
            Map <String, Object> res = new HashMap <>();
            res.put("code", 1);
            res.put("data", data);
            res.put("msg", "获取成功");
            inter.onOaidCallBack(res);
        }
    }

    /**
     * Returns nothing itself; the OAID, if there is one, arrives later through onSupport.
     */
    public void getOaidReal(String zhengshu, Context cxt) throws JSONException {
        Boolean result = MdidSdkHelper.InitCert(cxt, zhengshu);
        try {
            // An Error from the timeout setting is only printed, so SDK initialization still goes
            // ahead.
            MdidSdkHelper.setGlobalTimeout(5000);
        } catch (Error e) {
            e.printStackTrace();
        }
        // nres stays 0 if InitSdk throws an Error, and 0 matches none of the codes below, so the
        // Error itself is reported as an SDK failure.
        int nres = 0;
        try {
            nres = MdidSdkHelper.InitSdk(cxt, false, true, false, false, this);
        } catch (Error e) {
            e.printStackTrace();
            invokError("sdk调用失败", 10002);
        }

        // For the five codes below, the result is handled at once by passing onSupport a newly
        // built supplier, so onSupport's checks decide what the listener hears; for any other code
        // this method reports nothing, and the outcome depends on the SDK calling onSupport on
        // this listener.
        IdSupplierImpl supplier = new IdSupplierImpl();
        if (nres == MdidSdkHelper.INIT_ERROR_CERT_ERROR) {
            onSupport(supplier);
        } else if (nres == MdidSdkHelper.INIT_ERROR_DEVICE_NOSUPPORT) {
            onSupport(supplier);
        } else if (nres == 1008613) {
            onSupport(supplier);
        } else if (nres == 1008611) {
            onSupport(supplier);
        } else if (nres == 1008615) {
            onSupport(supplier);
        }
    }

    /**
     * Fetches the certificate and caches it whenever the server returns result 1; isget decides
     * whether anything more happens. With isget false the call only refreshes the cache and stays
     * silent on every failure, which is how getIdentifier refreshes after it has answered from the
     * cache.
     */
    public void getZs(boolean isget, String myappid_o, Context cxt) throws JSONException {

        // A new client is built on each call, the POST body is an empty form, and the app is
        // identified only by the appid header.
        OkHttpClient client = new OkHttpClient();
        // 创建请求体
        FormBody requestBody = new FormBody.Builder().build();

        // 创建请求
        Request request = new Request.Builder().url(apiBase() + "/openapi/getOaidCert").addHeader("appid", myappid_o).post(requestBody).build();

        // enqueue returns at once, so getZs returns before either callback runs on an OkHttp
        // background thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A request that fails, a non-2xx status or an answer that cannot be read: every
                // one is reported as 400.
                try {
                    if (isget) {
                        invokError("服务端异常，请联系客服", 400);
                    }
                } catch (JSONException ex) {
                    throw new RuntimeException(ex);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    JSONObject jsonObject = null;
                    try {
                        // A malformed body or a missing field is reported through onFailure.
                        jsonObject = new JSONObject(response.body().string());
                    } catch (JSONException e) {
                        onFailure(call, new IOException(e));
                        return;
                    }
                    int result = 0;
                    try {
                        result = jsonObject.getInt("result");
                    } catch (JSONException e) {
                        onFailure(call, new IOException(e));
                        return;
                    }
                    // Any result other than 1 becomes the error code itself; a result of 0, for
                    // example, reaches the listener as code 0.
                    if (result == 1) {
                        String zhengshu = "";
                        try {
                            zhengshu = jsonObject.getJSONObject("data").getString("OaidCert");
                        } catch (JSONException e) {
                            onFailure(call, new IOException(e));
                            return;
                        }
                        // The certificate is stored even when isget is false, so the next
                        // getIdentifier call finds it; an empty OaidCert is stored as well, but
                        // getIdentifier treats it as absent because it tests the length.
                        SharedPreferences sharedPreferences = cxt.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("zhengshu", zhengshu);
                        editor.apply();
                        if (isget) {
                            try {
                                // With isget false there is nothing more to do, since the caller
                                // either already has an identifier or has started the SDK with the
                                // cached certificate.
                                getOaidReal(zhengshu, cxt);
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        }

                    } else {
                        try {
                            if (isget) {
                                invokError("获取失败", result);
                            }
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                } else {
                    // Closed here because this branch never reads the body; the successful branch
                    // frees it by reading it with string().
                    response.close();
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
            }
        });
    }

    /**
     * Sets up AppLog and then starts the identifier flow, but only once an AppLog app id is known.
     */
    public void initAppTraces(OAIDInterface in, Context cxt, String myappid_o) {
        inter = in;
        SharedPreferences sharedPreferences = cxt.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
        String juliangAppId = sharedPreferences.getString("juliangAppId", "");
        if (juliangAppId.length() > 0) {
            // The callback below repeats this configuration, so a change to one copy has to be
            // made to the other for both paths to configure AppLog alike.
            InitConfig initConfig = new InitConfig(juliangAppId, "app");
            initConfig.setUriConfig(0);
            initConfig.setImeiEnable(false);
            initConfig.setAutoTrackEnabled(false);
            initConfig.setLogEnable(false);
            initConfig.setOaidEnabled(true);
            AppLog.setEncryptAndCompress(true);
            initConfig.setEnablePlay(true);
            IAppLogInstance appLogInstance = AppLog.newInstance();
            BDConvert.getInstance().init(cxt, appLogInstance);
            AppLog.init(cxt, initConfig);
            try {
                // getIdentifier declares JSONException, which is rethrown unchecked because this
                // method declares none.
                getIdentifier(in, cxt, myappid_o);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            // Because of this return, the request below runs only when no app id is stored, so a
            // stored id is never refreshed.
            return;
        }

        OkHttpClient client = new OkHttpClient();
        // 创建请求体
        FormBody requestBody = new FormBody.Builder().build();

        // 创建请求
        Request request = new Request.Builder().url(apiBase() + "/openapi/getOaidCert").addHeader("appid", myappid_o).post(requestBody).build();

        // Each outcome of this request either leads to getIdentifier on success or is reported
        // through invokError, with 401 for failures and the server's result value otherwise.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Here failures, HTTP ones too, are reported as 401, not the 400 used elsewhere.
                try {
                    invokError("获取OAID证书失败", 401);
                } catch (JSONException ex) {
                    throw new RuntimeException(ex);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(response.body().string());
                    } catch (JSONException e) {
                        onFailure(call, new IOException(e));
                        return;
                    }
                    int result;
                    try {
                        result = jsonObject.getInt("result");
                    } catch (JSONException e) {
                        onFailure(call, new IOException(e));
                        return;
                    }
                    if (result == 1) {
                        String juliangAppid = "";
                        try {
                            // The JSON field is juliangAppid while the preference key is
                            // juliangAppId; the read at the top of this method uses the preference
                            // spelling, so the two must stay distinct.
                            juliangAppid = jsonObject.getJSONObject("data").getString("juliangAppid");
                        } catch (JSONException e) {
                            onFailure(call, new IOException(e));
                            return;
                        }

                        // An empty id counts as a failure, is reported as 401 like a failed
                        // request, and is not stored.
                        if (juliangAppid.length() > 0) {
                            SharedPreferences sharedPreferences = cxt.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("juliangAppId", juliangAppid);
                            editor.apply();
                            InitConfig initConfig = new InitConfig(juliangAppid, "app");
                            initConfig.setUriConfig(0);
                            initConfig.setImeiEnable(false);
                            initConfig.setAutoTrackEnabled(false);
                            initConfig.setLogEnable(false);
                            AppLog.setEncryptAndCompress(true);
                            initConfig.setOaidEnabled(true);
                            initConfig.setEnablePlay(true);
                            IAppLogInstance appLogInstance = AppLog.newInstance();
                            BDConvert.getInstance().init(cxt, appLogInstance);
                            AppLog.init(cxt, initConfig);
                            try {
                                getIdentifier(in, cxt, myappid_o);
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        } else {
                            try {
                                invokError("获取OAID证书失败", 401);
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    } else {
                        try {
                            invokError("获取失败", result);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                } else {
                    // Closed unread, as in getZs.
                    response.close();
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
            }
        });
    }


    /**
     * Sets the shared fields, then picks one of three paths from preferences. On a first run
     * nothing is cached: getZs(true) fetches and stores the certificate, getOaidReal starts the
     * SDK, onSupport stores the OAID, and requestIdentifier stores the identifier and calls
     * invokSuccess. On a later run the stored identifier is reported at once, followed only by a
     * silent certificate refresh.
     */
    public void getIdentifier(OAIDInterface in, Context cxt, String myappid_o) throws JSONException {
        inter = in;
        context = cxt;
        myappid = myappid_o;
        SharedPreferences sharedPreferences = cxt.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
        String identifier = sharedPreferences.getString("identifier", "");
        // Once an identifier is stored it is reported on every call and never requested from the
        // server again.
        if (identifier.length() > 0) {
            invokSuccess(identifier);
            // Runs after the success report; its failures stay silent because isget is false.
            getZs(false, myappid_o, cxt);
            return;
        } else {
            String zhengshu = sharedPreferences.getString("zhengshu", "");
            if (zhengshu.length() > 0) {
                // The SDK starts with the cached certificate, while getZs(false) only replaces the
                // cache for later calls.
                getOaidReal(zhengshu, cxt);
                getZs(false, myappid_o, cxt);
                return;
            }
        }
        getZs(true, myappid_o, cxt);
    }

    @Override
    public void onSupport(IdSupplier idSupplier) {
        // A null supplier and an empty OAID both end as code 10002, the same code as an SDK Error
        // in getOaidReal.
        if (idSupplier == null) {
            try {
                invokError("sdk调用失败", 10002);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            return;
        }

        String OAID = idSupplier.getOAID();

        SharedPreferences sharedPreferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        if (OAID.length() == 0) {
            try {
                invokError("sdk调用失败", 10002);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            return;
        }

        // Nothing is written unless the OAID is non-empty; it is saved with apply, which writes in
        // the background, before the server request starts.
        editor.putString("oaid", OAID);
        editor.apply();

        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        requestIdentifier(OAID, android_id);
    }


    /**
     * Posts the OAID, ANDROID_ID and package name as a form with the stored appid header. On
     * result 1 the data string is cached as the identifier and reported; every other outcome
     * reaches the listener as an error.
     */
    public void requestIdentifier(String OAID, String android_id) {

        OkHttpClient client = new OkHttpClient();

        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        formBodyBuilder.add("oaid", OAID);
        formBodyBuilder.add("android_id", android_id);
        formBodyBuilder.add("package_name", context.getPackageName());


        FormBody requestBody = formBodyBuilder.build();
        Request request = new Request.Builder().url(apiBase() + "/openapi/getIdentifier").addHeader("appid", myappid).post(requestBody).build();

        // Transport failures, non-2xx statuses and unreadable or incomplete bodies all arrive here
        // and are reported as 400.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                try {
                    invokError("服务端异常，请联系客服", 400);
                } catch (JSONException ex) {
                    throw new RuntimeException(ex);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(response.body().string());
                    } catch (JSONException e) {
                        onFailure(call, new IOException(e));
                        return;
                    }
                    int result = 0;
                    try {
                        result = jsonObject.getInt("result");
                    } catch (JSONException e) {
                        onFailure(call, new IOException(e));
                        return;
                    }
                    if (result == 1) {
                        try {
                            // A missing data field throws here, and the outer catch turns it into
                            // the 400 failure before anything is stored.
                            String identifier = jsonObject.getString("data");
                            SharedPreferences sharedPreferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // Stored before it is reported, so later getIdentifier calls answer
                            // from the cache without contacting the server.
                            editor.putString("identifier", identifier);
                            editor.apply();
                            try {
                                invokSuccess(identifier);
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        } catch (JSONException e) {
                            onFailure(call, new IOException(e));
                        }
                    } else {
                        try {
                            invokError("获取失败", result);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                } else {
                    response.close();
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
            }
        });
    }


}
