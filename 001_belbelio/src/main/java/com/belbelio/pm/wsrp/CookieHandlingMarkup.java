/*
 * Wraps a WSRP v1 markup port so that cookies set by the producer are kept and sent back on later
 * calls. When the wrapped port is the generated Axis SOAP stub, it is replaced by a stub for the
 * same endpoint. That stub's calls add the stored cookies as a Cookie header, and after each call
 * they replace the store with the Cookie and Cookie2 values in the message context. Other
 * delegates, and a stub that cannot be rebuilt, are used unchanged with no cookie handling. The
 * four port operations forward straight to the delegate, and the cookie array is the only state
 * they share.
 */
package com.belbelio.pm.wsrp;

import com.belbelio.libs.http.Cookie;
import com.belbelio.libs.http.HttpUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.rpc.ServiceException;
import javax.xml.rpc.Stub;

import oasis.names.tc.wsrp.v1.bind.WSRP_v1_Markup_Binding_SOAPStub;
import oasis.names.tc.wsrp.v1.intf.WSRP_v1_Markup_PortType;
import oasis.names.tc.wsrp.v1.types.AccessDeniedFault;
import oasis.names.tc.wsrp.v1.types.Extension;
import oasis.names.tc.wsrp.v1.types.GetMarkup;
import oasis.names.tc.wsrp.v1.types.InconsistentParametersFault;
import oasis.names.tc.wsrp.v1.types.InitCookie;
import oasis.names.tc.wsrp.v1.types.InvalidCookieFault;
import oasis.names.tc.wsrp.v1.types.InvalidHandleFault;
import oasis.names.tc.wsrp.v1.types.InvalidRegistrationFault;
import oasis.names.tc.wsrp.v1.types.InvalidSessionFault;
import oasis.names.tc.wsrp.v1.types.InvalidUserCategoryFault;
import oasis.names.tc.wsrp.v1.types.MissingParametersFault;
import oasis.names.tc.wsrp.v1.types.OperationFailedFault;
import oasis.names.tc.wsrp.v1.types.PerformBlockingInteraction;
import oasis.names.tc.wsrp.v1.types.PortletStateChangeRequiredFault;
import oasis.names.tc.wsrp.v1.types.ReleaseSessions;
import oasis.names.tc.wsrp.v1.types.UnsupportedLocaleFault;
import oasis.names.tc.wsrp.v1.types.UnsupportedMimeTypeFault;
import oasis.names.tc.wsrp.v1.types.UnsupportedModeFault;
import oasis.names.tc.wsrp.v1.types.UnsupportedWindowStateFault;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.client.Transport;
import org.apache.axis.transport.http.HTTPConstants;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CookieHandlingMarkup implements WSRP_v1_Markup_PortType {

    static {
        // Runs once when the class loads. Because the setting is static, it applies to every Axis
        // Call in the JVM, not just this wrapper's.
        Call.setTransportForProtocol("http", HttpTransport.class);
        Call.setTransportForProtocol("https", HttpTransport.class);
    }

    private final Log _log = LogFactory.getLog(getClass());
    private final WSRP_v1_Markup_PortType _delegate;
    /**
     * Cookies for the next call. Every call made on this instance reads it and then overwrites it
     * with that call's result. It is null when there are none, and callers can seed or read it
     * through the accessors.
     */
    private Cookie[] _cookies;

    CookieHandlingMarkup(WSRP_v1_Markup_PortType delegate) {
        WSRP_v1_Markup_PortType target = delegate;
        // Only the generated SOAP stub can be rebuilt with a cookie-handling Call. Any other port
        // is kept as given.
        if (target instanceof WSRP_v1_Markup_Binding_SOAPStub) {
            String endpoint = (String)((Stub) target)
                    ._getProperty(Stub.ENDPOINT_ADDRESS_PROPERTY);
            try {
                target = new AxisDelegate((WSRP_v1_Markup_Binding_SOAPStub)target);
            } catch (MalformedURLException e) {
                _log.error("Invalid endpoint URL: " + endpoint, e);
            } catch (AxisFault e) {
                _log.error("Cannot create axis delegate", e);
            }
        }
        _delegate = target;
    }

    public Cookie[] getCookies() {
        return _cookies;
    }

    public void setCookies(Cookie[] cookies) {
        _cookies = cookies;
    }

    public oasis.names.tc.wsrp.v1.types.MarkupResponse getMarkup(GetMarkup getMarkup) throws RemoteException,
            InconsistentParametersFault, InvalidRegistrationFault, MissingParametersFault,
            OperationFailedFault, UnsupportedMimeTypeFault, UnsupportedModeFault,
            UnsupportedLocaleFault, InvalidUserCategoryFault, InvalidSessionFault,
            InvalidCookieFault, AccessDeniedFault, InvalidHandleFault,
            UnsupportedWindowStateFault
    {
        // Forwards unchanged. Cookie handling, where present, happens inside the delegate's Call.
        return _delegate.getMarkup(getMarkup);
    }

    public Extension[] initCookie(InitCookie initCookie) throws RemoteException,
             InvalidRegistrationFault, OperationFailedFault, AccessDeniedFault
    {
        return _delegate.initCookie(initCookie);
    }

    public oasis.names.tc.wsrp.v1.types.BlockingInteractionResponse performBlockingInteraction(
            PerformBlockingInteraction performBlockingInteraction) throws RemoteException,
            InconsistentParametersFault, InvalidRegistrationFault, MissingParametersFault,
            OperationFailedFault, UnsupportedMimeTypeFault, UnsupportedModeFault,
            UnsupportedLocaleFault, InvalidUserCategoryFault, InvalidSessionFault,
            InvalidCookieFault, PortletStateChangeRequiredFault, AccessDeniedFault,
            InvalidHandleFault, UnsupportedWindowStateFault
    {
        return _delegate.performBlockingInteraction(performBlockingInteraction);
    }

    public Extension[] releaseSessions(ReleaseSessions releaseSessions) throws RemoteException,
            InvalidRegistrationFault, OperationFailedFault, MissingParametersFault,
            AccessDeniedFault
    {
        return _delegate.releaseSessions(releaseSessions);
    }

    /**
     * Stub for the same endpoint whose calls send and keep the cookies of this markup port.
     */
    private class AxisDelegate extends WSRP_v1_Markup_Binding_SOAPStub {

        /**
         * Copies the original stub's endpoint URL, service and timeout, so only the way calls are
         * created differs.
         */
        public AxisDelegate(WSRP_v1_Markup_Binding_SOAPStub original)
            throws AxisFault, MalformedURLException
        {
            // An endpoint address that is not a valid URL makes new URL throw
            // MalformedURLException, which the outer constructor logs.
            super(new URL(
                    (String)(original)._getProperty(Stub.ENDPOINT_ADDRESS_PROPERTY)),
                    original._getService());
            setTimeout(original.getTimeout());
        }

        public Call _createCall() throws ServiceException {
            // Hands the stub a Call that attaches stored cookies before sending and collects
            // cookies after the response.
            return new CookieHandlingCall((Service)service);
        }
    }

    private class CookieHandlingCall extends Call {

        CookieHandlingCall(Service service) {
            super(service);
        }

        public void invoke() throws AxisFault {
            String[] cookieStrings = cookiesToStrings(_cookies);
            // With no stored cookies no Cookie property is set, so the first call goes out without
            // cookies.
            if (cookieStrings != null) {
                setProperty(HTTPConstants.HEADER_COOKIE, cookieStrings);
            }
            // Maintain-session is on only during this invocation; Axis's HTTP sender then sends
            // the Cookie property and records response cookies in the message context. If invoke
            // throws, the flag stays on and the stored cookies are left unchanged.
            setMaintainSession(true);
            super.invoke();
            setMaintainSession(false);

            // Cookie and Cookie2 values are merged and then replace the store rather than being
            // added to it. A cookie that the message context no longer lists is dropped.
            List<Cookie> cookies = new ArrayList<Cookie>();
            cookies.addAll(stringsToCookies(getMessageContext().getProperty(
                    HTTPConstants.HEADER_COOKIE)));
            cookies.addAll(stringsToCookies(getMessageContext().getProperty(
                    HTTPConstants.HEADER_COOKIE2)));
            // An empty result resets the store to null, which cookiesToStrings treats as no
            // cookies to send.
            if (cookies.isEmpty()) {
                _cookies = null;
            } else {
                _cookies = cookies.toArray(new Cookie[cookies.size()]);
            }
        }

        private List<Cookie> stringsToCookies(Object cookie) {
            // The property may hold an array or a single string. For example, {"a=1", "b=2"} gives
            // two cookies and "a=1" gives one, while null or any other type gives an empty list.
            if (cookie instanceof String[]) {
                List<Cookie> cookies = new ArrayList<Cookie>();
                String[] cookieStrings = (String[])cookie;
                for (int i = 0; i < cookieStrings.length; i++) {
                    cookies.add(HttpUtil.parseCookie(cookieStrings[i]));
                }
                return cookies;
            } else if (cookie instanceof String) {
              return Collections.singletonList(HttpUtil.parseCookie((String)cookie));
            } else {
                return Collections.emptyList();
            }
        }

        private String[] cookiesToStrings(Cookie[] cookies) {
            // Null means no cookies, and the caller then sets no header. Each cookie is converted
            // to its header value in the same order.
            if(cookies == null) {
                return null;
            } else {
                String[] cookieStrings = new String[cookies.length];
                for (int i = 0; i < cookies.length; i++) {
                    cookieStrings[i] = HttpUtil.getHeaderValue(cookies[i]);
                }
                return cookieStrings;
            }
        }
    }

    /**
     * Registered for both http and https. It only sets the transport name "http", so both schemes
     * are resolved under that name.
     */
    public static class HttpTransport extends Transport {

        public HttpTransport() {
            transportName = "http";
        }
    }
}
