/*
 * Answers a GET with a small JavaScript statement that assigns app name, version and the current
 * Constance.locale to a variable, so a page can load it as a script. Name and version are fixed
 * when the handler is built.
 */
package com.solratix.transcriptsplugin_filemannagertool.share.handler;

import com.alibaba.fastjson.JSONObject;
import com.yanzhenjie.andserver.RequestHandler;
import com.yanzhenjie.andserver.RequestMethod;
import com.yanzhenjie.andserver.annotation.RequestMapping;
import com.solratix.transcriptsplugin_filemannagertool.utils.Constance;

import java.io.IOException;

import org.apache.httpcore.HttpException;
import org.apache.httpcore.HttpRequest;
import org.apache.httpcore.HttpResponse;
import org.apache.httpcore.entity.StringEntity;
import org.apache.httpcore.protocol.HttpContext;

public class AppNameHandler implements RequestHandler {


    String appName;
    String version;

    public AppNameHandler(String appName, String version) {
        this.appName = appName;
        this.version = version;
    }

    @RequestMapping(method = RequestMethod.GET)
    public void handle(HttpRequest httpRequest, HttpResponse httpResponse, HttpContext httpContext)
            throws HttpException, IOException {

        final JSONObject appInfo = new JSONObject();
        appInfo.put("appName", appName);
        appInfo.put("version", version);
        appInfo.put("locale", Constance.locale);
        // Produces for example let appinfo={"appName":"Notes","version":"1.0","locale":"en"}.
        final String json = "let appinfo=" + JSONObject.toJSONString(appInfo);
        final StringEntity entity = new StringEntity(json, "utf-8");

        httpResponse.setEntity(entity);
        httpResponse.setHeader("Content-Type", "text/html;charset=utf-8");
    }
}
