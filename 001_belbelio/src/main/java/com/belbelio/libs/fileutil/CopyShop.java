package com.belbelio.libs.fileutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CopyShop {

    private static final int BUFFER_SIZE = 8192;

    /**
     * Copies until the end of the input. Neither stream is closed or flushed.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

}
