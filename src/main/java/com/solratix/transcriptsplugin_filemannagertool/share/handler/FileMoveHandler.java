/*
 * Renames a file from a POST body of the form oldPath=...&newPath=..., keeping it in its current
 * folder, and answers 403 unless both old and new paths resolve inside Constance.fileDirectory.
 * The move itself is left to FileUtils.moveFile.
 */
package com.solratix.transcriptsplugin_filemannagertool.share.handler;

import com.yanzhenjie.andserver.RequestHandler;
import com.yanzhenjie.andserver.RequestMethod;
import com.yanzhenjie.andserver.annotation.RequestMapping;
import com.yanzhenjie.andserver.util.HttpRequestParser;
import com.solratix.transcriptsplugin_filemannagertool.utils.Constance;
import com.solratix.transcriptsplugin_filemannagertool.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;

import org.apache.httpcore.HttpException;
import org.apache.httpcore.HttpRequest;
import org.apache.httpcore.HttpResponse;
import org.apache.httpcore.entity.StringEntity;
import org.apache.httpcore.protocol.HttpContext;

public class FileMoveHandler implements RequestHandler {

    @RequestMapping(method = RequestMethod.POST)
    public void handle(HttpRequest httpRequest, HttpResponse httpResponse, HttpContext httpContext)
            throws HttpException, IOException {

        final String content = HttpRequestParser.getContentFromBody(httpRequest);
        // The whole body is decoded before splitting, so an encoded "&newPath=" inside the old
        // path would be taken as the separator.
        final String json = URLDecoder.decode(content, "utf-8");
        final String oldPath = json.substring("oldPath=".length(), json.indexOf("&newPath="));
        final String newPathName = json.substring(json.lastIndexOf("&newPath=") + "&newPath=".length());
        // The new name is appended to the old path's folder with no separator added, so oldPath
        // "/base/a/x.txt" and newPath "/y.txt" give "/base/a/y.txt".
        final String newPath = oldPath.substring(0, oldPath.lastIndexOf("/")) + newPathName;
        // Both ends are checked so a file can neither be taken from nor placed outside the shared
        // directory.
        if (!isInsideBase(new File(oldPath)) || !isInsideBase(new File(newPath))) {
            httpResponse.setStatusCode(403);
            return;
        }
        FileUtils.moveFile(oldPath, newPath);
        // On success the body is the text "200", not JSON.
        final StringEntity entity = new StringEntity("200", "utf-8");
        httpResponse.setEntity(entity);
    }

    private static boolean isInsideBase(File file) throws IOException {
        final String base = Constance.fileDirectory;
        if (base == null) {
            return false;
        }
        String basePath = new File(base).getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }
}
