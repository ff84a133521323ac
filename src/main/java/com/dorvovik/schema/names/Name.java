/*
 * Describes a qualified name by its local part, namespace, prefix and a Form value.
 */
package com.dorvovik.schema.names;

import com.dorvovik.schema.form.Form;

public interface Name {
  String getLocalName();

  Form getForm();

  String getNamespace();

  String getPrefix();
}
