package com.draverel.udl2config;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as a user does, for the tests: a phone with one stand-in uDL2 unit in range,
 * NavMenu started, the unit connected through the Bluetooth Connection screen, drawer items and
 * dialog buttons tapped.
 */
class AppDriver {
    final Udl2Unit unit;
    final NavMenu navMenu;

    AppDriver(int appVersion, int ninaVersion) {
        MBP_STRUCTS.udl2Status = new uDL2Status();
        AppStart.phone();
        unit = Udl2Unit.install(4521, appVersion, ninaVersion, 100);
        navMenu = AppStart.launch();
        idle();
    }

    /** A unit whose firmware is current. */
    AppDriver() {
        this(112, 102);
    }

    /** Waits, the app running, until done holds; fails the test after timeoutMs. */
    static void waitFor(String what, BooleanSupplier done, long timeoutMs) {
        assertTrue("timed out waiting for " + what, AppStart.idleUntil(done, timeoutMs));
    }

    void idle() {
        AppStart.idleUntil(() -> false, 200);
    }

    /** Connect, pick the unit in the device list, and wait for the initial read to end. */
    AppDriver connect() {
        List<String> messages = mbpMessages();
        click(R.id.connectBtn);
        waitFor("the device list", () -> dialog("ShowDevices") != null, 10000);
        ((AlertDialog) dialog("ShowDevices")).getListView().performItemClick(null, 0, 0);
        waitFor("the initial read", () -> messages.contains("com.draverel.mbp.MBP_INITIAL_READ") && navMenu.mBTService.isConnected()
                && MBP_STRUCTS.udl2Status.serialNumber == unit.serialNumber && !busy(), 30000);
        return this;
    }

    /**
     * The messages of the app's MBP broadcasts from now on, to wait for the end of a task: a task
     * left running would answer into the next test.
     */
    List<String> mbpMessages() {
        List<String> messages = new ArrayList<>();
        ContextCompat.registerReceiver(navMenu, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(intent.getStringExtra("com.draverel.EXTRA_MESSAGE"));
            }
        }, Mbp.MakeMbpUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
        return messages;
    }

    /** The screen's rows as "title=detail" lines, as its list shows them. */
    static String rows(TableViewContainer screen) {
        ListAdapter adapter = screen.getListView().getAdapter();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            Bundle row = (Bundle) adapter.getItem(i);
            rows.append(row.getString(CustomListAdapter.BUNDLE_KEY_TEXT)).append('=')
                    .append(row.getString(CustomListAdapter.BUNDLE_KEY_DETAIL)).append('\n');
        }
        return rows.toString();
    }

    void click(int id) {
        View view = navMenu.findViewById(id);
        assertTrue("no view " + id, view != null);
        view.performClick();
        idle();
    }

    /** Opens the drawer and picks the item, as a user does. */
    Fragment open(int menuId) {
        DrawerLayout drawer = navMenu.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        idle();
        NavigationView nav = navMenu.findViewById(R.id.nav_view);
        MenuItem item = nav.getMenu().findItem(menuId);
        navMenu.onNavigationItemSelected(item);
        waitFor("the drawer to close", () -> !drawer.isDrawerOpen(GravityCompat.START), 5000);
        idle();
        return navMenu.activeFragment;
    }

    /** The dialog of the fragment shown under tag, or null. */
    Dialog dialog(String tag) {
        DialogFragment fragment = (DialogFragment) navMenu.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing() ? null : fragment.getDialog();
    }

    boolean busy() {
        return dialog("kBusyScreenTag") != null;
    }

    /** Answers the showing yes/no or okay dialog with its positive (true) or negative button. */
    void answer(String tag, boolean yes) {
        waitFor("dialog " + tag, () -> dialog(tag) != null, 10000);
        ((AlertDialog) dialog(tag)).getButton(yes ? Dialog.BUTTON_POSITIVE : Dialog.BUTTON_NEGATIVE).performClick();
        idle();
    }
}
