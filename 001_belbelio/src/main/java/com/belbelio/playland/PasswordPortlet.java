package com.belbelio.playland;

import com.belbelio.pm.dialog.Dialog;
import com.belbelio.pm.dialog.TemplatePortlet;
import com.belbelio.pm.portlet.InstanceSupport;

import javax.portlet.PortletException;
import javax.portlet.PortletRequest;

/**
 * Dieses Portlet schickt einem Benuter sein Passwort an seine hinterlegte Email-Adresse.
 */
public class PasswordPortlet extends TemplatePortlet implements InstanceSupport {

  protected Dialog newDialog(final PortletRequest request) throws PortletException {
    return new PasswordDialog(getTemplateEngine(), getPortletConfig());
  }
}
