package com.evleto.android.core.ui.edit;

import android.content.Context;
import android.view.View;

import com.evleto.android.core.ui.settings.AboutView;

/**
 * Creates the views shown by edit screens.
 */
public class EditViewFactory 
{
	/**
	 * @param context
	 *         context for the view
	 * @param modelType
	 *         class used to identify the model being displayed/edited
	 * @param viewType
	 *         class used to identify what view should be displayed
	 * @param options
	 *         extra options
	 * @return the matching view, null if there is none
	 */
	public static View createView(Context context, Class modelType, Class viewType,
								  EditOptions options)
	{
		// Only viewType is checked; modelType and options are ignored, and other types yield null.
		if (viewType.equals(AboutView.class))
		{
			return new AboutView(context);
		}
		
		return null;
	}
}
