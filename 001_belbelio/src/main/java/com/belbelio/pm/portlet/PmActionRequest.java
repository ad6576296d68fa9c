/*
 * Action request extended with uploaded files, listed or fetched by parameter name, and a
 * wasPressed check.
 */
package com.belbelio.pm.portlet;

import com.belbelio.libs.http.Upload;

import java.util.Iterator;

import javax.portlet.ActionRequest;

public interface PmActionRequest extends ActionRequest, PmPortletRequest {

    Iterator<Upload> getUploads();

    Upload getUpload(String paramName);

    boolean wasPressed(String paramName);

}
