<%@ taglib uri="http://www.belbelio.com/pm" prefix="pm" %>
<html><body>
<pm:includePortlet path="counter" border="true">nested</pm:includePortlet>
<pm:includePortlet path="jsp"/>
<pm:showIf value="<%= true %>">shown</pm:showIf><pm:showIf value="<%= false %>">hidden</pm:showIf>
<pm:showIfLoggedIn negate="true">anonymous</pm:showIfLoggedIn>
<pm:showIfMember groups="<%= java.util.Collections.singleton(\"admins\") %>">admin</pm:showIfMember>
<pm:showIfLanguage language="de">deutsch</pm:showIfLanguage><pm:showIfLanguage language="de" negate="true">english</pm:showIfLanguage>
</body></html>
