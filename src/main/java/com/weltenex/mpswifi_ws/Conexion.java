/*
 * Keeps a WebSocket link to a device on port 5100, path /mps, mirrors the device's display and
 * network settings in fields, and passes events on to registered listeners. InitTask starts a
 * Handler loop that calls initWebSocket every 3 seconds whenever the socket is missing or closed.
 * initWebSocket picks the host from the phone's Wi-Fi gateway and the IP field, attaches its
 * listeners and connects without blocking. On connect it sends "R"; each incoming text frame goes
 * to decodeData, which parses it by prefix, updates the fields, may save IP to SharedPreferences
 * and notifies every ConnectionListener. context must be set before InitTask runs, because
 * getGateway and decodeData use it.
 */
package com.weltenex.mpswifi_ws;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shared connection state: getInstance hands out one lazily created object, and its fields are
 * written by decodeData on the socket's callback thread.
 */
public class Conexion {
    private static Conexion instance = null;
    WebSocket ws;
    Handler timer;
    Runnable runTimer;
    Context context;

    /**
     * The no-argument Handler binds to the calling thread's Looper, so this must be called from a
     * thread that has one, normally the main thread.
     */
    public void InitTask() {
        timer = new Handler();
        // Reconnects every 3 seconds while the socket is closed
        runTimer = new Runnable() {

            @Override
            public void run() {
                if (ws == null || !ws.isOpen()) {
                    initWebSocket();
                }
                timer.postDelayed(this, 3000);
            }
        };
        // A delay of 0 makes the first connection attempt happen on the next loop pass instead of
        // after 3 seconds.
        timer.postDelayed(runTimer, 0);
    }
    /**
     * synchronized means two threads that call this at once still get the same object, because
     * only one of them can see instance as null and create it.
     */
    static synchronized Conexion getInstance() {
        if (instance == null) {
            instance = new Conexion();
        }
        return instance;
    }



