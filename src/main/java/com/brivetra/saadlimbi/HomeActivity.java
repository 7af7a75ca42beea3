package com.brivetra.saadlimbi;

/**
 * The launcher activity: the dashboard with its action bar and content ad area.
 */
public class HomeActivity extends DashboardActivity
{
	@Override
	protected boolean shouldHideActionBar()
	{
		return false;
	}

	@Override
	protected boolean showsContentAd()
	{
		return true;
	}
}
