package com.weltenex.mpswifi_ws;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import device.DisplayDevice;

/**
 * Starts the device stand-in and the app as the app starts itself, with IP = 127.0.0.1 stored
 * first, and keeps the app's singletons from leaking between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceHarness {
    DisplayDevice device;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    SharedPreferences prefs;

    @Before
    public void prepare() throws Exception {
        reset();
        device = new DisplayDevice();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        prefs.edit().putString("IP", "127.0.0.1").commit();
        // The phone is on a Wi-Fi network whose gateway is this machine, not the device's own access point.
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f;
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    @After
    public void finish() throws Exception {
        Conexion con = Conexion.getInstance();
        con.listeners.clear();
        if (con.ws != null) con.ws.disconnect();
        device.stop(1000);
        reset();
    }

    static void reset() throws Exception {
        for (Class<?> c : new Class<?>[]{Conexion.class, MenssagesFragment.class, AlarmsFragment.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Opens the stand-in, starts the app and waits until the device's state has arrived. */
    MainActivity launch() throws Exception {
        device.open();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        until(() -> Conexion.getInstance().version != 0);
        return activity;
    }

    /** Runs the main looper until the condition holds, for at most 5 seconds. */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("condition not met in 5 s");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until the stand-in got this frame and the app has taken in everything after it. */
    void sent(String frame) throws InterruptedException {
        until(() -> device.received.contains(frame));
        Thread.sleep(100);
        until(() -> true);
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Builds the activity again, as a turn of the screen does; the connection stays. */
    void recreate() {
        controller.recreate();
        activity = controller.get();
    }

    /** Taps the open dialog's positive button; the dialog hands the tap on through the main looper. */
    static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> true);
    }
}
