package com.weltenex.mpswifi_ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** How Conexion.decodeData reads the device's frames. */
@RunWith(RobolectricTestRunner.class)
public class ConexionTest {
    /**
     * V2 appends eleven station and clock fields to this frame; decodeData sets version to 1 for
     * the short frame and 2 for the long one.
     */
    static final String V1 = "S,1,3,2,1,3952,15,0,1,1,0,1,7,AP,clave123";
    static final String V2 = V1 + ",Casa,127.0.0.9,127.0.0.1,255.0.0.0,ntp.local,0,1,1,0,-3,1";
    Conexion con = new Conexion();
    List<String> messages = new ArrayList<>();
    SharedPreferences prefs;

    @Before
    public void listen() {
        con.context = RuntimeEnvironment.getApplication();
        prefs = con.context.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        prefs.edit().putString("IP", "127.0.0.1").commit();
        con.setConnectionListener(new Conexion.ConnectionListener() {
            public void OnReceivedAlarms(String alarms) {}
            public void OnDeleteAlarm(int index) {}
            public void OnUpdateAlarm(int index, String alarm) {}
            public void OnAddAlarm(String alarm) {}
            public void OnDeleteAllAlarms() {}
            public void onChangeData(String data) { messages.add(data); }
            public void onConnect() {}
            public void onDisconnect() {}
        });
    }

    @Test
    public void versionTwoStateSetsEveryFieldAndStoresTheIp() {
        con.decodeData(V2);
        assertEquals(2, con.version);
        assertTrue(con.power && con.hour_format && con.alternate && con.enable_hour && con.enable_date);
        assertFalse(con.enable_temp);
        assertEquals(3, con.msg_velocity);
        assertEquals(2, con.type_mode);
        assertEquals(3952, con.text_color_top);
        assertEquals(15, con.text_color_bottom);
        assertEquals(7, con.brillo);
        assertEquals("AP", con.wifi_name);
        assertEquals("clave123", con.wifi_pass);
        assertEquals("Casa", con.SSID_STA);
        assertEquals("255.0.0.0", con.Subnet);
        assertEquals("ntp.local", con.NTPServer);
        assertFalse(con.ipMode || con.ntp_activated);
        assertTrue(con.sync_mode && con.wifi_is_conected && con.horarioVerano);
        assertEquals(-3, con.zonaHoraria);
        assertEquals("127.0.0.9", prefs.getString("IP", ""));
        // A state frame still reaches onChangeData, with an empty text.
        assertEquals("", messages.get(0));
    }

    @Test
    public void versionOneStateLeavesTheStoredIp() {
        con.decodeData(V1);
        assertEquals(1, con.version);
        // A version 1 frame carries no IP, so the field stays empty and the stored address is
        // kept.
        assertEquals("", con.IP);
        assertEquals("127.0.0.1", prefs.getString("IP", ""));
    }

    @Test
    public void singleLetterFramesChangeOnlyTheirOwnFields() {
        con.decodeData(V2);
        con.decodeData("D,9");
        assertEquals(9, con.brillo);
        assertEquals(3, con.msg_velocity);
        // One P frame sets both the type mode and the alternate flag.
        con.decodeData("P,0");
        assertEquals(0, con.type_mode);
        assertFalse(con.alternate);
        // The first and third values land in the top and background colours, and the brightness
        // set by D stays.
        con.decodeData("C,1,2,3");
        assertEquals(1, con.text_color_top);
        assertEquals(3, con.back_color);
        assertEquals(9, con.brillo);
        // B reads hour, temperature and date in that order, so 0,1,0 turns temperature alone on.
        con.decodeData("B,0,1,0");
        assertTrue(con.enable_temp);
        assertFalse(con.enable_hour || con.enable_date);
        con.decodeData("E,0");
        assertFalse(con.power);
        assertTrue(con.hour_format);
    }

    @Test
    public void eventsChangeTheStateAndCarryTheirText() {
        con.decodeData(V2);
        con.decodeData("Wifi_sta_changed_event=Casa2,0,127.0.0.5,127.0.0.1,255.0.0.0");
        assertEquals("127.0.0.5", con.IP);
        assertFalse(con.ipMode || con.wifi_is_conected);
        assertEquals("El wifi ha cambiado a Casa2", messages.get(1));
        // A two-field event sets ipMode and leaves Gateway as a dash.
        con.decodeData("Wifi_sta_changed_event=Casa3,1");
        assertTrue(con.ipMode);
        assertEquals("-", con.Gateway);
        con.decodeData("Wifi_conected_event=127.0.0.6,127.0.0.1,255.0.0.0");
        assertTrue(con.wifi_is_conected);
        assertEquals("127.0.0.6", prefs.getString("IP", ""));
        // The second station event added index 2 and this connection event index 3; its text names
        // Casa3, the network from that event.
        assertEquals("Se ha establecido la conexión con el wifi Casa3", messages.get(3));
        con.decodeData("SyncMode=0");
        con.decodeData("Network_event=Enable_ntp_event");
        // NTP counts as active after the event while sync mode is 0; switching to 1 then clears
        // it.
        assertTrue(con.ntp_activated);
        assertEquals("Sincronización NTP exitosa", messages.get(5));
        con.decodeData("SyncMode=1");
        assertTrue(con.sync_mode);
        assertFalse(con.ntp_activated);
        // The fields are server, time zone and daylight saving.
        con.decodeData("NTP=hora.local,-4,0");
        assertEquals(-4, con.zonaHoraria);
        assertFalse(con.horarioVerano);
        con.decodeData("Network_event=Otro aviso");
        // Network event text the decoder does not know is passed on unchanged.
        assertEquals("Otro aviso", messages.get(8));
        assertEquals(7, con.brillo);
    }
}
