package com.brivetra.saadlimbi;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

/**
 * Base activity of the screens that show a grid of tiles: a RecyclerView laid out by a
 * ColumnGridLayoutManager, with the content ad area below it.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity
{
	// Column count the grid starts from; ColumnGridLayoutManager adds columns on wider screens
	static final int DEFAULT_SPAN_COUNT = 2;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recycler_activity);

		final RecyclerView recyclerView = findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, DEFAULT_SPAN_COUNT));
	}

	/**
	 * @return the app's activity names, relative to the application's package
	 */
	protected String[] getActivityNames()
	{
		return getResources().getStringArray(R.array.activity_names);
	}
}
