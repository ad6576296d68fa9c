/*
 * Strategy that writes a resolved Document of a given MIME type to the response; ContentServlet
 * chooses one per request from its handler map by that MIME type.
 */
package com.belbelio.pm.doc;

import com.belbelio.libs.licensekey.InvalidLicenseException;
import com.belbelio.pm.Document;
import com.belbelio.pm.PortalException;
import com.belbelio.pm.PortalUrl;
import com.belbelio.pm.util.HttpResponse;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

public interface ContentHandler {

  void writeDocument(Document document, String mimeType, HttpServletRequest request,
      HttpResponse response, PortalUrl url) throws PortalException, InvalidLicenseException,
      IOException;

}
