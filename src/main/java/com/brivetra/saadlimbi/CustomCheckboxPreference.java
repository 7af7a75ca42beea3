/*
 * A checkbox preference whose title may wrap onto several lines instead of being cut to one line.
 */
package com.brivetra.saadlimbi;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference
{
	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr,
		int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context)
	{
		super(context);
	}

	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder)
	{
		super.onBindViewHolder(holder);

		// After the superclass binds the row, the title is looked up by the platform title id and
		// switched to multi-line; a row layout without that view gives null and is left unchanged.
		TextView titleView = (TextView) holder.findViewById(android.R.id.title);
		if (titleView != null)
		{
			titleView.setSingleLine(false);
		}
	}
}
