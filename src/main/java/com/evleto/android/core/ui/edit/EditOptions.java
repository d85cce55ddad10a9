package com.evleto.android.core.ui.edit;

/**
 * Options passed along when an edit view is created.
 */
public interface EditOptions 
{
}
