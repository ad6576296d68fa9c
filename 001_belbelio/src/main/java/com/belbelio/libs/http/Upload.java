package com.belbelio.libs.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * One uploaded file of a multipart request, readable as a stream and typed by the content type
 * the client sent.
 */
public interface Upload extends com.belbelio.libs.web.Upload {

    InputStream getInputStream() throws IOException;

    String getContentType();
}
