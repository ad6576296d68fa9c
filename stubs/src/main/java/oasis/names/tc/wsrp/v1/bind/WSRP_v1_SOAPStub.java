/*
 * Stand-in for the common part of the OASIS WSRP v1 SOAP binding stubs that Axis WSDL2Java
 * generates from the WSRP v1 WSDL. Instead of generated type descriptions it maps the types to
 * the WSRP v1 documents (document/literal, urn:oasis:names:tc:wsrp:v1:types) by their fields.
 */
package oasis.names.tc.wsrp.v1.bind;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.rpc.ServiceException;

import oasis.names.tc.wsrp.v1.types.CookieProtocol;
import oasis.names.tc.wsrp.v1.types.StateChange;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Stub;
import org.apache.axis.encoding.Base64;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.message.SOAPEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Every operation obtains its Call through the virtual _createCall(), so a subclass can supply its
 * own Call (the portal's cookie handling does).
 */
public abstract class WSRP_v1_SOAPStub extends Stub {
    private static final String WSRP_NAMESPACE = "urn:oasis:names:tc:wsrp:v1:";
    private static final String TYPES = WSRP_NAMESPACE + "types";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String XML = "http://www.w3.org/XML/1998/namespace";

    /**
     * A null service is stored as it is here, whereas a stub generated by Axis WSDL2Java creates a
     * new org.apache.axis.client.Service when given null.
     */
    protected WSRP_v1_SOAPStub(javax.xml.rpc.Service service) {
        super.service = service;
    }

    /**
     * Sets up the Call like an Axis-generated stub does, but through _createCall().
     */
    protected Call createCall() throws RemoteException {
        try {
            Call call = _createCall();
            if (maintainSessionSet) {
                call.setMaintainSession(maintainSession);
            }
            if (cachedUsername != null) {
                call.setUsername(cachedUsername);
            }
            if (cachedPassword != null) {
                call.setPassword(cachedPassword);
            }
            if (cachedEndpoint != null) {
                call.setTargetEndpointAddress(cachedEndpoint);
            }
            if (cachedTimeout != null) {
                call.setTimeout(cachedTimeout);
            }
            if (cachedPortName != null) {
                call.setPortName(cachedPortName);
            }
            for (Map.Entry<Object, Object> property : cachedProperties.entrySet()) {
                call.setProperty((String) property.getKey(), property.getValue());
            }
            return call;
        } catch (ServiceException e) {
            throw new AxisFault("Failure trying to get the Call object", e);
        }
    }

    /**
     * Sends one document/literal WSRP operation and returns its response document as an object of
     * the given type (null for operations that return only extensions). A SOAP fault arrives as an
     * AxisFault whose first detail element names the WSRP fault.
     */
    protected Object invoke(String operation, Object request, Class<?> responseType)
            throws RemoteException {
        Call call = createCall();
        call.setUseSOAPAction(true);
        call.setSOAPActionURI(WSRP_NAMESPACE + operation);
        call.setOperationName(new QName(WSRP_NAMESPACE + "types", operation));
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element body = factory.newDocumentBuilder().newDocument()
                    .createElementNS(TYPES, "types:" + operation);
            write(body, request, true);
            SOAPEnvelope envelope = new SOAPEnvelope();
            envelope.addBodyElement(new SOAPBodyElement(body));
            SOAPEnvelope response = call.invoke(envelope);
            return responseType == null ? null
                    : read(response.getFirstBody().getAsDOM(), responseType);
        } catch (RemoteException e) {
            // A SOAP fault is rethrown exactly as the Call raised it, so the typed Fault
            // subclasses are never thrown by this stub; a generated binding throws the matching
            // WSRP fault subclass taken from the fault detail.
            throw e;
        } catch (Exception e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Writes the fields of the object as child elements in their declared order, which is the
     * order of the WSRP v1 schema. Null fields are left out, except in the operation element
     * itself, where WSRP declares them nillable.
     */
    private static void write(Element parent, Object object, boolean nillable) throws Exception {
        for (Field field : getFields(object.getClass())) {
            Object value = field.get(object);
            if (isAttribute(field)) {
                if (value != null && field.getName().equals("lang")) {
                    parent.setAttributeNS(XML, "xml:lang", (String) value);
                } else if (value != null) {
                    parent.setAttribute(field.getName(), (String) value);
                }
                continue;
            }
            if (value == null && nillable) {
                addElement(parent, field.getName()).setAttributeNS(XSI, "xsi:nil", "true");
            }
            if (value == null) {
                continue;
            }
            Object[] values = value instanceof Object[] ? (Object[]) value : new Object[] {value};
            for (Object item : values) {
                Element element = addElement(parent, field.getName());
                if (item instanceof String || item instanceof Boolean || item instanceof Integer
                        || item instanceof StateChange || item instanceof CookieProtocol) {
                    element.setTextContent(item.toString());
                } else if (item instanceof byte[]) {
                    element.setTextContent(Base64.encode((byte[]) item));
                } else if (item instanceof Calendar) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
                    format.setTimeZone(((Calendar) item).getTimeZone());
                    element.setTextContent(format.format(((Calendar) item).getTime()));
                } else {
                    write(element, item, false);
                }
            }
        }
    }

    /**
     * Reads an element into an object of the given type; unknown child elements are skipped.
     */
    private static Object read(Element element, Class<?> type) throws Exception {
        String text = element.getTextContent().trim();
        if ("true".equals(element.getAttributeNS(XSI, "nil"))) {
            return null;
        } else if (type == String.class) {
            // Only strings keep the untrimmed text, so surrounding whitespace in markup or names
            // is preserved, while the boolean, int, base64 and enumeration cases parse the trimmed
            // text.
            return element.getTextContent();
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(text.equals("true") || text.equals("1"));
        } else if (type == int.class || type == Integer.class) {
            return Integer.valueOf(text);
        } else if (type == byte[].class) {
            return Base64.decode(text);
        } else if (type == StateChange.class || type == CookieProtocol.class) {
            return type.getField(text).get(null);
        }
        Object object = type.newInstance();
        for (Field field : getFields(type)) {
            if (isAttribute(field)) {
                String value = field.getName().equals("lang") ? element.getAttributeNS(XML, "lang")
                        : element.getAttribute(field.getName());
                // DOM getAttribute and getAttributeNS return an empty string for a missing
                // attribute, so a missing attribute and an empty one both end up as null.
                field.set(object, value.length() == 0 ? null : value);
                continue;
            }
            List<Element> children = new ArrayList<Element>();
            for (Node child = element.getFirstChild(); child != null;
                    child = child.getNextSibling()) {
                if (child instanceof Element && field.getName().equals(child.getLocalName())) {
                    children.add((Element) child);
                }
            }
            Class<?> fieldType = field.getType();
            if (children.isEmpty()) {
                continue;
            } else if (fieldType.isArray() && fieldType != byte[].class) {
                Object array = Array.newInstance(fieldType.getComponentType(), children.size());
                for (int i = 0; i < children.size(); i++) {
                    Array.set(array, i, read(children.get(i), fieldType.getComponentType()));
                }
                field.set(object, array);
            } else {
                Object value = read(children.get(0), fieldType);
                // A nil element read into a primitive field leaves that field at its default. For
                // example, a nil expires element keeps CacheControl.expires at 0 rather than
                // failing on a null assignment.
                if (value != null || !fieldType.isPrimitive()) {
                    field.set(object, value);
                }
            }
        }
        return object;
    }

    private static Element addElement(Element parent, String name) {
        Element element = parent.getOwnerDocument().createElementNS(TYPES, "types:" + name);
        parent.appendChild(element);
        return element;
    }

    /**
     * NamedString's name, LocalizedString's xml:lang and ItemDescription's itemName are attributes.
     */
    private static boolean isAttribute(Field field) {
        String name = field.getDeclaringClass().getSimpleName() + "." + field.getName();
        return name.equals("NamedString.name") || name.equals("LocalizedString.lang")
                || name.equals("ItemDescription.itemName");
    }

    private static List<Field> getFields(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        for (Field field : type.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }
}
