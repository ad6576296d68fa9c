package com.belbelio.pm;

/**
 * <p>This is the default document manager.</p>
 */
public class DefaultDocumentManager extends AbstractDocumentManager {

    private String _outputEncoding;

    /**
     * {@inheritDoc}
     */
    public String getOutputEncoding() {
        // Null until setOutputEncoding is called; filters pass this value to setCharacterEncoding.
        return _outputEncoding;
    }

    /**
     * <p>Sets the output encoding.</p>
     *
     * @param outputEncoding new value
     */
    public void setOutputEncoding(final String outputEncoding) {
        _outputEncoding = outputEncoding;
    }

}
