/*
 * Stand-in for the OASIS WSRP v1 generated type GetMarkup,
 * normally made by Axis WSDL2Java from the WSRP v1 WSDL. Only the members the portal uses.
 */
package oasis.names.tc.wsrp.v1.types;

public class GetMarkup {
    private final RegistrationContext registrationContext;
    private final PortletContext portletContext;
    private final RuntimeContext runtimeContext;
    private final UserContext userContext;
    private final MarkupParams markupParams;

    public GetMarkup(RegistrationContext registrationContext, PortletContext portletContext, RuntimeContext runtimeContext, UserContext userContext, MarkupParams markupParams) {
        this.registrationContext = registrationContext;
        this.portletContext = portletContext;
        this.runtimeContext = runtimeContext;
        this.userContext = userContext;
        this.markupParams = markupParams;
    }

    public RegistrationContext getRegistrationContext() {
        return registrationContext;
    }

    public PortletContext getPortletContext() {
        return portletContext;
    }

    public RuntimeContext getRuntimeContext() {
        return runtimeContext;
    }

    public UserContext getUserContext() {
        return userContext;
    }

    public MarkupParams getMarkupParams() {
        return markupParams;
    }
}
