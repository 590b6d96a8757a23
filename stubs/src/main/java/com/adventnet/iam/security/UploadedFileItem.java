// Stand-in for the application framework's security-filter upload item (not served by any registry):
// one file part of a multipart request, stored in a temporary file by SecurityRequestWrapper.
package com.adventnet.iam.security;

import java.io.File;

public class UploadedFileItem {

    private final String fieldName;
    private final String fileName;
    private final String contentType;
    private final File uploadedFile;
    private final long fileSize;

    public UploadedFileItem(String fieldName, String fileName, String contentType, File uploadedFile, long fileSize) {
        this.fieldName = fieldName;
        this.fileName = fileName;
        this.contentType = contentType;
        this.uploadedFile = uploadedFile;
        this.fileSize = fileSize;
    }

    /** Name of the form field the file came in. */
    public String getFieldName() {
        return fieldName;
    }

    /** File name as the browser sent it, without any folder part. */
    public String getFileName() {
        return fileName;
    }

    public String getContentType() {
        return contentType;
    }

    /** The temporary file holding the uploaded bytes. */
    public File getUploadedFile() {
        return uploadedFile;
    }

    /** Size of the upload in bytes. */
    public long getFileSize() {
        return fileSize;
    }
}
