/*
 * Base for edit screens. onCreate sets a layout holding a toolbar and a content container, then
 * calls configureToolbar. By default that replaces the action bar with a cancel/save bar wired to
 * the abstract onCancel and shouldRestartApp. Subclasses add their view with addContent after
 * super.onCreate, and may override configureToolbar to skip the custom bar.
 */
package com.evleto.android.core.ui.edit;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evleto.android.core.DrawerBaseActivity;
import com.evleto.android.core.R;
import com.evleto.android.core.utils.CoreUtils;

public abstract class BaseEditActivity extends DrawerBaseActivity
{
	private TextView saveButton, cancelButton;
	private View actionBarView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_toolbar_container);
		setupToolbar(R.id.etc_toolbar);
		configureToolbar();
	}
	
	@Override
	protected boolean hasSavedSession()
	{
		return false;
	}
	
	/**
	 * Before Honeycomb the window transition is suppressed on both resume and pause by passing
	 * zero animations.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if (CoreUtils.isBeforeHoneycomb())
		{
			overridePendingTransition(0, 0);
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		if (CoreUtils.isBeforeHoneycomb())
		{
			overridePendingTransition(0, 0);
		}
	}
	
	/**
	 * Works only after onCreate has set edit_toolbar_container, since the container is looked up
	 * in that layout.
	 */
	protected void addContent(View content)
	{
		((ViewGroup) findViewById(R.id.etc_container)).addView(content);
	}
	
	/**
	 * The bar is inflated from the action bar's themed context. Cancel calls onCancel and save
	 * calls shouldRestartApp. With DISPLAY_SHOW_CUSTOM as the only display option, title and home
	 * are hidden and the custom view fills the bar.
	 */
	protected void configureToolbar()
	{
		ActionBar actionBar = getSupportActionBar();
		LayoutInflater inflater = (LayoutInflater) actionBar.getThemedContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		actionBarView = inflater.inflate(R.layout.ab_cancel_save, null);
		
		actionBarView.findViewById(R.id.ab_cs_cancel).setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				BaseEditActivity.this.onCancel();
			}
		});
		
		actionBarView.findViewById(R.id.ab_cs_save).setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				BaseEditActivity.this.shouldRestartApp();
			}
		});
		
		saveButton = (TextView) actionBarView.findViewById(R.id.ab_save);
		cancelButton = (TextView) actionBarView.findViewById(R.id.ab_cancel);
		
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(actionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
	}
	
	protected abstract void onCancel();
	
	protected abstract void shouldRestartApp();
}
