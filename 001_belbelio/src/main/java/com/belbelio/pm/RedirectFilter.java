/*
 * Redirect filter that reads its properties from a DocumentManager document and reloads them only
 * when that document changes; before the inherited filtering runs, it sets the request encoding to
 * the manager's output encoding.
 */
package com.belbelio.pm;

import com.belbelio.libs.http.AbstractRedirectFilter;
import com.belbelio.libs.util.Path;
import com.belbelio.pm.doc.DocumentNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RedirectFilter extends AbstractRedirectFilter {

    /**
     * Last-modified time of the document the current properties came from; 0 when the document was
     * missing.
     */
    private long _lastModified;

    @Override
    protected void doHttpFilter(
            HttpServletRequest req, HttpServletResponse res, FilterChain chain)
            throws IOException, ServletException {
        // Must come before super.doHttpFilter, because the encoding only affects parameters that
        // are read after it is set.
        req.setCharacterEncoding(getDocumentManager().getOutputEncoding());
        super.doHttpFilter(req, res, chain);
    }

    protected void adjustProperties(String propertiesPath) throws IOException {
        try {
            Document doc = getDocumentManager().getDocument(
                    new Path(propertiesPath));
            // Reloads when no properties are loaded yet or the document is newer; a ".xml" suffix
            // selects the XML format.
            if ((_properties == null) || (doc.getLastModified() > _lastModified)) {
		        _properties = new Properties();
                _lastModified = doc.getLastModified();
                InputStream in = doc.getInputStream();
                try {
                    if (propertiesPath.endsWith(".xml")) {
                        _properties.loadFromXML(in);
                    }
                    else {
                        _properties.load(in);
                    }
                }
                finally {
                    in.close();
                }
            }
		} catch (DocumentNotFoundException e) {
		    // A missing document gives empty properties and a time of 0, so the document is loaded
		    // once it appears with a positive time.
		    _properties = new Properties();
            _lastModified = 0;
        }
    }

    private DocumentManager getDocumentManager() {
        return Factory.getDocumentManager(getServletContext());
    }

}
