/*
 * Serves a file for GET /download?path=..., streaming it as an attachment only when its real path
 * lies inside Constance.fileDirectory, and answering 403 otherwise.
 */
package com.solratix.transcriptsplugin_filemannagertool.share.handler;

import com.yanzhenjie.andserver.RequestHandler;
import com.yanzhenjie.andserver.RequestMethod;
import com.yanzhenjie.andserver.annotation.RequestMapping;
import com.solratix.transcriptsplugin_filemannagertool.utils.Constance;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;

import org.apache.httpcore.HttpException;
import org.apache.httpcore.HttpRequest;
import org.apache.httpcore.HttpResponse;
import org.apache.httpcore.entity.FileEntity;
import org.apache.httpcore.protocol.HttpContext;

public class FileDownLoadHandler implements RequestHandler {

    @RequestMapping(method = RequestMethod.GET)
    public void handle(HttpRequest httpRequest, HttpResponse httpResponse, HttpContext httpContext)
            throws HttpException, IOException {

        final String originUrl = httpRequest.getRequestLine().getUri();
        // Strips the fixed "/download?path=" prefix (15 characters) and URL-decodes the rest, so
        // "/download?path=%2Fbase%2Fa.txt" gives "/base/a.txt".
        final String path = URLDecoder.decode(originUrl.substring("/download?path=".length(), originUrl.length()), "utf-8");
        final File file = new File(path);
        if (!isInsideBase(file)) {
            // A 403 is also returned before the service has set a directory, because the check
            // then returns false.
            httpResponse.setStatusCode(403);
            return;
        }
        final FileEntity fileEntity = new FileEntity(file);
        httpResponse.setHeader("Content-Disposition", "attachment;filename=" + path);
        httpResponse.setEntity(fileEntity);
    }

    /**
     * Same containment rule as the other handlers: both sides are canonicalised and base gets a
     * trailing separator so sibling directories sharing a prefix do not match.
     */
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
