/*
 * Supplies documents by base-directory-relative string path, along with their input encoding.
 */
package com.belbelio.pm;

import com.belbelio.pm.doc.DocumentNotFoundException;

public interface DocumentSource {

    public String getInputEncoding();

    public Document getDocument(String basedirRelativePath)
            throws DocumentNotFoundException;

}