    /**
     * Returns the DHCP gateway as dotted text, or the literal string "null" when Wi-Fi is not
     * enabled. initWebSocket compares this result against 192.168.4.1.
     */
    String getGateway() {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip1;
        if(wm.getWifiState() ==WifiManager.WIFI_STATE_ENABLED) {
            ip1 = wm.getDhcpInfo().gateway;
            return (ip1 & 0xff) + "." + (ip1 >> 8 & 0xff) + "." + (ip1 >> 16 & 0xff) + "." + (ip1 >> 24 & 0xff);
        }
        else
            return "null";

    }
    /**
     * Builds a new socket on each call and replaces ws. With the 1000 ms connection timeout, a
     * failed attempt ends well before the next 3-second tick.
     */
    void initWebSocket() {
        WebSocketFactory wsFactory = new WebSocketFactory().setConnectionTimeout(1000);

        try {
            if(!getGateway().equals("192.168.4.1") && !IP.equals("")) {
                if(!IP.equals("")){
                    ws = wsFactory.createSocket("ws://" + IP + ":5100/mps");
                }
            }else {
                ws = wsFactory.createSocket("ws://192.168.4.1:5100/mps");
            }

            ws.addListener(new WebSocketAdapter() {

                @Override
                public void onTextMessage(WebSocket websocket, String text) throws Exception {
                    Log.d("TAG", "onTextMessage: " + text);
                    // Runs on the socket's thread, so decodeData and every listener callback it
                    // triggers run off the UI thread.
                    decodeData(text);

                }

            });
            ws.addListener(new WebSocketAdapter() {
                @Override
                public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
                    super.onConnected(websocket, headers);
                    // Every new connection asks the device for its state right away, before
                    // listeners are told about the connect.
                    ws.sendText("R");
                    if(listeners.size()>0) {
                        for(int i=0; i<listeners.size(); i++) {
                            listeners.get(i).onConnect();
                        }
                    }
                }
            });
            ws.addListener(new WebSocketAdapter() {

                @Override
                public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
                    super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
                    if(listeners.size()>0) {
                        for(int i=0; i<listeners.size(); i++) {
                            listeners.get(i).onDisconnect();
                        }
                    }
                }
            });
            // Returns at once. Connection errors show up through the listeners, not as an
            // exception here, so the catch below only sees failures from createSocket.
            ws.connectAsynchronously();
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("WSError", "createWebSocket: " + e.toString());
        }
    }

    /**
     * Mirror of the device's settings, filled by the "S" frame and updated piece by piece by the
     * single-letter frames in decodeData.
     */
    boolean power = false;
    int msg_velocity = 0;
    int type_mode = 0;
    boolean alternate = false;
    boolean hour_format = false;
    int text_color_top = 0;
    int text_color_bottom = 0;
    int back_color = 0;
    boolean enable_hour = false;
    boolean enable_temp = false;
    boolean enable_date = false;
    int brillo = 0;
    String wifi_name = "";
    String wifi_pass = "";

    /**
     * Station-side network settings. They are filled only by version-2 "S" frames or by the Wi-Fi,
     * NTP and sync events. IP also picks the host in initWebSocket.
     */
    String SSID_STA = "";
    String IP = "";
    String Gateway = "";
    String Subnet = "";
    String NTPServer = "";

    boolean ipMode = false;
    boolean sync_mode = false;
    boolean wifi_is_conected = false;
    boolean ntp_activated = false;
    int zonaHoraria = 0;
    boolean horarioVerano = false;

    /**
     * 0 until the first "S" frame arrives. It is then 1 for the 15-field form and 2 for the longer
     * form.
     */
    int version = 0;

    /**
     * Named events are checked first and each one returns after its own notification.
     * Single-letter frames and any unmatched text fall through to a final onChangeData(""). The
     * order matters: "SyncMode" starts with "S" and "DeleteAlarm" starts with "D", so the
     * single-letter checks have to come last.
     */
    void decodeData(String text) {
        if(text.startsWith("AllAlarms")) {
            String data = "";
            if(text.equals("AllAlarms")) {
                data = "null";
            } else {
                // Only the piece between the first and second '=' is used. A bare "AllAlarms"
                // becomes the string "null" instead.
                data = text.split("=")[1];
            }
            for (ConnectionListener listener : listeners) {
                listener.OnReceivedAlarms(data);
            }
            return;
        }
        if(text.startsWith("DeleteAlarm")) {
            String recibido = text.split("=")[1];
            for (ConnectionListener listener : listeners) {
                listener.OnDeleteAlarm(Integer.parseInt(recibido));
            }
            return;
        }
        if(text.startsWith("UpdateAlarm"))  {
            String[] recibido = text.split("=");
            for (ConnectionListener listener : listeners) {
                // For "UpdateAlarm=3,abc" this calls OnUpdateAlarm(3, "abc"). Only the text before
                // a second comma is passed on as the alarm.
                listener.OnUpdateAlarm(Integer.parseInt(recibido[1].split(",")[0]), recibido[1].split(",")[1]);
            }
            return;
        }
        if(text.startsWith("NewAlarm")) {
            String recibido = text.split("=")[1];
            for (ConnectionListener listener : listeners) {
                listener.OnAddAlarm(recibido);
            }
            return;
        }
        if(text.startsWith("DeleteAllAlarms")) {
            for (ConnectionListener listener : listeners) {
                listener.OnDeleteAllAlarms();
            }
            return;
        }
        if(text.startsWith("SyncMode")) {
            String data = "";
            String recibido = text.split("=")[1];
            // "1" means manual mode. That also clears ntp_activated, because NTP is not in use
            // then.
            sync_mode = (recibido.equals("1"));

            if(sync_mode) {
                ntp_activated = false;
                data = "Se ha cambiado el modo de sicronización a Manual";
            }else {
                data = "Se ha cambiado el modo de sicronización a NTP";
            }

            if(listeners.size()>0) {
                for(int i=0; i<listeners.size(); i++) {
                     listeners.get(i).onChangeData(data);
                }
            }
            return;
        }

        if(text.startsWith("Network_event")) {
            String recibido = text.split("=")[1];
            // A Network_event value that matches none of the three known names is passed to
            // listeners unchanged.
            String data = recibido;

            if(recibido.equals("Disable_ntp_event")) {
                ntp_activated = false;
                data = "Se ha perdido la conexión con el servidor NTP.";
            }

            if(recibido.equals("Enable_ntp_event")) {
                ntp_activated = true;
                data = "Sincronización NTP exitosa";
            }

            if(recibido.equals("Wifi_disconected_event")) {
                wifi_is_conected = false;
                ntp_activated = false;
                data = "Se ha perdido la conexión con el wifi.";
            }

            if(listeners.size()>0) {
                for(int i=0; i<listeners.size(); i++) {
                    listeners.get(i).onChangeData(data);
                }
            }
            return;
        }

        if(text.startsWith("Wifi_conected_event")) {
            // Expects "Wifi_conected_event=ip,gateway,subnet". The message uses SSID_STA as it was
            // last received, not a name carried in this frame.
            String[] recibido = text.split("=")[1].split(",");
            wifi_is_conected = true;
            IP = recibido[0];
            Gateway = recibido[1];
            Subnet = recibido[2];

            String data = "Se ha establecido la conexión con el wifi " + SSID_STA;
            if(listeners.size()>0) {
                for(int i=0; i<listeners.size(); i++) {
                    listeners.get(i).onChangeData(data);
                }
            }

            SharedPreferences sharedPref = context.getSharedPreferences("Preferencias",Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = sharedPref.edit();

            prefEditor.putString("IP",IP);
            // commit writes synchronously, so the saved IP is on disk before the method returns.
            prefEditor.commit();

            return;
        }

        if(text.startsWith("NTP")) {
            String[] recibido = text.split("=")[1].split(",");
            // Any change to the NTP settings marks sync as inactive until a later Enable_ntp_event
            // arrives.
            ntp_activated = false;
            NTPServer = recibido[0];
            zonaHoraria = Integer.parseInt(recibido[1]);
            horarioVerano = recibido[2].equals("1");

            if(listeners.size()>0) {
                for(int i=0; i<listeners.size(); i++) {
                    listeners.get(i).onChangeData("La configuración NTP ha cambiado.");
                }
            }

            return;
        }

        if(text.startsWith("Wifi_sta_changed_event")) {
            // Expects at least five comma-separated values when ipMode is "0", and at least two
            // when it is "1".
            String[] recibido = text.split("=")[1].split(",");
            SSID_STA = recibido[0];
            ipMode = (recibido[1].equals("1"));
            //Si el modo IP es Dinamico = 1
            if(!ipMode) {
                IP = recibido[2];
                Gateway = recibido[3];
                Subnet = recibido[4];
            } else {
                IP = "-";
                Gateway = "-";
                Subnet = "-";
            }
            ntp_activated = false;
            wifi_is_conected = false;
            String data = "El wifi ha cambiado a " + SSID_STA;

            if(listeners.size()>0) {
                for(int i=0; i<listeners.size(); i++) {
                    listeners.get(i).onChangeData(data);
                }
            }
            return;
        }

        if(text.startsWith("Wifi_ap_changed_event")) {
            String recibido = text.split("=")[1];
            wifi_name = recibido;
            String data = "EL nombre del WiFi Acces Point a cambiado a " + wifi_name;

            if(listeners.size()>0) {
                for(int i=0; i<listeners.size(); i++) {
                    listeners.get(i).onChangeData(data);
                }
            }
            return;
        }

        if(text.startsWith("S")) {
            // Index 0 is the tag. Fields 1 to 14 must always be present. For example, "S,1,..."
            // sets power to true. This branch has no return, so it also reaches the final empty
            // notification.
            String[] Rdata = text.split(",");
            power =  Rdata[1].equals("1") ? true:false;
            msg_velocity = Integer.parseInt(Rdata[2]);
            type_mode = Integer.parseInt(Rdata[3]);
            hour_format = (Rdata[4].equals("1") ? true:false);
            text_color_top = Integer.parseInt(Rdata[5]);
            text_color_bottom = Integer.parseInt(Rdata[6]);
            back_color = Integer.parseInt(Rdata[7]);
            alternate = Rdata[8].equals("1") ? true:false;
            enable_hour =Rdata[9].equals("1") ? true:false;
            enable_temp =Rdata[10].equals("1") ? true:false;
            enable_date =Rdata[11].equals("1") ? true:false;
            brillo = Integer.parseInt(Rdata[12]);
            wifi_name = Rdata[13];
            wifi_pass = Rdata[14];
            version = 1;

            // The longer form needs fields 15 to 25, so at least 26 pieces in total. Only this
            // form carries an IP worth saving.
            if(Rdata.length>15) {

                version = 2;
                SSID_STA = Rdata[15];
                IP =  Rdata[16];
                Gateway =  Rdata[17];
                Subnet =  Rdata[18];
                NTPServer =  Rdata[19];
                ipMode = Rdata[20].equals("1") ? true:false;
                sync_mode =  Rdata[21].equals("1") ? true:false; //0 NTP
                wifi_is_conected =  Rdata[22].equals("1") ? true:false;
                ntp_activated =  Rdata[23].equals("1") ? true:false;
                zonaHoraria =  Integer.parseInt(Rdata[24]);
                horarioVerano =  Rdata[25].equals("1") ? true:false;

                SharedPreferences sharedPref = context.getSharedPreferences("Preferencias",Context.MODE_PRIVATE);
                SharedPreferences.Editor prefEditor = sharedPref.edit();

                prefEditor.putString("IP",IP);
                prefEditor.commit();
            }

        }

        // Starts with "C": the three color values in order top, bottom, background.
        if(text.startsWith("C")) {
            String[] Rdata = text.split(",");
            text_color_top = Integer.parseInt(Rdata[1]);
            text_color_bottom = Integer.parseInt(Rdata[2]);
            back_color = Integer.parseInt(Rdata[3]);
        }

        if(text.startsWith("P")) {
            String[] Rdata = text.split(",");
            type_mode = Integer.parseInt(Rdata[1]);
            // Setting a mode turns alternate off, even though a later "F" frame can turn it back
            // on.
            alternate = false;
        }

        if(text.startsWith("V")) {
            String[] Rdata = text.split(",");
            msg_velocity = Integer.parseInt(Rdata[1]);
        }

        if(text.startsWith("E")) {
            String[] Rdata = text.split(",");
            power = Rdata[1].equals("1") ? true:false;
        }

        if(text.startsWith("B")) {
            String[] Rdata = text.split(",");
            enable_hour = Rdata[1].equals("1") ? true:false;
            enable_temp = Rdata[2].equals("1") ? true:false;
            enable_date = Rdata[3].equals("1") ? true:false;
        }

        if(text.startsWith("H")) {
            String[] Rdata = text.split(",");
            hour_format = Rdata[1].equals("1") ? true:false;
        }

        if(text.startsWith("F")) {
            String[] Rdata = text.split(",");
            alternate = Rdata[1].equals("1") ? true:false;
        }

        if(text.startsWith("D")) {
            String[] Rdata = text.split(",");
            brillo = Integer.parseInt(Rdata[1]);
        }

        // Every single-letter update, and any text no check matched, ends with an empty-string
        // notification.
        if(listeners.size()>0) {
            for(int i=0; i<listeners.size(); i++) {
                listeners.get(i).onChangeData("");
            }
        }
    }

    // The socket's thread reads this list while the UI thread adds and removes listeners.
    List<ConnectionListener> listeners = new CopyOnWriteArrayList<>();
    public void setConnectionListener(ConnectionListener listener) {
        listeners.add(listener);
    }
    /**
     * Callbacks arrive on the socket's thread, so implementations that touch views must post their
     * work to the UI thread.
     */
    public interface ConnectionListener {
        void OnReceivedAlarms(String alarms);
        void OnDeleteAlarm(int index);
        void OnUpdateAlarm(int index, String alarm);
        void OnAddAlarm(String alarm);
        void OnDeleteAllAlarms();
        void onChangeData(String data);
        void onConnect();
        void onDisconnect();
    }
}
