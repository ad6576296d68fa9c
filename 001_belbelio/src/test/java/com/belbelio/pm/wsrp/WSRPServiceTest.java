package com.belbelio.pm.wsrp;

import com.belbelio.pm.portlet.PortletId;
import com.belbelio.pm.test.MockPmActionRequest;
import com.belbelio.pm.test.MockPmPortalContext;
import com.belbelio.pm.test.MockPmRenderRequest;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.portlet.PortletMode;

import junit.framework.TestCase;

import standin.wsrp.WsrpProducer;

/**
 * The WSRP v1 consumer against the stand-in producer: SOAP documents, cookies, sessions, faults.
 */
public class WSRPServiceTest extends TestCase {

    private static final PortletId ID = new PortletId("/wsrp", WsrpProducer.HANDLE, null);

    private WsrpProducer _producer;

    protected void tearDown() {
        _producer.stop();
    }

    public void testMarkupInteractionAndRelease() throws Exception {
        WSRPService service = createService(false);
        assertEquals(Arrays.asList("greeter"), service.getServiceDescription().getOfferedPortletHandles());
        MockPmRenderRequest render = new MockPmRenderRequest();
        render.setParameter("wsrp:navigationalState", "Bob");
        render.setPortletMode(PortletMode.EDIT);
        MarkupResponse markup = getMarkup(service, render, null);
        assertTrue(markup.getMarkup().getMarkupString().contains("Hello, Bob!"));
        assertTrue(markup.getMarkup().getMarkupString().contains("mode wsrp:edit"));
        assertTrue(markup.getMarkup().requiresUrlRewriting());
        assertEquals("Greeter", markup.getMarkup().getPreferredTitle());
        String session = markup.getSession().getSessionId();
        assertNotNull(session);

        MockPmActionRequest action = new MockPmActionRequest();
        action.setParameter("name", "Alice");
        action.setPortletMode(PortletMode.EDIT);
        BlockingInteractionResponse response = service.performBlockingInteraction(
                new PortletContext(ID.getPortletName()), new RuntimeContext(ID, false, markup.getSession()),
                null, new MarkupParams(new MockPmPortalContext(), action), new InteractionParams(action, false));
        assertEquals("Alice", response.getNavigationalState());
        assertEquals(PortletMode.VIEW, response.getPortletMode());
        assertEquals(session, response.getSession().getSessionId());

        service.releaseSessions(Collections.singleton(session));
        assertEquals(Arrays.asList(session), _producer.getReleasedSessions());
    }

    public void testInitCookieSentAndInvalidSessionRetriedOnce() throws Exception {
        WSRPService service = createService(true);
        MarkupResponse markup = getMarkup(service, new MockPmRenderRequest(), null);
        assertEquals("[wsrpCookie=c1]", Arrays.toString(markup.getSession().getCookies()));
        assertEquals("s2", markup.getSession().getSessionId());
        markup = getMarkup(service, new MockPmRenderRequest(), markup.getSession());
        assertEquals(Arrays.asList("initCookie null", "getMarkup wsrpCookie=c1",
                "getMarkup wsrpCookie=c1"), lastCalls(3));

        // the producer forgets its sessions: the old one is refused, the retry starts a new one
        _producer.dropSessions();
        markup = getMarkup(service, new MockPmRenderRequest(), markup.getSession());
        assertEquals("s4", markup.getSession().getSessionId());
        assertEquals(Arrays.asList("getMarkup wsrpCookie=c1", "initCookie null",
                "getMarkup wsrpCookie=c3"), lastCalls(3));
    }

    public void testFaults() throws Exception {
        WSRPService service = createService(false);
        try {
            service.getMarkup(new PortletContext("unknown"), new RuntimeContext(ID, false, null),
                    null, new MarkupParams(new MockPmPortalContext(), new MockPmRenderRequest()));
            fail();
        } catch (InvalidHandleException e) {
            assertEquals("Unknown portlet: unknown", e.getMessage());
        }
        MockPmActionRequest action = new MockPmActionRequest();
        try {
            service.performBlockingInteraction(new PortletContext(ID.getPortletName()),
                    new RuntimeContext(ID, false, null), null,
                    new MarkupParams(new MockPmPortalContext(), action), new InteractionParams(action, false));
            fail();
        } catch (MissingParametersException e) {
            assertEquals("Form parameter name missing", e.getMessage());
        }
    }

    public void testMarkupCallsKeepTheTimeout() throws Exception {
        SlowProducer producer = new SlowProducer();
        _producer = producer;
        WSRPService service = new WSRPService(new RegistrationData("test", new MockPmPortalContext()),
                new URL(_producer.getWsdlUrl()), 0, 1, 1, 1);
        service.getServiceDescription();
        producer._delay = 2000;
        long start = System.currentTimeMillis();
        try {
            getMarkup(service, new MockPmRenderRequest(), null);
            fail();
        } catch (WebserviceException e) {
            assertTrue(e.getMessage().contains("Read timed out"));
            assertTrue(System.currentTimeMillis() - start < 1900);
        }
    }

    private List<String> lastCalls(int count) {
        List<String> calls = _producer.getCalls();
        return calls.subList(calls.size() - count, calls.size());
    }

    private WSRPService createService(boolean initCookie) throws Exception {
        _producer = new WsrpProducer(0, false, initCookie);
        return new WSRPService(new RegistrationData("test", new MockPmPortalContext()),
                new URL(_producer.getWsdlUrl()), 0, 1, 1, 1);
    }

    private static MarkupResponse getMarkup(WSRPService service, MockPmRenderRequest request,
            SessionContext session) throws WebserviceException {
        return service.getMarkup(new PortletContext(ID.getPortletName()),
                new RuntimeContext(ID, false, session), null,
                new MarkupParams(new MockPmPortalContext(), request));
    }

    /**
     * Answers SOAP requests only after a delay.
     */
    private static class SlowProducer extends WsrpProducer {
        private volatile long _delay;

        SlowProducer() throws IOException {
            super(0, false, false);
        }

        public void handle(HttpExchange exchange) throws IOException {
            try {
                Thread.sleep(exchange.getRequestMethod().equals("POST") ? _delay : 0);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            super.handle(exchange);
        }
    }
}
