/*
 * Stand-in for the OASIS WSRP v1 generated type PerformBlockingInteraction,
 * normally made by Axis WSDL2Java from the WSRP v1 WSDL. Only the members the portal uses.
 */
package oasis.names.tc.wsrp.v1.types;

/**
 * Holds the parts of a blocking-interaction request, fixed at construction; unlike Axis-generated
 * beans it lacks a no-argument constructor, setters and field-wise equals and hashCode.
 */
public class PerformBlockingInteraction {
    private final RegistrationContext registrationContext;
    private final PortletContext portletContext;
    private final RuntimeContext runtimeContext;
    private final UserContext userContext;
    private final MarkupParams markupParams;
    private final InteractionParams interactionParams;

    public PerformBlockingInteraction(RegistrationContext registrationContext, PortletContext portletContext, RuntimeContext runtimeContext, UserContext userContext, MarkupParams markupParams, InteractionParams interactionParams) {
        this.registrationContext = registrationContext;
        this.portletContext = portletContext;
        this.runtimeContext = runtimeContext;
        this.userContext = userContext;
        this.markupParams = markupParams;
        this.interactionParams = interactionParams;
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

    public InteractionParams getInteractionParams() {
        return interactionParams;
    }
}
