/*
 * Stand-in for a WSRP v1 producer, the outside portal server whose portlets the portal's WSRP
 * consumer (com.belbelio.pm.wsrp) shows. It runs on the JDK's HTTP server on 127.0.0.1, serves a
 * WSDL naming the WSRP v1 service, ports and bindings, answers the SOAP operations document/literal
 * in the namespace urn:oasis:names:tc:wsrp:v1:types and offers one portlet, "greeter", whose markup
 * it computes from what it receives. Start it alone with
 * java standin.wsrp.WsrpProducer PORT [registration] [cookie].
 */
package standin.wsrp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Routes each POST to soap, which parses the SOAP body and records the operation with its Cookie
 * header, and the request element, for the getters. It answers getServiceDescription, register,
 * deregister, initCookie and releaseSessions directly. Any other operation passes checks in a
 * fixed order: registration (only when required), then portlet handle, cookie and session, and the
 * first check that fails gives its fault. A request without a sessionID opens a new session in the
 * shared set. Any registration handle passes, even one never issued, where a WSRP producer answers
 * InvalidRegistration. The WSDL's port types and bindings declare no operations, unlike the WSRP
 * v1 WSDL.
 */
public class WsrpProducer implements HttpHandler {

    public static final String HANDLE = "greeter";
    private static final String TYPES = "urn:oasis:names:tc:wsrp:v1:types";

    private final HttpServer _server;
    private final boolean _requiresRegistration;
    private final boolean _requiresInitCookie;
    private final Set<String> _sessions = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> _cookies = Collections.synchronizedSet(new HashSet<String>());
    private final List<String> _calls = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> _released = Collections.synchronizedList(new ArrayList<String>());
    private volatile Element _lastRequest;
    private int _lastId;
    private boolean _verbose;

    /**
     * Port 0 takes a free port.
     */
    public WsrpProducer(int port, boolean requiresRegistration, boolean requiresInitCookie)
            throws IOException {
        _requiresRegistration = requiresRegistration;
        _requiresInitCookie = requiresInitCookie;
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        _server.createContext("/", this);
        _server.start();
    }

