/*
 * Marker interface with no members; Name.getForm returns a value of this type.
 */
package com.dorvovik.schema.form;

public interface Form {
}
