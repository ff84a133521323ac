/*
 * Holds one name built from a namespace, prefix, local name and form, tied to an owning Scope;
 * every field is final, the Name getters return all of them except the owner, and the owner is
 * reachable only as a package-private field.
 */
package com.dorvovik.schema.impl;

import com.dorvovik.schema.form.Form;
import com.dorvovik.schema.names.Name;

final class QualifiedName implements Name {
  final Scope owner;
  final String namespace;
  final String prefix;
  final String localName;
  final Form form;

  QualifiedName(Scope owner, String namespace, String prefix, String localName, Form form) {
    this.owner = owner;
    this.namespace = namespace;
    this.prefix = prefix;
    this.localName = localName;
    this.form = form;
  }

  @Override
  public final String getLocalName() {
    return localName;
  }

  @Override
  public final Form getForm() {
    return form;
  }

  @Override
  public final String getNamespace() {
    return namespace;
  }

  @Override
  public final String getPrefix() {
    return prefix;
  }

  @Override
  public final String toString() {
    // Prefix and local name are joined with no separator between them, and any null part prints as
    // the text null.
    return prefix + localName + " NS(" + namespace + "), FORM (" + form + ")";
  }
}
