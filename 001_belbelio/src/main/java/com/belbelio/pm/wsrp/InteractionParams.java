package com.belbelio.pm.wsrp;

import com.belbelio.libs.http.Upload;
import com.belbelio.pm.portlet.PmActionRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oasis.names.tc.wsrp.v1.types.NamedString;
import oasis.names.tc.wsrp.v1.types.StateChange;
import oasis.names.tc.wsrp.v1.types.UploadContext;

/**
 * The user's interaction with a remote portlet: the form parameters and uploads of the action
 * request and the interaction state the producer put into the action URL.
 */
public class InteractionParams {
    private final boolean _hasUserSpecificState;
    private final String _interactionState;
    private final Map<String, String[]> _formParameters;
    private final List<Upload> _uploads = new ArrayList<Upload>();

    @SuppressWarnings("unchecked")
    public InteractionParams(PmActionRequest request, boolean hasUserSpecificState) {
        _hasUserSpecificState = hasUserSpecificState;
        _interactionState = request.getParameter(Constants.WSRP_PARAMETER_INTERACTION_STATE);
        // The two WSRP states travel in their own fields, not as form parameters.
        _formParameters = new HashMap<String, String[]>(request.getParameterMap());
        _formParameters.remove(Constants.WSRP_PARAMETER_INTERACTION_STATE);
        _formParameters.remove(Constants.WSRP_PARAMETER_NAVIGATIONAL_STATE);
        for (Iterator<Upload> i = request.getUploads(); i.hasNext();) {
            _uploads.add(i.next());
        }
    }

    oasis.names.tc.wsrp.v1.types.InteractionParams toWsrpType() {
        oasis.names.tc.wsrp.v1.types.InteractionParams result =
            new oasis.names.tc.wsrp.v1.types.InteractionParams();
        // A portlet with user-specific state must be cloned before it writes, so that other users
        // keep the shared state; the consumer takes over the clone's handle.
        result.setPortletStateChange(_hasUserSpecificState
            ? StateChange.cloneBeforeWrite
            : StateChange.readOnly);
        result.setInteractionState(_interactionState);
        List<NamedString> parameters = new ArrayList<NamedString>();
        for (Map.Entry<String, String[]> entry : _formParameters.entrySet()) {
            for (int i = 0; i < entry.getValue().length; i++) {
                parameters.add(createNamedString(entry.getKey(), entry.getValue()[i]));
            }
        }
        result.setFormParameters(parameters.toArray(new NamedString[parameters.size()]));
        UploadContext[] uploads = new UploadContext[_uploads.size()];
        for (int i = 0; i < uploads.length; i++) {
            Upload upload = _uploads.get(i);
            uploads[i] = new UploadContext();
            uploads[i].setMimeType(upload.getContentType());
            uploads[i].setUploadData(upload.getBytes());
            uploads[i].setMimeAttributes(new NamedString[] {createNamedString(
                "Content-Disposition", "form-data; name=\"" + upload.getFieldname()
                    + "\"; filename=\"" + upload.getFilename() + "\"")});
        }
        result.setUploadContexts(uploads);
        return result;
    }

    private static NamedString createNamedString(String name, String value) {
        NamedString result = new NamedString();
        result.setName(name);
        result.setValue(value);
        return result;
    }
}
