/*
 * Read-only access to an entry's name, code and description.
 */
package com.evleto.android.core.model;

public interface Labelled {
   String getName();

   String getCode();

   String getDescription();
}
