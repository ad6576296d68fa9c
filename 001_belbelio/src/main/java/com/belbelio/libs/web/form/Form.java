package com.belbelio.libs.web.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.portlet.ActionRequest;

/**
 * One or more fields that the user must fill in and confirm. The field
 * values are rendered and processed together.
 */
public class Form implements FormContainer {

  private List<FormComponent> _components;

  private Set<FormException> _errors;

  private String _templateName;

  /**
   * @param components
   *          the components that let the user enter the data.
   */
  public Form(List<? extends FormComponent> components) {
    // Copies the list, so later changes to the caller's list do not alter this form's components.
    _components = new ArrayList<FormComponent>(components);
    _errors = new HashSet<FormException>();
    _templateName = null;
  }

  public Form(FormComponent[] components) {
    this(Arrays.asList(components));
  }

  public List<FormComponent> getFields() {
    return getFields(_components);
  }

  public List<FormComponent> getComponents() {
    return _components;
  }

  public Map<String, FormComponent> getFieldMap() {
    return getFieldMap(_components);
  }

  public boolean hasError() {
    return !_errors.isEmpty();
  }

  public void addError(String errorKey) {
    _errors.add(new FormException(errorKey));
  }

  /**
   * @return a set of unique errors.
   */
  public Set<FormException> getErrors() {
    // Returns the live set, so changes made through it affect hasError.
    return _errors;
  }

  /**
   * @return name of the template that renders this form
   */
  public String getTemplateName() {
    return _templateName;
  }

  /**
   * @param templateName
   *          name of the template that renders this form
   */
  public void setTemplateName(String templateName) {
    _templateName = templateName;
  }

  /**
   * Update the form fields based on the values entered in the request object.
   *
   * @param request
   *          an action request
   */
  public void init(ActionRequest request) {
    for (FormComponent component : _components) {
      component.init(request);
    }
    // Errors are rebuilt only here, after every component has read the request, so errors added
    // earlier through addError are replaced.
    _errors = findErrors(_components);
  }

  /**
   * @return a set of form fields with validation errors.
   */
  public Set<FormComponent> findFieldsWithError() {
    return findFieldsWithError(_components);
  }

  // //////////////////////////////////////// private

  private static Set<FormException> findErrors(
      List<? extends FormComponent> components) {
    // Walks nested containers recursively. Only Field leaves contribute errors, and errors with
    // equal keys collapse into one entry because FormException compares by key.
    Set<FormException> errors = new HashSet<FormException>();
    for (FormComponent component : components) {
      if (component.hasError()) {
        if (component instanceof FormContainer) {
          errors.addAll(findErrors(((FormContainer) component)
              .getComponents()));
        } else if (component instanceof Field) {
          errors.add(((Field) component).getError());
        }
      }
    }
    return errors;
  }

  private static Set<FormComponent> findFieldsWithError(
      List<? extends FormComponent> components) {
    Set<FormComponent> fields = new HashSet<FormComponent>();
    for (FormComponent component : components) {
      if (component.hasError()) {
        if (component instanceof FormContainer) {
          fields.addAll(findFieldsWithError(((FormContainer) component)
              .getComponents()));
        } else {
          // Any non-container component with an error counts here, while findErrors takes only
          // Field instances.
          fields.add(component);
        }
      }
    }
    return fields;
  }

  private static List<FormComponent> getFields(
      List<? extends FormComponent> components) {
    List<FormComponent> result = new ArrayList<FormComponent>(components
        .size());
    for (FormComponent component : components) {
      if (component instanceof FormContainer) {
        // Uses the nested container's own getFields, so the flattening follows however that
        // container defines it.
        result.addAll(((FormContainer) component).getFields());
      } else {
        result.add(component);
      }
    }
    return result;
  }

  private static Map<String, FormComponent> getFieldMap(
      List<? extends FormComponent> components) {
    Map<String, FormComponent> result = new LinkedHashMap<String, FormComponent>();
    for (FormComponent component : components) {
      if (component instanceof FormContainer) {
        result.putAll(getFieldMap(((FormContainer) component)
            .getComponents()));
      } else {
        // A later field with the same name replaces the earlier one but keeps the earlier position
        // in iteration order.
        result.put(component.getName(), component);
      }
    }
    return result;
  }
}
