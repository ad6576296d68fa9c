<%@ taglib uri="http://java.sun.com/portlet" prefix="portlet" %>
<portlet:defineObjects/>
<p id="<portlet:namespace/>">jsp of <%= portletConfig.getPortletName() %>, said <%= renderRequest.getParameter("said") %></p>
<a href="<portlet:actionURL><portlet:param name="say" value="hi"/></portlet:actionURL>">say hi</a>
<portlet:renderURL windowState="minimized" var="minimize"/><a href="<%= minimize %>">minimize</a>
