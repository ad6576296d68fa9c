package com.belbelio.pm.util;

import javax.portlet.ActionRequest;

public class Util {

  /**
   * This method returns whether the button with name <code>buttonName</code> has
   * been pressed, also for image buttons, which send <code>buttonName.x</code>.
   * 
   * @param request The current <code>ActionRequest</code> object.
   * @param buttonName The name of the Button which press was checked.
   * @return <code>true</code> the button was pressed, <code>false</code>
   * otherwise.
   */
  public static boolean wasPressed(ActionRequest request, String buttonName) {
    // Image inputs send name.x and name.y instead of name; both come together, so checking .x is
    // enough.
    return (request.getParameter(buttonName) != null)
        || (request.getParameter(buttonName + ".x") != null);
  }

}
