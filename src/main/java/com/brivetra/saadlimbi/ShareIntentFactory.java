package com.brivetra.saadlimbi;

import android.app.Activity;
import android.content.Intent;

final class ShareIntentFactory
{
	private ShareIntentFactory()
	{
	}

	/**
	 * @return a chooser around an ACTION_SEND intent carrying the app's share text
	 */
	static Intent createShareIntent(Activity activity)
	{
		final Intent sendIntent = new Intent(Intent.ACTION_SEND)
			.setType("text/plain")
			.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text));
		return Intent.createChooser(sendIntent, activity.getString(R.string.options_menu_share));
	}
}
