/*
 * Shared setup for dashboard screens: on creation it either hides the action bar or finds this
 * screen's position in the activity name list, then loads a content ad if the subclass wants one.
 * Subclasses decide both through shouldHideActionBar and showsContentAd. The options menu inflates
 * the dashboard menu and adds an always-visible share action that is handled here. Other items go
 * to OptionsRouter first and then to the default handling.
 */
package com.brivetra.saadlimbi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Base activity for the app's dashboard screens.
 *
 */
public abstract class DashboardActivity extends AndromoRecyclerActivity
{
	// Index of this activity among the activity names, -1 if not found
	int selectedIndex = -1;

	private ImageView artworkView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		boolean hideActionBar = shouldHideActionBar();
		// When the action bar is hidden, selectedIndex is not searched and keeps its current
		// value.
		if (hideActionBar)
		{
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null)
			{
				actionBar.hide();
			}
		}
		else
		{
			// Find the index of this activity among the activity names
			if (selectedIndex == -1)
			{
				// Names from getActivityNames are relative to the package, so each gets the
				// package name and a dot in front before it is compared with the runtime class
				// name. For example, the name Home in package a.b matches class a.b.Home. The
				// first match wins, and no match leaves -1.
				final String[] menuActivityNames = getActivityNames();
				int i = -1;
				int index = 0;
				final String currClassName = getClass().getName();
				final String packagePrefix = getPackageName() + '.';
				for (String activityName : menuActivityNames)
				{
					if (currClassName.equals(packagePrefix + activityName))
					{
						i = index;
						break;
					}
					index++;
				}
				selectedIndex = i;
			}
		}

		if (showsContentAd())
		{
			// Show ad at the bottom of the content area
			final LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
			AdManager.loadContentAd(this, contentAdLayout);
		}
		// AdManager.onActivityCreated runs whether or not a content ad was requested.
		AdManager.onActivityCreated();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (artworkView != null)
		{
			artworkView.setImageDrawable(null);
			artworkView.setBackgroundDrawable(null);
			artworkView = null;
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		if (inflater != null)
		{
			inflater.inflate(R.menu.dashboard_options_menu, menu);
		}

		// Add a share button to the action bar
		MenuItem shareButton = menu.add(Menu.NONE, R.id.share, Menu.NONE,
			R.string.options_menu_share);
		if (shareButton != null)
		{
			shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			shareButton.setIcon(R.drawable.ic_share_black_24dp);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == R.id.share)
		{
			Intent shareIntent = ShareIntentFactory.createShareIntent(this);
			startActivity(shareIntent);
			return true;
		}
		else
		{
			// Items that OptionsRouter does not consume fall through to the superclass.
			return OptionsRouter.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
		}
	}

	protected abstract boolean shouldHideActionBar();
	protected abstract boolean showsContentAd();
}
