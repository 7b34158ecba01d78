/*
 * Handles a POST that deletes one file whose path is sent in the body, but only when that path
 * resolves inside the shared directory held in Constance.fileDirectory. On success the optional
 * DeleteCallBack is told the path, and the client always gets an empty JSON object.
 */
package com.solratix.transcriptsplugin_filemannagertool.share.handler;

import com.yanzhenjie.andserver.RequestHandler;
import com.yanzhenjie.andserver.RequestMethod;
import com.yanzhenjie.andserver.annotation.RequestMapping;
import com.yanzhenjie.andserver.util.HttpRequestParser;
import com.solratix.transcriptsplugin_filemannagertool.utils.Constance;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;

import org.apache.httpcore.HttpException;
import org.apache.httpcore.HttpRequest;
import org.apache.httpcore.HttpResponse;
import org.apache.httpcore.entity.StringEntity;
import org.apache.httpcore.protocol.HttpContext;

public class FileDeleteHandler implements RequestHandler {

    public interface DeleteCallBack {
        void onDelete(String path);
    }

    DeleteCallBack deleteCallBack;

    public void setDeleteCallBack(DeleteCallBack callBack) {
        deleteCallBack = callBack;
    }

    @RequestMapping(method = RequestMethod.POST)
    public void handle(HttpRequest httpRequest, HttpResponse httpResponse, HttpContext httpContext)
            throws HttpException, IOException {

        final String content = HttpRequestParser.getContentFromBody(httpRequest);
        // The body is expected to be "path?" followed by a URL-encoded path; the first five
        // characters are dropped without being checked, and a body shorter than that makes
        // substring throw.
        final String path = URLDecoder.decode(content.substring("path?".length(), content.length()), "utf-8");
        final File file = new File(path);
        // Short-circuit order means delete runs only after the path check passes; a missing file
        // or a failed delete also gives false.
        boolean deleteResult = isInsideBase(file) && file.delete();
        if (deleteResult) {
            if(deleteCallBack != null)
                deleteCallBack.onDelete(path);
        }

        // The reply is the same whether or not anything was deleted.
        final StringEntity entity = new StringEntity("{}", "utf-8");
        httpResponse.setEntity(entity);
        httpResponse.setHeader("Content-Type", "text/html;charset=utf-8");
    }

    /**
     * Canonical paths resolve ".." and symbolic links, so "/base/../etc/x" is judged by where it
     * really points; the trailing separator stops "/base2/x" from matching base "/base".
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
