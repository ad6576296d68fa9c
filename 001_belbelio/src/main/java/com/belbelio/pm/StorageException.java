/*
 * IOException that carries an underlying cause attached with initCause; the one-argument form
 * leaves the message null.
 */
package com.belbelio.pm;

import java.io.IOException;

public class StorageException extends IOException {
    public StorageException(Throwable cause) {
        initCause(cause);
    }

    public StorageException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }
}
