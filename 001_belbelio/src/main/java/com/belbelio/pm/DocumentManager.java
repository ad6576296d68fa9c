/*
 * Looks up documents by base-directory-relative Path, throwing DocumentNotFoundException when none
 * exists, and reports the output encoding.
 */
package com.belbelio.pm;

import com.belbelio.libs.util.Path;
import com.belbelio.pm.doc.DocumentNotFoundException;

public interface DocumentManager {

    public String getOutputEncoding();

    public Document getDocument(Path basedirRelativePath)
            throws DocumentNotFoundException;

}
