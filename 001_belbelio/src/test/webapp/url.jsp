<%@ taglib uri="http://java.sun.com/portlet" prefix="portlet" %>
[<portlet:renderURL/>]<portlet:actionURL var="url"><portlet:param name="say" value="hi"/></portlet:actionURL>
