package com.belbelio.pm.doc;

import com.belbelio.pm.Document;

import java.io.File;

import org.springframework.beans.factory.InitializingBean;

/**
 * Extends {@link SimpleWebappDocumentSource}, delivering static content directly
 * from the file system if possible (if 'getRealPath' works).
 *
 * <p>
 * Supports inline welcome files. This means if a path within the servlet
 * context points to a directory, the first file within this directory having
 * the welcome file name (<em>index</em> by default, case sensitive) is
 * returned using a DirectoryRequestException with the respective sub-path.
 *
 */
public class WebappDocumentSource extends SimpleWebappDocumentSource
		implements InitializingBean {

	private FileDocumentSource _fileDocumentSource;


	@Override
	public void afterPropertiesSet() throws Exception {
		// The servlet context must be set by now. When the webapp has a real path, lookups go to
		// the file system with the encoding and index name as set at this point; later setter
		// calls do not reach it.
		String webappBasePath = getServletContext().getRealPath("/");
		if (webappBasePath != null) {
		  if (webappBasePath.endsWith("/")) {
		    webappBasePath = webappBasePath.substring(0, webappBasePath.length() - 1);
		  }
		  _log.debug("Using document root: " + webappBasePath);
			_fileDocumentSource = new FileDocumentSource(_log);
			_fileDocumentSource.setDocumentRoot(new File(webappBasePath));
			_fileDocumentSource.setInputEncoding(getInputEncoding());
      _fileDocumentSource.setIndexFileName(getIndexFileName());
		}
	}


	@Override
	public Document getDocument(String path) throws DocumentNotFoundException {
		// File system lookups follow FileDocumentSource rules, which also cover directories
		// without a trailing slash and dotted index names.
		if (_fileDocumentSource != null) {
			return _fileDocumentSource.getDocument(path);
		} else {
			return super.getDocument(path);
		}
	}
}
