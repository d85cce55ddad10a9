/*
 * Edit-style activity used for display only. Its content is built from intent extras, and cancel,
 * up navigation and the restart hook all just finish it.
 */
package com.evleto.android.core.ui.edit;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;

/**
 * Shows a read-only view, such as the about page: EditViewFactory makes it from the "ViewClass"
 * and "ViewSource" extras, and "ViewTitle" is shown in the toolbar.
 */
public class DisplayViewActivity extends BaseEditActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Class viewClass = (Class) getIntent().getSerializableExtra("ViewClass");
		Class viewSource = (Class) getIntent().getSerializableExtra("ViewSource");
		// Without a ViewClass extra, or when the factory returns null, nothing is added and only
		// the toolbar shows.
		View content = viewClass != null ? EditViewFactory.createView(this, viewSource, viewClass, null) : null;
		if (content != null)
		{
			addContent(content);
		}
	}

	@Override
	protected void configureToolbar()
	{
		// Nothing is edited here, so the toolbar shows the title and a way back instead of
		// cancel and save.
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getIntent().getStringExtra("ViewTitle"));
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Up navigation goes through onCancel, so both ways out share one path.
	 */
	@Override
	public boolean onSupportNavigateUp()
	{
		onCancel();
		return true;
	}

	@Override
	protected void onCancel()
	{
		finish();
	}

	@Override
	protected void shouldRestartApp()
	{
		finish();
	}
}
