/*
 * Adapts a commons-fileupload FileItem to the container's Upload interface by passing each call
 * straight through. The filename is the name reported by the client, and getBytes returns the
 * whole content in memory.
 */
package com.belbelio.pm.portlet.request;

import com.belbelio.pm.portlet.Upload;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.fileupload.FileItem;

public class FileItemUpload implements Upload {

    private FileItem _item;

    public FileItemUpload(FileItem item) {
        _item = item;
    }

    public String getFieldname() {
        return _item.getFieldName();
    }

    public String getFilename() {
        return _item.getName();
    }

    public byte[] getBytes() {
        return _item.get();
    }

    public InputStream getInputStream() throws IOException {
        return _item.getInputStream();
    }

    public String getContentType() {
        return _item.getContentType();
    }

    /**
     * Frees the item's storage, including any temporary file. Content should be read before this
     * is called.
     */
    public void delete() {
        _item.delete();
    }
}
