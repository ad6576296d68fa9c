/*
 * Drives a WSRPService consumer against an in-process WsrpProducer over HTTP. It checks the order
 * of SOAP calls, how producer faults come back as typed exceptions, and that a markup call stops
 * at its read timeout. createService keeps the producer in _producer so tearDown can stop it.
 * SlowProducer delays only POST requests, so the delay can be switched on between two calls. One
 * test avoids HTTP altogether by giving RemotePortletsWebservice a RemoteService whose service
 * description port throws a fault.
 */
package com.belbelio.pm.wsrp;

import com.belbelio.pm.portlet.PortletId;
import com.belbelio.pm.test.MockPmActionRequest;
import com.belbelio.pm.test.MockPmPortalContext;
import com.belbelio.pm.test.MockPmRenderRequest;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

import junit.framework.TestCase;

import oasis.names.tc.wsrp.v1.intf.WSRP_v1_Markup_PortType;
import oasis.names.tc.wsrp.v1.intf.WSRP_v1_Registration_PortType;
import oasis.names.tc.wsrp.v1.intf.WSRP_v1_ServiceDescription_PortType;
import oasis.names.tc.wsrp.v1.types.InvalidRegistrationFault;

import standin.wsrp.WsrpProducer;

/**
 * The WSRP v1 consumer against the stand-in producer: registration, faults, timeouts.
 */
public class WSRPServiceTest extends TestCase {

    /**
     * Its portlet name serves as the portlet handle in every markup and interaction call below.
     */
    private static final PortletId ID = new PortletId("/wsrp", WsrpProducer.HANDLE, null);

    private WsrpProducer _producer;

    /**
     * JUnit 3 creates a new instance for each test, so _producer stays null in the test that
     * starts no producer.
     */
    protected void tearDown() {
        if (_producer != null) {
            _producer.stop();
        }
    }

    /**
     * Registration needs a licence in the portal (ProxyPortletContainer); here it starts below
     * that check, with registration data of its own.
     */
    public void testRegistration() throws Exception {
        // The producer built here with its second flag set is expected to receive register and
        // deregister calls.
        WSRPService service = createService(new WsrpProducer(0, true, false));
        assertTrue(getMarkup(service, new MockPmRenderRequest(), null).getMarkup()
                .getMarkupString().contains("Hello, stranger!"));
        service.close();
        // Expected order is description, register, description again, the markup call, and
        // deregister from close; any missing or extra call fails the test.
        assertEquals(Arrays.asList("getServiceDescription null", "register null",
                "getServiceDescription null", "getMarkup null", "deregister null"),
                _producer.getCalls());
        // Checks the text of the last request the producer received, which is the deregister sent
        // by close.
        assertEquals("reg-1", _producer.getLastRequest().getTextContent());
    }

    public void testFaults() throws Exception {
        WSRPService service = createService(new WsrpProducer(0, false, false));
        try {
            // A handle the producer does not know must come back as InvalidHandleException with
            // exactly this message.
            service.getMarkup(new PortletContext("unknown"), new RuntimeContext(ID, false, null),
                    null, new MarkupParams(new MockPmPortalContext(), new MockPmRenderRequest()));
            fail();
        } catch (InvalidHandleException e) {
            assertEquals("Unknown portlet: unknown", e.getMessage());
        }
        // The action request carries no form parameters, so the interaction lacks name and must
        // raise MissingParametersException.
        MockPmActionRequest action = new MockPmActionRequest();
        try {
            service.performBlockingInteraction(new PortletContext(ID.getPortletName()),
                    new RuntimeContext(ID, false, null), null,
                    new MarkupParams(new MockPmPortalContext(), action),
                    new InteractionParams(action, false));
            fail();
        } catch (MissingParametersException e) {
            assertEquals("Form parameter name missing", e.getMessage());
        }
    }

    public void testInvalidRegistrationWithoutRegistration() throws Exception {
        RemotePortletsWebservice service = new RemotePortletsWebservice(new RemoteService() {
            public URL getWSDLDocumentLocation() {
                return null;
            }

            public WSRP_v1_Markup_PortType getWSRPMarkupService() {
                return null;
            }

            public WSRP_v1_Registration_PortType getWSRPRegistrationService() {
                return null;
            }

            public WSRP_v1_ServiceDescription_PortType getWSRPServiceDescriptionService() {
                // This is the only port the test reaches: the service description call fails at
                // once with InvalidRegistrationFault, with no network involved.
                return request -> {
                    throw new InvalidRegistrationFault();
                };
            }
        });
        try {
            // No registration is passed, so the resulting InvalidRegistrationException must carry
            // a null handle.
            service.getServiceDescription(null, Arrays.asList(Locale.ENGLISH));
            fail();
        } catch (InvalidRegistrationException e) {
            assertNull(e.getHandle());
        }
    }

    public void testMarkupCallsKeepTheTimeout() throws Exception {
        SlowProducer producer = new SlowProducer();
        // timeouts of one second
        WSRPService service = createService(producer);
        // Fetched while _delay is still 0, so only the calls after this one wait.
        service.getServiceDescription();
        // From here each POST sleeps two seconds, twice the one-second timeout.
        producer._delay = 2000;
        long start = System.currentTimeMillis();
        try {
            getMarkup(service, new MockPmRenderRequest(), null);
            fail();
        } catch (WebserviceException e) {
            assertTrue(e.getMessage().contains("Read timed out"));
            // Staying under 1900 ms shows the call gave up at the timeout instead of waiting out
            // the two-second delay.
            assertTrue(System.currentTimeMillis() - start < 1900);
        }
    }

    private WSRPService createService(WsrpProducer producer) throws Exception {
        _producer = producer;
        return new WSRPService(new RegistrationData("test", new MockPmPortalContext()),
                new URL(_producer.getWsdlUrl()), 0, 1, 1, 1);
    }

    private static MarkupResponse getMarkup(WSRPService service, MockPmRenderRequest request,
            SessionContext session) throws WebserviceException {
        // Sends ID's portlet name as the handle, a runtime context with the given session, and
        // markup params built from a fresh portal context.
        return service.getMarkup(new PortletContext(ID.getPortletName()),
                new RuntimeContext(ID, false, session), null,
                new MarkupParams(new MockPmPortalContext(), request));
    }

    /**
     * Answers SOAP requests only after a delay.
     */
    private static class SlowProducer extends WsrpProducer {
        /**
         * Written by the test thread and read by the server's handler thread, hence volatile; 0
         * means no delay.
         */
        private volatile long _delay;

        SlowProducer() throws IOException {
            super(0, false, false);
        }

        public void handle(HttpExchange exchange) throws IOException {
            try {
                // Only POST requests are delayed; any other request method passes with no delay.
                Thread.sleep(exchange.getRequestMethod().equals("POST") ? _delay : 0);
            } catch (InterruptedException e) {
                // An interrupted sleep is rethrown as IOException, the checked exception handle is
                // allowed to throw.
                throw new IOException(e);
            }
            super.handle(exchange);
        }
    }
}
