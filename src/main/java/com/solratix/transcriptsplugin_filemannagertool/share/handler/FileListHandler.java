/*
 * Returns a JSON array describing the contents of the shared directory in Constance.fileDirectory.
 * FileUtils.listFiles fills the list, and fastjson serialises each MyFile entry.
 */
package com.solratix.transcriptsplugin_filemannagertool.share.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.yanzhenjie.andserver.RequestHandler;
import com.solratix.transcriptsplugin_filemannagertool.share.domain.MyFile;
import com.solratix.transcriptsplugin_filemannagertool.utils.Constance;
import com.solratix.transcriptsplugin_filemannagertool.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.httpcore.HttpException;
import org.apache.httpcore.HttpRequest;
import org.apache.httpcore.HttpResponse;
import org.apache.httpcore.entity.StringEntity;
import org.apache.httpcore.protocol.HttpContext;

public class FileListHandler implements RequestHandler {

    @Override
    public void handle(HttpRequest httpRequest, HttpResponse httpResponse, HttpContext httpContext)
            throws HttpException, IOException {

        final ArrayList<MyFile> list = new ArrayList<MyFile>();
        // The File constructor throws NullPointerException if no directory has been set yet.
        final File dir = new File(Constance.fileDirectory);

        FileUtils.listFiles(list, dir);

        final JSONArray jsonArray = new JSONArray();
        // Copying into a JSONArray lets fastjson write the entries as a plain JSON array, for
        // example [] for an empty directory.
        jsonArray.addAll(list);
        final String json = JSON.toJSONString(jsonArray);
        final StringEntity entity = new StringEntity(json, "utf-8");

        httpResponse.setEntity(entity);
        httpResponse.setHeader("Content-Type", "application/json;charset=utf-8");
    }
}
