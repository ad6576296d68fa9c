/*
 * Field for a file sent in a multipart portlet request: update takes the named upload from the
 * PmActionRequest, keeps the file name without its path as the field value and wraps the upload as
 * a read-only DataSource. Emptiness, and so the mandatory check, follows the file name.
 */
package com.belbelio.libs.web.form;

import com.belbelio.libs.http.Upload;
import com.belbelio.pm.portlet.PmActionRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.portlet.ActionRequest;

public class FileUploadField extends AbstractValueField {

    // ------------------------------------------------------------------------
    private UploadDataSource _data = null;
    
    // ------------------------------------------------------------------------
    public FileUploadField(String name, boolean mandatory) {
        super("file", name, mandatory);
    }

    // ------------------------------------------------------------------------
    protected void update(ActionRequest request) {
        // The request must be a PmActionRequest; any other ActionRequest fails the cast.
        Upload upload = ((PmActionRequest) request).getUpload(getName());
        // When no upload or an empty file name arrives, the value and data source from an earlier
        // init are left as they were.
        if (upload != null && upload.getFilename().length() > 0) {
            _value = getFilename(upload);
            _data = new UploadDataSource(upload);
        }
    }

    // ------------------------------------------------------------------------
    public InputStream getInputStream() throws IOException {
        // Null until a file has been received.
        return _data == null ? null : _data.getInputStream();
    }
    
    // ------------------------------------------------------------------------
    public DataSource getDataSource() {
        return _data;
    }
    // ------------------------------------------------------------------------
    private String getFilename(Upload upload) {
        return removePath(upload.getFilename());
    }

    // ------------------------------------------------------------------------
    static String removePath(String filename) {
        if (filename == null) {
            return null;
        }
        // Takes whichever separator comes last, so both "C:\docs\a.txt" and "/home/a.txt" give
        // "a.txt"; a name ending in a separator gives an empty string.
        int index = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
        return index == -1 ? filename : filename.substring(index + 1);
    }

    // ------------------------------------------------------------------------
    private class UploadDataSource implements DataSource {

        private final Upload _upload;

        // --------------------------------------------------------------------
        public UploadDataSource(Upload upload) {
            _upload = upload;
        }

        // --------------------------------------------------------------------
        public String getName() {
            // Inner class, so the name follows the outer field's current value, including any
            // later setValue.
            return FileUploadField.this.getValue();
        }

        // --------------------------------------------------------------------
        public InputStream getInputStream() throws IOException {
            return _upload.getInputStream();
        }

        // --------------------------------------------------------------------
        public OutputStream getOutputStream() {
            // Read-only: the upload cannot be written through this source.
            throw new UnsupportedOperationException();
        }

        // --------------------------------------------------------------------
        public String getContentType() {
            return _upload.getContentType();
        }

    }

}
