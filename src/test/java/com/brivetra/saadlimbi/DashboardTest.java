/*
 * Checks the launcher's dashboard activity: its action bar, options menu, share chooser, settings
 * screen and grid columns. launch starts whatever activity the manifest names as the launcher.
 * menu and spanCount read the toolbar's menu and the RecyclerView's column count from a running
 * activity. The tests then drive the menu items and the square-tiles setting and check what each
 * one changes.
 */
package com.brivetra.saadlimbi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the manifest's launcher activity, as the launcher does. */
    static DashboardActivity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class name comes from the manifest, so the cast below fails if the launcher activity
        // is not a DashboardActivity.
        Class<?> activityClass = Class.forName(intent.getComponent().getClassName());
        DashboardActivity activity = (DashboardActivity) Robolectric
            .buildActivity(activityClass.asSubclass(DashboardActivity.class), intent).setup().get();
        // Runs the work posted to the main looper, so that layout and menu setup are done before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static Menu menu(DashboardActivity activity) {
        // The support action bar's view is a Toolbar, and its menu holds the options items.
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    static int spanCount(DashboardActivity activity) {
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recyclerView);
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    @Test
    public void launcherOpensDashboardWithTitleMenuAndNoAd() throws Exception {
        DashboardActivity activity = launch();
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals("Saadlimbi", activity.getSupportActionBar().getTitle().toString());
        // selectedIndex is 0 on the launcher dashboard and -1 when the action bar is hidden.
        assertEquals(0, activity.selectedIndex);
        Menu menu = menu(activity);
        assertEquals(2, menu.size());
        assertEquals("Settings", menu.findItem(R.id.settings).getTitle().toString());
        assertEquals("Share", menu.findItem(R.id.share).getTitle().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
        // No ad is shown: the ad layout is GONE and AdManager.onActivityCreated returns false.
        assertFalse(AdManager.onActivityCreated());
    }

    /**
     * A HomeActivity that only overrides shouldHideActionBar, used to check the hidden-bar case.
     */
    public static class HiddenBarActivity extends HomeActivity {
        @Override
        protected boolean shouldHideActionBar() {
            return true;
        }
    }

    @Test
    public void dashboardThatHidesItsActionBar() {
        HiddenBarActivity activity = Robolectric.buildActivity(HiddenBarActivity.class).setup().get();
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(-1, activity.selectedIndex);
    }

    @Test
    public void shareButtonStartsChooserWithShareText() throws Exception {
        DashboardActivity activity = launch();
        // The share item starts a chooser wrapping an ACTION_SEND intent whose text is share_text.
        assertTrue(menu(activity).performIdentifierAction(R.id.share, 0));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void settingsItemOpensSettingsWithWrappingStoredPreference() throws Exception {
        DashboardActivity activity = launch();
        assertTrue(menu(activity).performIdentifierAction(R.id.settings, 0));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView title = (TextView) settings.findViewById(android.R.id.title);
        assertEquals(app.getString(R.string.square_tiles_title), title.getText().toString());
        // The preference title is allowed to wrap onto several lines.
        assertFalse(title.isSingleLine());
        // Square tiles are on by default; clicking the first preference row turns them off in the
        // stored preferences.
        assertTrue(ScreenUtils.useSquareTiles(app));
        RecyclerView list = ((PreferenceFragmentCompat) settings.getSupportFragmentManager()
            .findFragmentById(android.R.id.content)).getListView();
        list.getChildAt(0).performClick();
        assertFalse(ScreenUtils.useSquareTiles(app));
        assertFalse(OptionsRouter.handleOptionsItem(activity, menu(activity).findItem(R.id.share)));
    }

    @Test
    public void gridAddsColumnsOnWiderScreensOnlyWithSquareTiles() throws Exception {
        // Portrait gives 2 columns; landscape gives 3 while square tiles are on.
        assertEquals(2, spanCount(launch()));
        RuntimeEnvironment.setQualifiers("+land");
        DashboardActivity wide = launch();
        assertEquals(3, spanCount(wide));
        // Attached to the window again, as after navigation: the columns stay
        RecyclerView grid = (RecyclerView) wide.findViewById(R.id.recyclerView);
        // Detaching and reattaching the grid, as happens after navigation, must not reset the
        // column count.
        ViewGroup parent = (ViewGroup) grid.getParent();
        parent.removeView(grid);
        parent.addView(grid);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, spanCount(wide));
        // The framework PreferenceManager writes the same default preferences that ScreenUtils
        // reads; with square tiles off, even landscape falls back to 2 columns.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean(ScreenUtils.PREF_SQUARE_TILES, false).commit();
        assertEquals(2, spanCount(launch()));
    }
}
