package com.brivetra.saadlimbi;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.util.DisplayMetrics;

final class ScreenUtils
{
	// Key of the square-tiles setting on the settings screen (res/xml/settings.xml)
	static final String PREF_SQUARE_TILES = "square_tiles";

	private ScreenUtils()
	{
	}

	/**
	 * @return the smaller of the display's width and height, in pixels
	 */
	static int getShortestScreenSize(Context context)
	{
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}

	/**
	 * @return whether the dashboard's tiles keep their square size (the setting, on by default)
	 */
	static boolean useSquareTiles(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context)
			.getBoolean(PREF_SQUARE_TILES, true);
	}
}
