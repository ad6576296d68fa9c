package com.belbelio.pm.doc;

import com.belbelio.libs.fileutil.ReaderInputStream;
import com.belbelio.pm.Document;
import com.belbelio.pm.DocumentSource;
import com.belbelio.pm.util.RequestUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletContext;

import org.springframework.web.context.ServletContextAware;

/**
 * Delegates the loading of documents to a list of sources, which are
 * defined by the <code>sources</code> property. The first source to
 * provide a document is used.
 */
public class SequencialDocumentSource implements DocumentSource, ServletContextAware {

	private List<DocumentSource> _sources = Collections.emptyList();
	private String _inputEncoding;
	private ServletContext _context;
	
	/**  
	 * Set which encoding all sources uses, 
	 * if a text document is returned with a different encoding, it is recoded.
	 */
	public void setInputEncoding(String inputEncoding) {
		_inputEncoding = inputEncoding;
	}

	/**
	 * Set the sources to query when getting a document.
	 */
	public void setSources(List<DocumentSource> sources) {
		_sources = sources;
	}
	
	@Override
	public void setServletContext(ServletContext context) {
    _context = context;
  }
	
  @Override
	public Document getDocument(String path)
			throws DocumentNotFoundException {
		// With no sources set, the list is empty and every lookup ends as not found.
		for (DocumentSource source : _sources) {
			try {
			  Document document = source.getDocument(path);
			  String sourceEncoding = source.getInputEncoding();
			  // Recoding happens only when the source's encoding differs and the path maps to a
			  // text/ MIME type; binary documents pass through unchanged. The source must report a
			  // non-null encoding.
			  if (!sourceEncoding.equals(_inputEncoding)
			  && RequestUtil.getMimeType(_context, path).startsWith("text/")){
			    document = new RecodingDocument(document, _inputEncoding);
			  }
				return document;
			} catch (DirectoryRequestException e) {
			  throw e;
			} catch (DocumentNotFoundException e) {
				// try the next source
			}
		}
		throw new DocumentNotFoundException(path);
	}

	@Override
	public String getInputEncoding() {
		return _inputEncoding;
	}
	
	/**
	 * Bytes are re-encoded into the target encoding from the wrapped reader, which decodes with
	 * the source's encoding. The reader itself passes through, since the characters are unchanged.
	 */
	static class RecodingDocument implements Document {

	  private final Document _document;
	  private final String _targetEncoding;

	  public RecodingDocument(Document document, String targetEncoding) {
	    _document = document;
      _targetEncoding = targetEncoding;
	  }

    @Override
    public InputStream getInputStream() throws IOException {
      return new ReaderInputStream(_document.getReader(), _targetEncoding);
    }

    @Override
    public long getLastModified() throws IOException {
      return _document.getLastModified();
    }

    @Override
    public Reader getReader() throws IOException {
      return _document.getReader();
    }

    @Override
    public URL getURL() {
      return _document.getURL();
    }
    
	}

}
