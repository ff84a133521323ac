/*
 * Package-private marker interface with no members and no behaviour of its own.
 */
package com.dorvovik.schema.impl;

interface Scope {
}
