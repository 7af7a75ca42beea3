package com.brivetra.saadlimbi;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

final class OptionsRouter
{
	private OptionsRouter()
	{
	}

	/**
	 * Opens the screen of an options menu item.
	 *
	 * @return true if the item was handled, false for an item this router does not know
	 */
	static boolean handleOptionsItem(Activity activity, MenuItem item)
	{
		if (item.getItemId() == R.id.settings)
		{
			activity.startActivity(new Intent(activity, SettingsActivity.class));
			return true;
		}
		return false;
	}
}
