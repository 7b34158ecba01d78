// Stand-in for AndServer 1.x (not served): multipart upload parsing, handed on to commons-fileupload.
package com.yanzhenjie.andserver.upload;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.UploadContext;
import org.apache.httpcore.HttpRequest;

import java.io.InputStream;
import java.util.List;

public class HttpFileUpload extends FileUpload {
    public HttpFileUpload(FileItemFactory factory) {
        super(factory);
    }

    public List<FileItem> parseRequest(HttpRequest request) throws FileUploadException {
        return parseRequest(new UploadContext() {
            @Override
            public long contentLength() {
                String length = request.getHeader("Content-Length");
                return length == null ? -1 : Long.parseLong(length);
            }

            @Override
            public String getCharacterEncoding() {
                return "utf-8";
            }

            @Override
            public String getContentType() {
                return request.getHeader("Content-Type");
            }

            @Override
            @Deprecated
            public int getContentLength() {
                return (int) contentLength();
            }

            @Override
            public InputStream getInputStream() {
                return request.getContent();
            }
        });
    }
}
