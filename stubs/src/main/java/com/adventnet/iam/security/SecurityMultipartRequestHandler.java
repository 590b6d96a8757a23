// Stand-in for the application framework's Struts multipart handler (not served by any registry): the
// security filter has already read the request's file parts (SecurityRequestWrapper), so the form beans'
// FormFile properties are filled from those files instead of from the consumed request body; the text
// fields stay the request's parameters.
package com.adventnet.iam.security;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionServlet;
import org.apache.struts.upload.FormFile;
import org.apache.struts.upload.MultipartRequestHandler;

public class SecurityMultipartRequestHandler implements MultipartRequestHandler {

    private ActionServlet servlet;
    private ActionMapping mapping;
    private final Hashtable<String, Object> fileElements = new Hashtable<>();

    @Override
    public void setServlet(ActionServlet servlet) {
        this.servlet = servlet;
    }

    @Override
    public void setMapping(ActionMapping mapping) {
        this.mapping = mapping;
    }

    @Override
    public ActionServlet getServlet() {
        return servlet;
    }

    @Override
    public ActionMapping getMapping() {
        return mapping;
    }

    /** Takes the files that the security filter read from the request (none when it did not wrap it). */
    @Override
    public void handleRequest(HttpServletRequest request) throws ServletException {
        ServletRequest r = request;
        while (!(r instanceof SecurityRequestWrapper) && r instanceof ServletRequestWrapper) {
            r = ((ServletRequestWrapper) r).getRequest();
        }
        if (r instanceof SecurityRequestWrapper) {
            for (UploadedFileItem item : ((SecurityRequestWrapper) r).getMultipartFiles()) {
                if (!fileElements.containsKey(item.getFieldName())) {
                    fileElements.put(item.getFieldName(), new UploadedFormFile(item));
                }
            }
            // A file field sent with no file chosen (empty file name) is no upload, yet the form gets an
            // empty FormFile for it, as a browser sends the part.
            try {
                for (Part part : request.getParts()) {
                    if ("".equals(part.getSubmittedFileName()) && !fileElements.containsKey(part.getName())) {
                        fileElements.put(part.getName(), new UploadedFormFile(new UploadedFileItem(part.getName(), "", part.getContentType(), null, 0)));
                    }
                }
            } catch (IOException e) {
                throw new ServletException(e);
            }
        }
    }

    @Override
    public Hashtable getTextElements() {
        return new Hashtable<String, Object>();
    }

    @Override
    public Hashtable getFileElements() {
        return fileElements;
    }

    @Override
    public Hashtable getAllElements() {
        return new Hashtable<String, Object>(fileElements);
    }

    @Override
    public void rollback() {
        fileElements.clear();
    }

    @Override
    public void finish() {
        fileElements.clear();
    }

    /** A FormFile over an uploaded file of the security filter. */
    private static final class UploadedFormFile implements FormFile {
        private final UploadedFileItem item;
        private String contentType;
        private String fileName;
        private int fileSize;

        UploadedFormFile(UploadedFileItem item) {
            this.item = item;
            this.contentType = item.getContentType();
            this.fileName = item.getFileName();
            this.fileSize = (int) item.getFileSize();
        }

        @Override
        public String getContentType() {
            return contentType;
        }

        @Override
        public void setContentType(String contentType) {
            this.contentType = contentType;
        }

        @Override
        public int getFileSize() {
            return fileSize;
        }

        @Override
        public void setFileSize(int fileSize) {
            this.fileSize = fileSize;
        }

        @Override
        public String getFileName() {
            return fileName;
        }

        @Override
        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        @Override
        public byte[] getFileData() throws IOException {
            return item.getUploadedFile() == null ? new byte[0] : Files.readAllBytes(item.getUploadedFile().toPath());
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return new ByteArrayInputStream(getFileData());
        }

        @Override
        public void destroy() {
            // the security filter's temporary file goes away when the request ends
        }
    }
}
