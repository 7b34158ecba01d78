/*
 * Receives a multipart POST and writes each uploaded file under Constance.fileDirectory, at the
 * sub-path given by a "path" form field. Each target is checked to resolve inside that directory
 * before writing. If every part succeeds the client gets "{}" and the optional UploadCallBack is
 * told the last written file; any failure gives an errCode reply and no callback.
 */
package com.solratix.transcriptsplugin_filemannagertool.share.handler;

import com.yanzhenjie.andserver.RequestHandler;
import com.yanzhenjie.andserver.RequestMethod;
import com.yanzhenjie.andserver.annotation.RequestMapping;
import com.yanzhenjie.andserver.upload.HttpFileUpload;
import com.solratix.transcriptsplugin_filemannagertool.utils.Constance;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.httpcore.HttpException;
import org.apache.httpcore.HttpRequest;
import org.apache.httpcore.HttpResponse;
import org.apache.httpcore.entity.StringEntity;
import org.apache.httpcore.protocol.HttpContext;

public class FileUploadHandler implements RequestHandler {

    public interface UploadCallBack {
        void onUpload(String path);
    }

    UploadCallBack uploadCallBack;

    public void setUploadCallBack(UploadCallBack callBack) {
        uploadCallBack = callBack;
    }

    @RequestMapping(method = RequestMethod.POST)
    public void handle(HttpRequest httpRequest, HttpResponse httpResponse, HttpContext httpContext)
            throws HttpException, IOException {

        final File tempFile = new File(Constance.fileDirectory);
        // Parts up to 10 MiB (10 * 1024 * 1024 bytes) are held in memory; larger ones are buffered
        // as temporary files in the shared directory itself.
        DiskFileItemFactory factory = new DiskFileItemFactory(10 * 1024 * 1024, tempFile);
        HttpFileUpload upload = new HttpFileUpload(factory);
        boolean status = false;
        String filePath = null;
        try {
            final List<FileItem> fileItems = upload.parseRequest(httpRequest);
            final Iterator<FileItem> iter = fileItems.iterator();
            // Parts are read in request order, so the "path" field applies only to file parts that
            // come after it; with no such field files land directly under the shared directory.
            String path = "";
            while (iter.hasNext()) {
                final FileItem item = iter.next();
                /**
                 * 普通表单
                 */
                if (item.isFormField()) {
                    if ("path".equals(item.getFieldName())) {
                        path = item.getString();
                        continue;
                    }
                    continue;
                }
                final String name = item.getFieldName();
                final long size = item.getSize();
                final String type = item.getContentType();
                // For example path "docs" and file name "a.txt" give "docs/a.txt", resolved
                // relative to the shared directory on the next lines.
                final String f = path + "/" + item.getName();
                System.out.println("上传的参数，文件大小：" + size + "字节,文件名：" + f + "，类型：" + type + "，表单名字：" + name);
                final File saveFile = new File(tempFile, f);
                String basePath = tempFile.getCanonicalPath();
                if (!basePath.endsWith(File.separator)) {
                    basePath = basePath + File.separator;
                }
                // The canonical check rejects names like "../x" that would escape the directory,
                // and throwing sends control to the catch so the whole request is reported as
                // failed.
                if (!saveFile.getCanonicalPath().startsWith(basePath)) {
                    throw new IOException("Invalid file path: " + f);
                }
                // Overwritten by each file part, so only the last written file reaches the
                // callback.
                filePath = saveFile.getAbsolutePath();
                item.write(saveFile);
                status = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Files written before the failing part stay on disk even though the reply reports an
            // error.
            status = false;
        }

        if (status) {
            httpResponse.setEntity(new StringEntity("{}", "utf-8"));
            // The callback runs only after the response entity is set and only on full success.
            if (uploadCallBack != null) uploadCallBack.onUpload(filePath);
        } else {
            httpResponse.setEntity(new StringEntity("{\"errCode\":\"1\"}", "utf-8"));
        }

        httpResponse.setHeader("Content-Type", "text/html;charset=utf-8");
    }
}
