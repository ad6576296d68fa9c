/*
 * An uploaded form file with its filename, field name and content bytes.
 */
package com.belbelio.libs.web;

public interface Upload {
    
    public String getFilename();
    
    public String getFieldname();
    
    public byte[] getBytes();
}
