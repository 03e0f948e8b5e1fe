package com.draverel.udl2config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 17: drawer items, back and up with the configuration back stack. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Opens the drawer and taps the item in the NavigationView; returns the screen shown. (The
     * drawer's slide does not run without drawing; the load waits for the drawer to go idle.)
     */
    private static Fragment select(AppDriver app, int itemId) {
        ((DrawerLayout) app.navMenu.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        app.idle();
        ((NavigationView) app.navMenu.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        app.idle();
        return shown(app);
    }

    private static Fragment shown(AppDriver app) {
        Fragment fragment = app.navMenu.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertSame("the screen the app routes broadcasts to", fragment, app.navMenu.activeFragment);
        return fragment;
    }

    private static String title(AppDriver app) {
        return ((Toolbar) app.navMenu.findViewById(R.id.toolbar)).getTitle().toString();
    }

    /** The up arrow shows and the drawer is locked while the back stack is non-empty. */
    private static void assertUpArrow(AppDriver app, boolean up) {
        ActionBar actionBar = app.navMenu.getSupportActionBar();
        assertEquals(up, (actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        DrawerLayout drawer = app.navMenu.findViewById(R.id.drawer_layout);
        assertEquals(up ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED,
                drawer.getDrawerLockMode(GravityCompat.START));
    }

    /**
     * Taps the Notes row. (Not Measurements: Robolectric's AbsSpinner shadow calls the listener on
     * every setSelection, and Measurements' listener runs updateUI, which sets it again, forever.)
     */
    private static Fragment openNotes(AppDriver app, ConfigurationTableView configuration) {
        ListView list = configuration.getListView();
        View row = list.getAdapter().getView(8, null, list);
        list.performItemClick(row, 8, 8);
        app.idle();
        return shown(app);
    }

    @Test
    public void drawerItemsLoadTheirScreens() {
        AppDriver app = new AppDriver();
        assertTrue(select(app, R.id.menu_detailed_status) instanceof DetailedStatus);
        assertEquals("Detailed Status", title(app));
        assertTrue(select(app, R.id.menu_data_memory) instanceof DataMemory);
        assertEquals("Data Memory", title(app));
        assertTrue(select(app, R.id.menu_bluetooth_connection) instanceof BluetoothConnection);
        assertEquals("Bluetooth Connection", title(app));
        assertUpArrow(app, false);
    }

    @Test
    public void configurationSubScreenReturnsByUpArrowAndByBack() {
        AppDriver app = new AppDriver();
        ConfigurationTableView configuration = (ConfigurationTableView) select(app, R.id.menu_configuration);
        assertEquals("Configuration", title(app));
        assertUpArrow(app, false);

        assertTrue(openNotes(app, configuration) instanceof Notes);
        assertEquals("Notes", title(app));
        assertUpArrow(app, true);
        Toolbar toolbar = app.navMenu.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        app.idle();
        assertSame(configuration, shown(app));
        assertEquals("Configuration", title(app));
        assertUpArrow(app, false);

        assertTrue(openNotes(app, configuration) instanceof Notes);
        app.navMenu.onBackPressed();
        app.idle();
        assertSame(configuration, shown(app));
        assertUpArrow(app, false);

        app.navMenu.onBackPressed(); // off the home screen, back goes home
        app.idle();
        assertTrue(shown(app) instanceof BluetoothConnection);
    }
}
