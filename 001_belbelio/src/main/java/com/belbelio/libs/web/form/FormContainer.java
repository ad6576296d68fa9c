package com.belbelio.libs.web.form;

import java.util.List;

/**
 * Container of form components.
 */
public interface FormContainer {

  List<FormComponent> getFields();

  /**
   * Direct children only. Form recurses through these to reach nested fields.
   */
  List<FormComponent> getComponents();

}
