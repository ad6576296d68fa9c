/*
 * Static helpers for portlet action requests that detect which submit control was pressed and
 * fetch uploaded files.
 */
package com.belbelio.libs.pm;

import com.belbelio.libs.web.Upload;
import com.belbelio.pm.portlet.PmActionRequest;

import javax.portlet.ActionRequest;

public class Util {

    public static boolean  wasPressed(
            ActionRequest request, String name) {
        // Image submit inputs send name.x and name.y coordinates rather than the bare name.
        String image = name + ".x";
        return request.getParameter(name) != null || request.getParameter(image) != null;
    }

    public static Upload getUpload(ActionRequest request, String fieldname) {
        // Throws ClassCastException unless the request is a PmActionRequest.
        return ((PmActionRequest)request).getUpload(fieldname);
    }

}
