<%@ taglib uri="http://java.sun.com/portlet" prefix="portlet" %>
<portlet:defineObjects/>
<% java.util.Map<String, String> info = (java.util.Map<String, String>) renderRequest.getAttribute(javax.portlet.PortletRequest.USER_INFO); %>
<%= info == null ? "no user info" : new java.util.TreeMap<String, String>(info) + ", email " + info.get("user.home-info.online.email") %>
