package device;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for the Wi-Fi display device: a WebSocket server on 127.0.0.1:5100, path /mps, that
 * keeps the device's state and answers the app's text commands as the device does, to every
 * client. It is not the device's firmware and drives no display. It reports only 127.x addresses
 * as its own, so the app never leaves this machine.
 */
public class DisplayDevice extends WebSocketServer {
    /** A version 1 device answers R with 15 fields and has no station, NTP or sync settings. */
    public boolean version1;

    public int power = 1, speed = 2, mode = 0, hour12 = 0, top = 3952, bottom = 15, back = 0,
            alternate = 0, hour = 1, temp = 0, date = 1, brightness = 5;
    public String apSsid = "PANTALLA01", apPass = "12345678";
    public String staSsid = "Casa", ip = "127.0.0.1", gateway = "127.0.0.1", subnet = "255.0.0.0",
            ntpServer = "pool.ntp.org";
    public int ipMode = 1, syncMode = 0, wifiConnected = 1, ntpSynced = 1, timeZone = -5, dst = 0;
    /** The last time set with A, as HHmmssddMMyy, and the last text shown with M. */
    public String clock = "", shown = "";
    public final List<Integer> alarms = new ArrayList<>();
    /** Every frame received, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    private final CountDownLatch started = new CountDownLatch(1);

    public DisplayDevice() {
        super(new InetSocketAddress("127.0.0.1", 5100));
        setReuseAddr(true);
    }

    /** Starts listening and waits until the port is open. */
    public DisplayDevice open() throws InterruptedException {
        start();
        started.await(5, TimeUnit.SECONDS);
        return this;
    }

    /** Pushes a device event of its own, such as Enable_ntp_event, to the connected app. */
    public synchronized void event(String name) {
        if (name.equals("Enable_ntp_event")) ntpSynced = 1;
        if (name.equals("Disable_ntp_event")) ntpSynced = 0;
        if (name.equals("Wifi_disconected_event")) wifiConnected = ntpSynced = 0;
        broadcast("Network_event=" + name);
    }

    String state() {
        String s = "S," + power + "," + speed + "," + mode + "," + hour12 + "," + top + "," + bottom + ","
                + back + "," + alternate + "," + hour + "," + temp + "," + date + "," + brightness + ","
                + apSsid + "," + apPass;
        if (version1) return s;
        return s + "," + staSsid + "," + ip + "," + gateway + "," + subnet + "," + ntpServer + "," + ipMode
                + "," + syncMode + "," + wifiConnected + "," + ntpSynced + "," + timeZone + "," + dst;
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String m) {
        received.add(m);
        System.out.println("device <- " + m);
        String arg = m.contains("=") ? m.substring(m.indexOf('=') + 1) : "";
        String[] a = arg.split(",");
        if (m.equals("R")) {
            broadcast(state());
        } else if (m.startsWith("W") && !m.startsWith("WiFi_STA=")) {
            // WiFiAP=ssid,pass from the home page, Wssid,pass from the earlier control page.
            a = (m.startsWith("WiFiAP=") ? arg : m.substring(1)).split(",");
            apSsid = a[0];
            apPass = a[1];
            broadcast("Wifi_ap_changed_event=" + apSsid);
        } else if (m.startsWith("WiFi_STA=")) {
            staSsid = a[0];
            ipMode = Integer.parseInt(a[2]);
            if (ipMode == 0) {
                ip = a[3];
                gateway = a[4];
                subnet = a[5];
                broadcast("Wifi_sta_changed_event=" + staSsid + ",0," + ip + "," + gateway + "," + subnet);
            } else {
                broadcast("Wifi_sta_changed_event=" + staSsid + ",1");
            }
            wifiConnected = 1;
            broadcast("Wifi_conected_event=" + ip + "," + gateway + "," + subnet);
        } else if (m.startsWith("NTP=")) {
            ntpServer = a[0];
            timeZone = Integer.parseInt(a[1]);
            dst = Integer.parseInt(a[2]);
            ntpSynced = 0;
            broadcast(m);
        } else if (m.startsWith("SyncMode=")) {
            syncMode = Integer.parseInt(arg);
            if (syncMode == 1) ntpSynced = 0;
            broadcast(m);
        } else if (m.equals("AllAlarms")) {
            StringBuilder b = new StringBuilder();
            for (int x : alarms) b.append(b.length() == 0 ? "" : ",").append(x);
            broadcast(alarms.isEmpty() ? "AllAlarms" : "AllAlarms=" + b);
        } else if (m.startsWith("NewAlarm=")) {
            alarms.add(Integer.parseInt(arg));
            broadcast(m);
        } else if (m.startsWith("UpdateAlarm=")) {
            alarms.set(Integer.parseInt(a[0]), Integer.parseInt(a[1]));
            broadcast(m);
        } else if (m.startsWith("DeleteAlarm=")) {
            alarms.remove(Integer.parseInt(arg));
            broadcast(m);
        } else if (m.equals("DeleteAllAlarms")) {
            alarms.clear();
            broadcast(m);
        } else {
            letter(m.charAt(0), m.substring(1));
        }
    }

    /** The one-letter commands: E D V P F H C B answer "X,args"; A and M answer nothing. */
    void letter(char c, String v) {
        switch (c) {
            case 'A': clock = v; return;
            case 'M': shown = v; return;
            case 'E': power = Integer.parseInt(v); break;
            case 'D': brightness = Integer.parseInt(v); break;
            case 'V': speed = Integer.parseInt(v); break;
            case 'P': mode = Integer.parseInt(v); alternate = 0; break;
            case 'F': alternate = Integer.parseInt(v); break;
            case 'H': hour12 = Integer.parseInt(v); break;
            case 'C':
                String[] col = v.split(",");
                top = Integer.parseInt(col[0]);
                bottom = Integer.parseInt(col[1]);
                back = Integer.parseInt(col[2]);
                break;
            case 'B':
                hour = v.charAt(0) - '0';
                temp = v.charAt(1) - '0';
                date = v.charAt(2) - '0';
                v = hour + "," + temp + "," + date;
                break;
            default: return;
        }
        broadcast(c + "," + v);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        if (!"/mps".equals(handshake.getResourceDescriptor())) conn.close();
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