    public static void main(String[] args) throws IOException {
        List<String> options = Arrays.asList(args);
        WsrpProducer producer = new WsrpProducer(Integer.parseInt(args[0]),
                options.contains("registration"), options.contains("cookie"));
        producer._verbose = true;
        System.out.println("WSRP producer: " + producer.getWsdlUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + _server.getAddress().getPort();
    }

    public String getWsdlUrl() {
        return getUrl() + "/wsdl";
    }

    public void stop() {
        _server.stop(0);
    }

    /**
     * The operations received, each with the Cookie header it came with, e.g. "getMarkup c1".
     */
    public List<String> getCalls() {
        return _calls;
    }

    /**
     * The body element of the last SOAP request.
     */
    public Element getLastRequest() {
        return _lastRequest;
    }

    public List<String> getReleasedSessions() {
        return _released;
    }

    /**
     * Forgets the sessions, as a restarted producer would: their ids now give InvalidSession.
     */
    public void dropSessions() {
        _sessions.clear();
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (exchange.getRequestMethod().equals("POST")) {
                soap(exchange);
            } else if (path.equals("/wsdl")) {
                send(exchange, 200, "text/xml; charset=UTF-8", wsdl());
            } else if (path.equals("/style.css")) {
                send(exchange, 200, "text/css; charset=UTF-8", ".greeter { color: navy; }\n"
                        + "/* cookie: " + exchange.getRequestHeaders().getFirst("Cookie") + " */\n"
                        + ".greeter p { background: url(" + resource("/style.css", false)
                        + "); }\n");
            } else {
                send(exchange, 404, "text/plain", "not found: " + path);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private void soap(HttpExchange exchange) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element body = (Element) factory.newDocumentBuilder().parse(exchange.getRequestBody())
                .getDocumentElement().getElementsByTagNameNS("*", "Body").item(0);
        Element request = firstElement(body);
        _lastRequest = request;
        String operation = request.getLocalName();
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        _calls.add(operation + " " + cookie);
        if (_verbose) {
            System.out.println(operation + " cookie " + cookie + ": " + request.getTextContent());
        }
        String registration = value(request, "registrationHandle");
        if (operation.equals("getServiceDescription")) {
            reply(exchange, operation, "<requiresRegistration>" + _requiresRegistration
                    + "</requiresRegistration><offeredPortlets><portletHandle>" + HANDLE
                    + "</portletHandle><markupTypes><mimeType>text/html</mimeType>"
                    + "<modes>wsrp:view</modes><modes>wsrp:edit</modes>"
                    + "<windowStates>wsrp:normal</windowStates>"
                    + "<windowStates>wsrp:maximized</windowStates><locales>en</locales>"
                    + "</markupTypes><title xml:lang=\"en\"><value>Greeter</value></title>"
                    + "<displayName xml:lang=\"en\"><value>Greeter</value></displayName>"
                    + "</offeredPortlets><requiresInitCookie>"
                    + (_requiresInitCookie ? "perUser" : "none") + "</requiresInitCookie>");
        } else if (operation.equals("register")) {
            reply(exchange, operation, "<registrationHandle>reg-" + nextId()
                    + "</registrationHandle>");
        } else if (operation.equals("deregister")) {
            reply(exchange, operation, "");
        } else if (operation.equals("initCookie")) {
            String value = "c" + nextId();
            _cookies.add("wsrpCookie=" + value);
            exchange.getResponseHeaders().add("Set-Cookie", "wsrpCookie=" + value + "; Path=/");
            reply(exchange, operation, "");
        } else if (operation.equals("releaseSessions")) {
            for (String id : values(request, "sessionIDs")) {
                _sessions.remove(id);
                _released.add(id);
            }
            reply(exchange, operation, "");
        } else if (_requiresRegistration && registration == null) {
            fault(exchange, "InvalidRegistration", "Not registered");
        } else if (!HANDLE.equals(value(request, "portletHandle"))) {
            fault(exchange, "InvalidHandle", "Unknown portlet: " + value(request, "portletHandle"));
        } else if (_requiresInitCookie && (cookie == null
                || Collections.disjoint(_cookies, Arrays.asList(cookie.split(";\\s*"))))) {
            fault(exchange, "InvalidCookie", "Missing or unknown cookie: " + cookie);
        } else if (value(request, "sessionID") != null
                && !_sessions.contains(value(request, "sessionID"))) {
            fault(exchange, "InvalidSession", "Unknown session: " + value(request, "sessionID"));
        } else {
            String session = value(request, "sessionID");
            if (session == null) {
                session = "s" + nextId();
                _sessions.add(session);
            }
            String sessionContext = "<sessionContext><sessionID>" + session
                    + "</sessionID><expires>3600</expires></sessionContext>";
            String mode = value(request, "mode");
            if (operation.equals("getMarkup")) {
                reply(exchange, operation, "<markupContext>"
                        + "<mimeType>text/html; charset=UTF-8</mimeType><markupString>"
                        + escape(markup(request, mode, session, cookie)) + "</markupString>"
                        + "<requiresUrlRewriting>true</requiresUrlRewriting>"
                        + "<preferredTitle>Greeter</preferredTitle></markupContext>"
                        + sessionContext);
                return;
            }
            String name = null;
            NodeList parameters = request.getElementsByTagNameNS(TYPES, "formParameters");
            for (int i = 0; i < parameters.getLength(); i++) {
                if (((Element) parameters.item(i)).getAttribute("name").equals("name")) {
                    name = value((Element) parameters.item(i), "value");
                }
            }
            if (name == null || name.length() == 0) {
                fault(exchange, "MissingParameters", "Form parameter name missing");
                return;
            }
            reply(exchange, operation, "<updateResponse>" + sessionContext
                    + "<navigationalState>" + escape(name) + "</navigationalState>"
                    + ("wsrp:edit".equals(mode) ? "<newMode>wsrp:view</newMode>" : "")
                    + "</updateResponse>");
        }
    }

    /**
     * The greeter: it greets the name in the navigational state and shows what it received.
     */
    private String markup(Element request, String mode, String session, String cookie)
            throws IOException {
        String name = value(request, "navigationalState");
        String form = "<form method=\"post\" action=\"wsrp_rewrite?wsrp-urlType=blockingAction"
                + "&amp;wsrp-interactionState=greet/wsrp_rewrite\"><input name=\"name\"/>"
                + "<input type=\"submit\" value=\"Greet\"/></form>";
        return "<div class=\"greeter\">"
                + "<link rel=\"stylesheet\" href=\"" + resource("/style.css", true) + "\"/>"
                + "<p>Hello, " + escape(name == null ? "stranger" : name) + "!</p>"
                + "<p>mode " + mode + ", window " + value(request, "windowState")
                + ", session " + session + ", cookie " + cookie + ", namespace "
                + value(request, "namespacePrefix") + "</p>"
                + ("wsrp:edit".equals(mode) ? "<p>Edit the name:</p>" + form : form)
                + "<a href=\"wsrp_rewrite?wsrp-urlType=render&amp;wsrp-navigationalState=World"
                + "/wsrp_rewrite\">Greet the world</a></div>";
    }

    private String resource(String path, boolean rewrite) throws IOException {
        return "wsrp_rewrite?wsrp-urlType=resource&amp;wsrp-url="
                + URLEncoder.encode(getUrl() + path, "UTF-8")
                + (rewrite ? "&amp;wsrp-requiresRewrite=true" : "") + "/wsrp_rewrite";
    }

    private String wsdl() {
        StringBuilder wsdl = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\""
                + " xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\""
                + " xmlns:tns=\"urn:oasis:names:tc:wsrp:v1:wsdl\""
                + " targetNamespace=\"urn:oasis:names:tc:wsrp:v1:wsdl\">\n");
        String[][] ports = {{"Markup", "WSRPBaseService"},
            {"ServiceDescription", "WSRPServiceDescriptionService"},
            {"Registration", "WSRPRegistrationService"}};
        for (String[] port : ports) {
            wsdl.append("<portType name=\"WSRP_v1_" + port[0] + "_PortType\"/>\n"
                    + "<binding name=\"WSRP_v1_" + port[0] + "_Binding_SOAP\""
                    + " type=\"tns:WSRP_v1_" + port[0] + "_PortType\"><soap:binding"
                    + " style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>"
                    + "</binding>\n");
        }
        wsdl.append("<service name=\"WSRPService\">\n");
        for (String[] port : ports) {
            wsdl.append("<port name=\"" + port[1] + "\" binding=\"tns:WSRP_v1_" + port[0]
                    + "_Binding_SOAP\"><soap:address location=\"" + getUrl() + "/soap\"/>"
                    + "</port>\n");
        }
        return wsdl.append("</service>\n</definitions>\n").toString();
    }

    private void reply(HttpExchange exchange, String operation, String content)
            throws IOException {
        send(exchange, 200, "text/xml; charset=UTF-8", envelope("<" + operation
                + "Response xmlns=\"" + TYPES + "\">" + content + "</" + operation + "Response>"));
    }

    private void fault(HttpExchange exchange, String fault, String message) throws IOException {
        send(exchange, 500, "text/xml; charset=UTF-8", envelope("<soapenv:Fault>"
                + "<faultcode>soapenv:Server</faultcode><faultstring>" + escape(message)
                + "</faultstring><detail><" + fault + " xmlns=\"" + TYPES + "\"/></detail>"
                + "</soapenv:Fault>"));
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope"
                + " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                + body + "</soapenv:Body></soapenv:Envelope>";
    }

    private static void send(HttpExchange exchange, int status, String type, String content)
            throws IOException {
        byte[] bytes = content.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private synchronized int nextId() {
        return ++_lastId;
    }

    private static Element firstElement(Element parent) {
        Node node = parent.getFirstChild();
        while (!(node instanceof Element)) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    /**
     * The text of the first element of that name below the element, null if there is none or it
     * is nil.
     */
    private static String value(Element parent, String name) {
        List<String> values = values(parent, name);
        return values.isEmpty() ? null : values.get(0);
    }

    private static List<String> values(Element parent, String name) {
        List<String> values = new ArrayList<String>();
        NodeList nodes = parent.getElementsByTagNameNS(TYPES, name);
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            if (!element.hasAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil")) {
                values.add(element.getTextContent());
            }
        }
        return values;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
