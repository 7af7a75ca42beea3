package com.brivetra.saadlimbi;

import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: launches the manifest's launcher activity on Robolectric, the app's host
 * here, and prints what its screen shows. Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        DashboardActivity activity = DashboardTest.launch();
        System.out.println("Screen:  " + activity.getClass().getSimpleName());
        System.out.println("Title:   " + activity.getSupportActionBar().getTitle());
        Menu menu = DashboardTest.menu(activity);
        for (int i = 0; i < menu.size(); i++)
            System.out.println("Menu:    " + menu.getItem(i).getTitle());
        System.out.println("Columns: " + DashboardTest.spanCount(activity));
    }
}
