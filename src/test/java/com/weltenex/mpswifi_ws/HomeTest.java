/*
 * Runs the app against the device the harness opens and checks the home page and the screen around
 * it: connection colour, state texts, tabs, info screen, pull to refresh, each control's frame and
 * each settings dialog. Tests act through the widgets, wait with sent or until for the device's
 * frame and the app's update, then read texts, tints, toasts or the device's fields. pull, drag,
 * type, accept and pick act as the user's gestures.
 */
package com.weltenex.mpswifi_ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import device.DisplayDevice;

/** The home page and the frame around it: jobs 1 to 16 of ../shared/JOBS.md. */
public class HomeTest extends DeviceHarness {
    /**
     * Compared with equals against imgCon's filter, so both the colour and the mode must match
     * what the app sets.
     */
    static final PorterDuffColorFilter GREEN = new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP);
    static final PorterDuffColorFilter RED = new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);

    void click(int id) {
        // Waits until the arrived state has enabled the control, as home controls stay disabled
        // without it.
        until(() -> view(id).isEnabled());
        view(id).performClick();
    }

    /** What the layout does when a pull ends: it starts spinning and calls the page's listener. */
    void pull() throws Exception {
        SwipeRefreshLayout layout = view(R.id.swipeRefresh);
        // The layout keeps its listener in a private field, read by reflection so it can be called
        // as a finished pull would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Set first, so the test can check that the page turns the spinner off again.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** A finger dragging the bar to its right end, then lifting. */
    void drag(int id) {
        SeekBar bar = view(id);
        long t = SystemClock.uptimeMillis();
        // Down near the left end, a move to the full width, then up there, so the bar ends at its
        // maximum.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, bar.getWidth(), 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, bar.getWidth(), 5, 0));
    }

    void type(int id, String s) {
        ((TextView) dialog().findViewById(id)).setText(s);
    }

    void accept() {
        // This is the dialog's own layout button, not an AlertDialog button, so ok() does not
        // serve here.
        dialog().findViewById(R.id.btnAceptar).performClick();
    }

    @Test
    public void connectsSendsRAndShowsTheState() throws Exception {
        launch();
        ImageView imgCon = view(R.id.imgCon);
        until(() -> GREEN.equals(imgCon.getColorFilter()));
        // R, the state request, is the first frame the app sends after connecting.
        assertEquals("R", device.received.get(0));
        until(() -> text(R.id.tNombreWiFiAP).equals("SSID: PANTALLA01"));
        assertEquals("Nivel: 6", text(R.id.tNivelBrillo));
    }

    @Test
    public void closedSocketTurnsRedShowsDashesAndRetriesEveryThreeSeconds() throws Exception {
        launch();
        // Stopping the device closes the connection, which turns the icon red and the fields to
        // dashes.
        device.stop(1000);
        until(() -> RED.equals(((ImageView) view(R.id.imgCon)).getColorFilter()));
        until(() -> text(R.id.tNombreWiFiAP).equals("SSID: -"));
        assertEquals("Nivel: -", text(R.id.tNivelBrillo));
        assertFalse(view(R.id.swEncender).isEnabled() || view(R.id.sbBrillo).isEnabled());
        pull();
        // With no connection the spinner is stopped at once.
        assertFalse(((SwipeRefreshLayout) view(R.id.swipeRefresh)).isRefreshing());

        device = new DisplayDevice().open();
        // Moves the main looper's clock by the three-second retry delay, so the reconnect happens
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        until(() -> GREEN.equals(((ImageView) view(R.id.imgCon)).getColorFilter()));
        until(() -> text(R.id.tNombreWiFiAP).equals("SSID: PANTALLA01"));
        // The new device's list starts empty, so index 0 shows the reconnect again sends R first.
        assertEquals("R", device.received.get(0));
    }

    @Test
    public void tabsAndSwipesChangeThePageAndTheTint() throws Exception {
        launch();
        TabLayout tabs = view(R.id.tabLayout);
        ViewPager pager = view(R.id.viewPager);
        assertNotNull(view(R.id.messages_view));
        assertNotNull(view(R.id.alarms_view));
        PorterDuffColorFilter white = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        // The selected tab's icon gets white and the others this blue-grey, both as SRC_IN
        // filters.
        PorterDuffColorFilter grey = new PorterDuffColorFilter(Color.rgb(154, 174, 224), PorterDuff.Mode.SRC_IN);

        tabs.getTabAt(1).view.performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(white, tabs.getTabAt(1).getIcon().getColorFilter());
        assertEquals(grey, tabs.getTabAt(0).getIcon().getColorFilter());

        // Changing the page from the pager side, as a swipe does, must move the selected tab too.
        pager.setCurrentItem(2);
        until(() -> tabs.getSelectedTabPosition() == 2);
        assertEquals(white, tabs.getTabAt(2).getIcon().getColorFilter());
        assertEquals(grey, tabs.getTabAt(1).getIcon().getColorFilter());
    }

    @Test
    public void infoButtonOpensInfoActivity() throws Exception {
        launch();
        view(R.id.btnInfo).performClick();
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), i.getComponent().getClassName());
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, i).setup().get();
        // The first child of the content root is the layout's root, whose first child shows the
        // app name.
        ViewGroup page = (ViewGroup) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(info.getString(R.string.app_name), ((TextView) page.getChildAt(0)).getText().toString());
    }

    @Test
    public void pullToRefreshSendsRAndStops() throws Exception {
        launch();
        until(() -> text(R.id.tEstadoNTP).equals("Estado: Activado y sincronizado"));
        assertEquals("Modo de configuración de IP: DHCP", text(R.id.ModoIP));
        assertEquals("Zona horaria: -5", text(R.id.tZonaHoraria));
        device.brightness = 9;
        pull();
        // Two frames: the launch's R and the pull's.
        until(() -> device.received.size() == 2);
        assertEquals("R", device.received.get(1));
        // The label shows one more than the device value, so 9 reads as Nivel: 10.
        until(() -> text(R.id.tNivelBrillo).equals("Nivel: 10"));
        assertFalse(((SwipeRefreshLayout) view(R.id.swipeRefresh)).isRefreshing());
    }

    @Test
    public void powerSwitchSendsE0AndDisablesTheControls() throws Exception {
        launch();
        click(R.id.swEncender);
        // The device starts powered on, so the first tap turns it off with E0.
        sent("E0");
        until(() -> text(R.id.swEncender).equals("Apagado"));
        assertFalse(view(R.id.sbBrillo).isEnabled());
        assertFalse(view(R.id.btnTextoSuperior).isEnabled());
        // The switch itself stays enabled so power can be turned back on.
        assertTrue(view(R.id.swEncender).isEnabled());

        // Changes another phone makes are shown, and neither the switch nor the sync and hour
        // radios send them back.
        int frames = device.received.size();
        device.broadcast("E,1");
        device.broadcast("SyncMode=1");
        device.broadcast("H,1");
        until(() -> ((CompoundButton) view(R.id.rb12Horas)).isChecked());
        assertTrue(((CompoundButton) view(R.id.rbManual)).isChecked());
        assertEquals("Encendido", text(R.id.swEncender));
        // The pause and idle give any frame sent back by mistake time to reach the device before
        // the count is compared.
        Thread.sleep(100);
        until(() -> true);
        assertEquals(frames, device.received.size());
    }

    @Test
    public void barsSendLevelWhenTheFingerLifts() throws Exception {
        launch();
        until(() -> view(R.id.sbBrillo).isEnabled());
        drag(R.id.sbBrillo);
        // The right end gives progress 15, shown as 16 and sent as D15; the label changes before
        // the frame goes out on lift.
        assertEquals("Nivel: 16", text(R.id.tNivelBrillo));
        sent("D15");
        drag(R.id.sbVelocidad);
        sent("V15");
        assertEquals("Nivel: 16", text(R.id.tNivelVelocidad));
        assertEquals(15, device.speed);
    }

    /** Opens the colour picker, types the colour in its custom page and selects it. */
    void pick(int button, String hex) {
        click(button);
        // The picker's dialog fragment is added with an empty tag, so it is found by "".
        until(() -> activity.getSupportFragmentManager().findFragmentByTag("") != null);
        AlertDialog d = (AlertDialog) ((ColorPickerDialog) activity.getSupportFragmentManager().findFragmentByTag("")).getDialog();
        // The neutral button switches the picker to its custom page, where the hex field is.
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TextView field = d.findViewById(com.jaredrummler.android.colorpicker.R.id.cpv_hex);
        field.requestFocus();
        field.setText(hex);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The fragment leaves the manager once the dialog closes, so this waits for the selection
        // to be handled.
        until(() -> activity.getSupportFragmentManager().findFragmentByTag("") == null);
    }

    @Test
    public void colourPickersSendTwelveBitColours() throws Exception {
        launch();
        pick(R.id.btnTextoSuperior, "00FF00");
        // Colours go as 12 bits, four per channel: 00FF00 becomes 0x0F0, or 240, in the first
        // field.
        sent("C240,15,0");
        pick(R.id.btnBackColor, "FF8000");
        // Every C frame carries all three colours, so the top colour 240 goes again; FF8000
        // becomes 3952, or 0xF70, since green 0x80 gives 7, so a channel is not just its top four
        // bits.
        sent("C240,15,3952");
        assertEquals(3952, device.back);
    }

    @Test
    public void viewModeRadiosSendPAndF() throws Exception {
        launch();
        click(R.id.rbVistaDosLineas);
        sent("P1");
        click(R.id.rbAlternado);
        sent("F1");
        // The two radios deselect each other, so picking alternate clears the two-line view.
        assertTrue(((CompoundButton) view(R.id.rbAlternado)).isChecked());
        assertFalse(((CompoundButton) view(R.id.rbVistaDosLineas)).isChecked());
        assertEquals(1, device.mode);
        assertEquals(1, device.alternate);
    }

    @Test
    public void showSwitchesSendHourTempDate() throws Exception {
        launch();
        click(R.id.swMostrarTemp);
        // B digits are hour, temperature and date: temperature on gives 111, then date off gives
        // 110.
        sent("B111");
        until(() -> text(R.id.swMostrarTemp).equals("Mostrar"));
        click(R.id.swMostrarFecha);
        sent("B110");
        until(() -> text(R.id.swMostrarFecha).equals("No mostrar"));
    }

    @Test
    public void hourFormatRadiosSendH() throws Exception {
        launch();
        click(R.id.rb12Horas);
        sent("H1");
        click(R.id.rb24Horas);
        sent("H0");
        assertEquals(0, device.hour12);
    }

    @Test
    public void manualSyncModeSendsThePhonesClock() throws Exception {
        launch();
        click(R.id.rbManual);
        sent("SyncMode=1");
        until(() -> "Se ha cambiado el modo de sicronización a Manual".equals(toast()));
        click(R.id.btnSincronizarReloj);
        until(() -> !device.clock.isEmpty());
        // Twelve digits, whose last six are today's date as ddMMyy.
        assertTrue(device.clock.matches("\\d{12}"));
        assertEquals(new SimpleDateFormat("ddMMyy").format(new Date()), device.clock.substring(6));
        click(R.id.rbNTP);
        sent("SyncMode=0");
        // Back in NTP mode the clock button is disabled again.
        until(() -> !view(R.id.btnSincronizarReloj).isEnabled());
    }

    @Test
    public void wifiStationDialogSendsStaticSettingsAndStoresTheNewIp() throws Exception {
        launch();
        click(R.id.btnConfigurarWiFiSTA);
        type(R.id.etSSID, "Oficina");
        type(R.id.etPassword, "secreto12");
        dialog().findViewById(R.id.rbStatic).performClick();
        type(R.id.etIP, "127.0.0.2");
        type(R.id.etSubnet, "255.0.0.0");
        type(R.id.etGateway, "127.0.0.1");
        accept();
        // Fields: SSID, password, 0 for the static radio, then IP, gateway and subnet, in that
        // order rather than the order typed.
        sent("WiFi_STA=Oficina,secreto12,0,127.0.0.2,127.0.0.1,255.0.0.0");
        until(() -> text(R.id.tIP).equals("IP: 127.0.0.2"));
        // The stored IP follows the device's connection event to the new address.
        assertEquals("127.0.0.2", prefs.getString("IP", ""));
        until(() -> "Se ha establecido la conexión con el wifi Oficina".equals(toast()));
        assertFalse(dialog().isShowing());
    }

    @Test
    public void wifiAccessPointDialogSendsNameAndPassword() throws Exception {
        launch();
        click(R.id.btnConfigurarWiFiAP);
        // The access point dialog opens filled with the current name.
        assertEquals("PANTALLA01", ((TextView) dialog().findViewById(R.id.etSSID)).getText().toString());
        type(R.id.etSSID, "PANTALLA02");
        type(R.id.etPassword, "clave1234");
        accept();
        sent("WiFiAP=PANTALLA02,clave1234");
        until(() -> text(R.id.tNombreWiFiAP).equals("SSID: PANTALLA02"));
        until(() -> "EL nombre del WiFi Acces Point a cambiado a PANTALLA02".equals(toast()));
    }

    @Test
    public void ntpDialogSendsServerTimeZoneAndDaylightSaving() throws Exception {
        launch();
        click(R.id.btnConfigurarNTP);
        type(R.id.etNTPServer, "ntp.local");
        ((NumberPicker) dialog().findViewById(R.id.npZonaHoraria)).setValue(13);
        ((CheckBox) dialog().findViewById(R.id.cbHorarioVerano)).setChecked(true);
        accept();
        // The time zone picker is offset by 12, so value 13 sends 1, and the ticked daylight box
        // sends 1.
        sent("NTP=ntp.local,1,1");
        until(() -> text(R.id.tZonaHoraria).equals("Zona horaria: 1"));
        assertEquals("Horario de verano: Sí", text(R.id.tHorarioVerano));
        until(() -> "La configuración NTP ha cambiado.".equals(toast()));
    }

    @Test
    public void deleteAllAlarmsRowAsksThenSends() throws Exception {
        device.alarms.add(0x071E0522);
        launch();
        RecyclerView alarms = view(R.id.alarms_view);
        view(R.id.btnRequestAlarms).performClick();
        until(() -> alarms.getAdapter().getItemCount() == 1);
        // The home page's alarm row asks for confirmation before sending.
        click(R.id.llAlarmas);
        ok();
        sent("DeleteAllAlarms");
        assertTrue(device.alarms.isEmpty());
        // The alarms page list empties once the device answers.
        until(() -> alarms.getAdapter().getItemCount() == 0);
    }

    @Test
    public void deviceEventsRefreshThePageAndShowTheirText() throws Exception {
        launch();
        device.event("Disable_ntp_event");
        until(() -> "Se ha perdido la conexión con el servidor NTP.".equals(toast()));
        // Losing NTP changes the state text as well as showing a toast.
        assertEquals("Estado: Activado, error al sincronizar", text(R.id.tEstadoNTP));
        device.event("Wifi_disconected_event");
        until(() -> text(R.id.tEstadoWiFiSTA).equals("Estado: Desconectado"));
        // A station disconnect also sets the NTP state to no connection.
        assertEquals("Estado: Sin conexión", text(R.id.tEstadoNTP));
        device.event("Bateria baja");
        // Event text the app does not know is shown as a toast unchanged.
        until(() -> "Bateria baja".equals(toast()));

        // Once the screen is built again, only the new page takes the events.
        recreate();
        device.event("Enable_ntp_event");
        until(() -> "Sincronización NTP exitosa".equals(toast()));
    }

    @Test
    public void versionOneDeviceGetsAToastForStationAndNtp() throws Exception {
        device.version1 = true;
        launch();
        click(R.id.btnConfigurarWiFiSTA);
        // On a version 1 device the station button only shows this toast.
        assertEquals("La versión de su MPS WI-FI no cuenta con esta función.", toast());
        click(R.id.btnConfigurarNTP);
        // No dialog has been shown in this test, so the NTP button opened none either.
        assertEquals(null, dialog());
        // Manual clock sync is unavailable on version 1.
        assertFalse(view(R.id.rbManual).isEnabled());
    }

    @Test
    public void dialogsRefuseBadInputAndSendNothing() throws Exception {
        launch();
        click(R.id.btnConfigurarWiFiSTA);
        type(R.id.etSSID, "");
        accept();
        assertEquals("SSID inválido", toast());
        type(R.id.etSSID, "Oficina");
        dialog().findViewById(R.id.rbStatic).performClick();
        type(R.id.etIP, "");
        accept();
        // The static radio makes the IP field required.
        assertEquals("IP inválida", toast());
        dialog().dismiss();

        click(R.id.btnConfigurarWiFiAP);
        type(R.id.etSSID, "CORTO");
        type(R.id.etPassword, "clave1234");
        accept();
        // CORTO has 5 characters, under the 8 the access point name needs.
        assertEquals("El SSID debe contener de 8 a 30 caracteres", toast());
        dialog().dismiss();

        click(R.id.btnConfigurarNTP);
        type(R.id.etNTPServer, "");
        accept();
        assertEquals("Servidor ntp inválido", toast());
        // A refused NTP entry leaves the dialog open for correction.
        assertTrue(dialog().isShowing());
        Thread.sleep(100);
        // Only the launch's R ever reached the device.
        assertEquals(1, device.received.size());
    }
}
