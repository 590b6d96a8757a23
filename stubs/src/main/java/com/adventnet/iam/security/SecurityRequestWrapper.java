// Stand-in for the application framework's security-filter request wrapper (not served by any registry):
// wraps an HttpServletRequest and reads the file parts of a multipart request with the Servlet 4 API
// (request.getParts()) into temporary files, which go away when the request ends.
package com.adventnet.iam.security;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.Part;

public class SecurityRequestWrapper extends HttpServletRequestWrapper {

    private static final Logger LOGGER = Logger.getLogger(SecurityRequestWrapper.class.getName());

    private final List<UploadedFileItem> files = new ArrayList<UploadedFileItem>();

    /**
     * Reads the file parts at once when the request is multipart, so that they are kept even when a
     * later reader (such as the Struts multipart handler) finds the body already consumed.
     */
    public SecurityRequestWrapper(HttpServletRequest request) throws IOException, ServletException {
        super(request);
        if (isMultipart(request)) {
            for (Part part : request.getParts()) {
                String fileName = part.getSubmittedFileName();
                if (fileName == null || fileName.isEmpty()) {
                    continue;
                }
                // Some browsers send the full client path; only the last name is kept.
                fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
                File stored = File.createTempFile("upload-", ".tmp");
                try (InputStream in = part.getInputStream()) {
                    Files.copy(in, stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                files.add(new UploadedFileItem(part.getName(), fileName, part.getContentType(), stored, stored.length()));
            }
        }
    }

    private static boolean isMultipart(HttpServletRequest request) {
        String type = request.getContentType();
        return type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/");
    }

    /** All uploaded files of the request, in the order they came. */
    public List<UploadedFileItem> getMultipartFiles() {
        return Collections.unmodifiableList(files);
    }

    /** The first file uploaded under the given field name, or null. */
    public UploadedFileItem getMultipartParameter(String name) {
        for (UploadedFileItem item : files) {
            if (item.getFieldName().equals(name)) {
                return item;
            }
        }
        return null;
    }

    /** Every file uploaded under the given field name (empty when there is none). */
    public List<UploadedFileItem> getMultipartParameters(String name) {
        List<UploadedFileItem> result = new ArrayList<UploadedFileItem>();
        for (UploadedFileItem item : files) {
            if (item.getFieldName().equals(name)) {
                result.add(item);
            }
        }
        return result;
    }

    /** Deletes the temporary files; called by SecurityFilter when the request is done. */
    void cleanup() {
        for (UploadedFileItem item : files) {
            File file = item.getUploadedFile();
            if (file.exists() && !file.delete()) {
                LOGGER.log(Level.FINE, "Could not delete upload file {0}", file);
            }
        }
    }
}
