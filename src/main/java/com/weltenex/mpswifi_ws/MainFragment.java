/*
 * Mirrors the device settings held in the shared Conexion object into this screen's views, and
 * turns user actions into short text commands sent with con.ws.sendText. onCreateView looks up the
 * views and fills them once with setAll, then attaches a listener to each control; each listener
 * builds one command string, such as "E1", "D4" or "WiFiAP=name,pass". Updates come back through
 * the Conexion.ConnectionListener registered there: its connect, disconnect and data callbacks
 * post runHandler to the Handler, which reruns setAll and shows any pending notification as a
 * toast. settingAll stays raised for the whole of setAll so that checked-change listeners do not
 * echo the device's state back. onDestroyView removes the listener and any pending posts.
 */
package com.weltenex.mpswifi_ws;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MainFragment extends Fragment{
    /**
     * Root of the inflated layout, returned by onCreateView. The dialog handlers below declare a
     * local named view that hides this field, so they reach it as MainFragment.this.view.
     */
    LinearLayout view;
    Switch swPower;

    /**
     * Shared instance from Conexion.getInstance(). Its fields hold the last known device state,
     * which setAll and the dialogs read, and its ws field sends every command built here.
     */
    Conexion con;
    TextView tEstadoWifiSTA, tNombreWiFiSTA, tModoConfiguracionSTA,
                    tIPSTA, tSubnetSTA, tGatewaySTA, tNombreWiFiAP, tServidorNTP,
                    tEstadoNTP, tZonaHoraria, tHorarioVerano, tNivelBrillo, tNivelVelocidad;

    Button btnConfigurarWiFiSTA, btnConfigurarWiFiAP, btnConfigurarNTP,
                    btnSincronizarHoraManual;

    RadioButton rbNTP, rbManual, rb12Horas, rb24Horas, rbVistaUnaLinea,
            rbVistaDosLineas, rbAlternado, rbVistaDosLienasMsg;

    SwipeRefreshLayout refreshLayout;

    SeekBar sbBrillo, sbVelocidad;

    ImageButton btnTextoSuperior, btnTextoInferior, btnBackColor;

    Switch swMostrarHora, swMostrarFecha, swMostrarTemp;

    /**
     * Created in onCreateView with no Looper argument, so it posts to the main thread that runs
     * the fragment's view callbacks. Connection callbacks reach the views only by posting through
     * it.
     */
    Handler handler;
    /**
     * Redraw task posted by every connection callback. If it is posted several times before it
     * runs, setAll runs several times, but the toast appears only once because run clears
     * notification.
     */
    Runnable runHandler;
    /**
     * Holds the last text passed to onChangeData. runHandler shows it once as a toast and clears
     * it, so later connect and disconnect refreshes don't repeat it.
     */
    String notification="";
    /**
     * True while setAll writes the device's state into the views, so that the checked-change
     * listeners send nothing back for it.
     */
    boolean settingAll=false;
    /**
     * Kept so that onDestroyView can remove this exact instance from con.listeners.
     */
    Conexion.ConnectionListener connectionListener;

    /**
     * Clickable row that asks for confirmation before sending "DeleteAllAlarms". setAll enables it
     * only while the power switch is on.
     */
    LinearLayout llAlarmas;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false; the fragment framework adds the returned view to container
        // itself.
        view = (LinearLayout) inflater.inflate(R.layout.main_layout, container, false);
        con = Conexion.getInstance();

        swPower = view.findViewById(R.id.swEncender);
        tEstadoWifiSTA = view.findViewById(R.id.tEstadoWiFiSTA);
        tNombreWiFiSTA =  view.findViewById(R.id.tNombreWiFiSTA);
        tModoConfiguracionSTA = view.findViewById(R.id.ModoIP);
        tIPSTA = view.findViewById(R.id.tIP);
        tGatewaySTA = view.findViewById(R.id.tGateway);
        tSubnetSTA = view.findViewById(R.id.tSubnet);
        btnConfigurarWiFiSTA = view.findViewById(R.id.btnConfigurarWiFiSTA);
        tNombreWiFiAP = view.findViewById(R.id.tNombreWiFiAP);
        btnConfigurarWiFiAP = view.findViewById(R.id.btnConfigurarWiFiAP);
        rbNTP = view.findViewById(R.id.rbNTP);
        rbManual = view.findViewById(R.id.rbManual);
        tServidorNTP = view.findViewById(R.id.tServidorNTP);
        tEstadoNTP = view.findViewById(R.id.tEstadoNTP);
        tZonaHoraria = view.findViewById(R.id.tZonaHoraria);
        tHorarioVerano = view.findViewById(R.id.tHorarioVerano);
        btnConfigurarNTP = view.findViewById(R.id.btnConfigurarNTP);
        btnSincronizarHoraManual = view.findViewById(R.id.btnSincronizarReloj);
        rb12Horas = view.findViewById(R.id.rb12Horas);
        rb24Horas = view.findViewById(R.id.rb24Horas);
        refreshLayout = view.findViewById(R.id.swipeRefresh);
        tNivelBrillo = view.findViewById(R.id.tNivelBrillo);
        sbBrillo = view.findViewById(R.id.sbBrillo);
        btnTextoSuperior = view.findViewById(R.id.btnTextoSuperior);
        btnTextoInferior = view.findViewById(R.id.btnTextoInferior);
        btnBackColor = view.findViewById(R.id.btnBackColor);
        sbVelocidad = view.findViewById(R.id.sbVelocidad);
        rbVistaUnaLinea = view.findViewById(R.id.rbVistaUnaLinea);
        rbVistaDosLineas = view.findViewById(R.id.rbVistaDosLineas);
        rbVistaDosLienasMsg = view.findViewById(R.id.rbVistaDosLineasMsg);
        rbAlternado = view.findViewById(R.id.rbAlternado);
        swMostrarHora = view.findViewById(R.id.swMostrarHora);
        swMostrarFecha = view.findViewById(R.id.swMostrarFecha);
        swMostrarTemp = view.findViewById(R.id.swMostrarTemp);
        tNivelVelocidad = view.findViewById(R.id.tNivelVelocidad);
        llAlarmas = view.findViewById(R.id.llAlarmas);

        // Fills the views before any listener is attached, so this first pass fires none of them.
        // Later passes come from runHandler and rely on settingAll instead.
        setAll();

        handler = new Handler();

        //Handler para actualizar la vista de MainFragment
        runHandler = new Runnable() {
            @Override
            public void run() {
                // Ends the spinner started by a swipe. The refresh handler sends "R" and leaves
                // the spinner running until the next connection callback runs this task.
                if(refreshLayout.isRefreshing())
                    refreshLayout.setRefreshing(false);
                setAll();
                // If onChangeData ran twice before this task, only the later text is shown,
                // because the field is overwritten rather than queued.
                if(!notification.equals("")){
                    Toast.makeText(getContext(), notification, Toast.LENGTH_SHORT).show();
                    notification="";
                }
            }
        };

        //Configuración de encendido/apagado
        swPower.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This is a checked-change listener, so it also fires when setAll calls setChecked
                // with a value that differs from the current one. That is the device's own state,
                // so nothing is sent back for it.
                if(settingAll)
                    return;
                // Sends "E1" for on and "E0" for off. The "Encendido"/"Apagado" label is not
                // changed here; it changes only when setAll runs again with the device's reported
                // power state.
                if(swPower.isChecked()){
                    con.ws.sendText("E1");
                }
                else{
                    con.ws.sendText("E0");
                }
            }
        });

        //Configuracción para borrar todas las alarmas existentes
        llAlarmas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The command goes out only after confirmation. "Cancelar" has a null listener, so
                // it just closes the dialog.
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle("Advertencia!");
                dialog.setMessage("¿Está seguro que desea eliminar todas las alarmas?");
                dialog.setPositiveButton("Eliminar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        con.ws.sendText("DeleteAllAlarms");
                    }
                });
                dialog.setNegativeButton("Cancelar", null);
                dialog.show();
            }
        });

        //Barra de configuración de brillo
        sbBrillo.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // progress is zero-based and the label is one-based: progress 4 shows "Nivel: 5".
                // This also runs for the setProgress call in setAll, but it only touches the
                // label.
                tNivelBrillo.setText("Nivel: "+(progress+1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sent once when the finger lifts, not on every step of the drag. The raw
                // zero-based value goes out, so level 5 sends "D4". setAll's setProgress never
                // reaches this method, so a redraw sends nothing.
                con.ws.sendText("D"+ String.valueOf(sbBrillo.getProgress()));
            }
        });

        //Configurar RTC modo NTP
        rbManual.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Fires both when rbManual becomes checked and when it becomes unchecked. Manual
                // mode sends "SyncMode=1" and NTP mode sends "SyncMode=0", matching con.sync_mode
                // true meaning manual in setAll. Changes made by setAll send nothing.
                if(settingAll)
                    return;
                if(rbManual.isChecked())
                    con.ws.sendText("SyncMode=1");
                else
                    con.ws.sendText("SyncMode=0");
            }
        });

        //Configurar RTC modo Manual
        btnSincronizarHoraManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds "A" followed by twelve digits from the phone's current local time: hour
                // (24-hour), minute, second, day, month and two-digit year, each two digits wide,
                // for a 13-character command.
                StringBuilder time = new StringBuilder();
                Date date = Calendar.getInstance().getTime();
                SimpleDateFormat sdf = new SimpleDateFormat("HHmmssddMMyy");
                time.append("A");
                time.append(sdf.format(date));
                con.ws.sendText(time.toString());
            }
        });

        //Configuración de formato 12 o 24 horas
        rb12Horas.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // "H1" selects the 12-hour format and "H0" the 24-hour format. This matches
                // con.hour_format true checking rb12Horas in setAll, whose changes send nothing.
                if(settingAll)
                    return;
                if(rb12Horas.isChecked())
                    con.ws.sendText("H1");
                else
                    con.ws.sendText("H0");
            }
        });

        //SwipeRefreshLayout para actualizar datos de WebSocket
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // While the socket is open, "R" goes out and the spinner keeps running until
                // runHandler stops it on the next connection callback. While it is closed, the
                // spinner stops at once, because nothing is sent.
                if(con.ws.isOpen()){
                    con.ws.sendText("R");
                }
                else{
                    refreshLayout.setRefreshing(false);
                }
            }
        });

        //Interfaz para actualizar vista cada vez que se conecte o desconecte el websocket
        //o cambien los datos
        con.setConnectionListener(connectionListener = new Conexion.ConnectionListener() {
            @Override
            public void onConnect() {
                // Each callback only posts runHandler, so setAll always runs on the Handler's
                // thread, whatever thread calls these methods.
                handler.post(runHandler);
            }

            @Override
            public void onChangeData(String not) {
                // Stored before the post so that runHandler sees it when it runs. An empty string
                // here shows no toast.
                notification = not;
                handler.post(runHandler);
            }

            @Override
            public void onDisconnect() {
                handler.post(runHandler);
            }

            @Override
            public void OnReceivedAlarms(String alarm) {

            }

            @Override
            public void OnAddAlarm(String alarm) {

            }

            @Override
            public void OnDeleteAlarm(int alarm) {

            }

            @Override
            public void OnDeleteAllAlarms() {

            }

            @Override
            public void OnUpdateAlarm(int alarm, String al) {

            }
        });

        //Configuración de WiFi_STA
        btnConfigurarWiFiSTA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Version 1 devices get a toast and no dialog. The NTP dialog has the same check,
                // and setAll disables the sync radios unless version is 2.
                if(con.version == 1){
                    Toast.makeText(getContext(), "La versión de su MPS WI-FI no " +
                            "cuenta con esta función.", Toast.LENGTH_SHORT).show();
                    return;
                }
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle("WiFi Station");
                // Passing null as the parent is fine here, because the dialog supplies the
                // container through setView.
                View view = LayoutInflater.from(MainFragment.this.view.getContext())
                            .inflate(R.layout.wifi_sta_config, null);
                final TextView tSSID = view.findViewById(R.id.etSSID);
                final TextView tContrasena = view.findViewById(R.id.etPassword);
                final RadioButton rbStatic = view.findViewById(R.id.rbStatic);
                final RadioButton rbDHCP = view.findViewById(R.id.rbDHCP);
                final TextView tIP = view.findViewById(R.id.etIP);
                final TextView tSubnet = view.findViewById(R.id.etSubnet);
                final TextView tGateway = view.findViewById(R.id.etGateway);
                Button btnAceptar = view.findViewById(R.id.btnAceptar);
                Button btnCancelar = view.findViewById(R.id.btnCancelar);

                btnAceptar.setBackgroundColor(Color.TRANSPARENT);
                btnCancelar.setBackgroundColor(Color.TRANSPARENT);

                dialog.setView(view);

                // Created before the button listeners so their handlers can close it through this
                // final reference. Because these are layout buttons and not the dialog's own
                // buttons, a failed check returns and leaves the dialog open.
                final AlertDialog mDialog = dialog.create();

                // Attached before the initial setChecked below, so when that call changes the
                // selection, the address fields are enabled or disabled to match. Each listener
                // acts only when its radio becomes checked; the other radio's listener handles the
                // opposite case.
                rbStatic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(rbStatic.isChecked()){
                            tIP.setEnabled(true);
                            tGateway.setEnabled(true);
                            tSubnet.setEnabled(true);
                        }
                    }
                });

                rbDHCP.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(rbDHCP.isChecked()){
                            tIP.setEnabled(false);
                            tGateway.setEnabled(false);
                            tSubnet.setEnabled(false);
                        }
                    }
                });

                tSSID.setText(con.SSID_STA);
                // con.ipMode false means static addressing and true means DHCP. This matches the
                // 0/1 flag sent below and the label shown in setAll.
                if(!con.ipMode)
                    rbStatic.setChecked(true);
                else
                    rbDHCP.setChecked(true);

                // The stored addresses are filled in for either mode. In DHCP mode the fields are
                // disabled but still show them.
                tIP.setText(con.IP);
                tSubnet.setText(con.Subnet);
                tGateway.setText(con.Gateway);

                btnAceptar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The checks cover only emptiness, in the order SSID, IP, subnet, gateway.
                        // The three address checks apply only in static mode, so a DHCP save may
                        // leave those fields blank.
                        if(tSSID.getText().length() == 0){
                            Toast.makeText(v.getContext(), "SSID inválido", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if(tIP.getText().length() == 0 && rbStatic.isChecked()){
                            Toast.makeText(v.getContext(), "IP inválida", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if(tSubnet.getText().length() == 0 && rbStatic.isChecked()){
                            Toast.makeText(v.getContext(), "Subnet inválido", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if(tGateway.getText().length() == 0 && rbStatic.isChecked()){
                            Toast.makeText(v.getContext(), "Gateway inválido", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Message shape: "WiFi_STA=ssid,password,0,ip,gateway,subnet" in static
                        // mode, or "WiFi_STA=ssid,password,1" for DHCP. The address order is ip,
                        // gateway, subnet. An empty password gives "ssid,,1".
                        String data = "";
                        data += "WiFi_STA=" + tSSID.getText() + ",";
                        data += tContrasena.getText() + ",";
                        // += has lower precedence than the ternary, so the whole conditional
                        // result is appended: "0" for static, "1" for DHCP.
                        data += rbStatic.isChecked()?"0":"1";
                        if(rbStatic.isChecked()){
                            data += "," + tIP.getText() + "," + tGateway.getText() + "," + tSubnet.getText();
                        }
                        con.ws.sendText(data);
                        mDialog.dismiss();
                    }
                });

                btnCancelar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                    }
                });

                mDialog.show();
            }
        });

        //Cambiar nombre y contraseña de Wi-Fi Access Point
        btnConfigurarWiFiAP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle("WiFi Acces Point");
                View view = LayoutInflater.from(MainFragment.this.view.getContext())
                        .inflate(R.layout.wifi_ap_config, null);
                final TextView tSSID = view.findViewById(R.id.etSSID);
                final TextView tContrasena = view.findViewById(R.id.etPassword);
                Button btnAceptar = view.findViewById(R.id.btnAceptar);
                Button btnCancelar = view.findViewById(R.id.btnCancelar);

                // Only the SSID is prefilled; the password field starts empty each time the dialog
                // opens.
                tSSID.setText(con.wifi_name);

                btnAceptar.setBackgroundColor(Color.TRANSPARENT);
                btnCancelar.setBackgroundColor(Color.TRANSPARENT);

                dialog.setView(view);

                final AlertDialog mDialog = dialog.create();

                btnAceptar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(tSSID.getText().length() == 0){
                            Toast.makeText(v.getContext(), "SSID inválido", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if(tContrasena.getText().length() == 0){
                            Toast.makeText(v.getContext(), "Contraseña inválida", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Runs after the empty checks, so an empty field gets the shorter message.
                        // Both fields take from 8 to 30 characters.
                        if(tSSID.getText().length() < 8 || tSSID.getText().length() > 30){
                            Toast.makeText(v.getContext(), "El SSID debe contener de 8 a 30 caracteres", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if(tContrasena.getText().length() < 8 || tContrasena.getText().length() > 30){
                            Toast.makeText(v.getContext(), "La contraseña debe contener de 8 a 30 caracteres", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Sent as "WiFiAP=ssid,password" only after both length checks pass.
                        String data = "";
                        data += "WiFiAP=" + tSSID.getText() + ",";
                        data += tContrasena.getText();

                        con.ws.sendText(data);
                        mDialog.dismiss();
                    }
                });

                btnCancelar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                    }
                });

                mDialog.show();
            }
        });

        //Configuración de NTP
        btnConfigurarNTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(con.version == 1){
                    Toast.makeText(getContext(), "La versión de su MPS WI-FI no " +
                            "cuenta con esta función.", Toast.LENGTH_SHORT).show();
                    return;
                }
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle("Configurar NTP");
                View view = LayoutInflater.from(MainFragment.this.view.getContext())
                        .inflate(R.layout.ntp_config, null);
                final TextView tNtpServer = view.findViewById(R.id.etNTPServer);
                final NumberPicker npZonaHoraria = view.findViewById(R.id.npZonaHoraria);
                final CheckBox cbHorarioVerano = view.findViewById(R.id.cbHorarioVerano);
                Button btnAceptar = view.findViewById(R.id.btnAceptar);
                Button btnCancelar = view.findViewById(R.id.btnCancelar);

                // Builds the 25 labels "-12" to "12". Picker index i shows offset i-12, so index 0
                // is "-12" and index 24 is "12".
                String[] nums = new String[25];
                int index = 0;
                for(int i = -12; i <=12; i++){
                    nums[index] = Integer.toString(i);
                    index++;
                }

                tNtpServer.setText(con.NTPServer);
                // The 25 labels cover exactly the indexes 0 to 24 set as minimum and maximum.
                npZonaHoraria.setMinValue(0);
                npZonaHoraria.setDisplayedValues(nums);
                npZonaHoraria.setMaxValue(24);
                // The checkbox is only ever set to true here; otherwise it keeps its layout
                // default.
                if(con.horarioVerano)
                    cbHorarioVerano.setChecked(true);
                // Shifts the stored offset into a picker index: a zone of -5 becomes index 7,
                // whose label is "-5".
                npZonaHoraria.setValue(con.zonaHoraria+12);

                btnAceptar.setBackgroundColor(Color.TRANSPARENT);
                btnCancelar.setBackgroundColor(Color.TRANSPARENT);

                dialog.setView(view);

                final AlertDialog mDialog = dialog.create();

                btnCancelar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                    }
                });

                btnAceptar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the server name is checked, because the picker can only yield one
                        // of its own labels.
                        if(tNtpServer.getText().length() == 0){
                            Toast.makeText(v.getContext(), "Servidor ntp inválido", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Sends the label, not the index. Server "srv", index 7 and summer time on
                        // give "NTP=srv,-5,1".
                        String data = "";
                        data += "NTP=" + tNtpServer.getText() + ",";
                        // getValue returns the index, and the label array turns it back into the
                        // signed offset text.
                        data += npZonaHoraria.getDisplayedValues()[npZonaHoraria.getValue()] + ",";
                        data += cbHorarioVerano.isChecked()?"1":"0";
                        con.ws.sendText(data);
                        mDialog.dismiss();
                    }
                });

                mDialog.show();
            }
        });

        //Selección de color de texto superior
        btnTextoSuperior.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the picker at the current top color, widened from 4 to 8 bits per channel
                // by getColor. The alpha slider is hidden because only red, green and blue are
                // sent.
                ColorPickerDialog.Builder colorPickerDialog = ColorPickerDialog.newBuilder();
                colorPickerDialog.setColor(getColor(con.text_color_top));
                colorPickerDialog.setShowAlphaSlider(false);
                final ColorPickerDialog colorPicker = colorPickerDialog.create();
                colorPicker.setColorPickerDialogListener(new ColorPickerDialogListener() {
                    @Override
                    public void onColorSelected(int dialogId, int color) {
                        // Packs the picked 8-bit RGB into 12 bits, 4 per channel, by scaling each
                        // channel to 0..15 and truncating. The cast binds before the shift and the
                        // shift before |, so no inner parentheses are needed. For example,
                        // 0xFF8000 gives red 15 and green 128/255*15≈7.5, truncated to 7, with
                        // blue 0, so the result is 0xF70 = 3952. The other two colors are resent
                        // unchanged from con, as "C3952,<bottom>,<back>".
                        con.ws.sendText("C" + ((int)(((color>>16)&0xFF)/255.0f*15.0f)<<8
                                |(int)(((color>>8)&0xFF)/255.0f*15.0f)<<4
                                |(int)(((color)&0xFF)/255.0f*15.0f))
                                + "," + con.text_color_bottom + "," + con.back_color);
                    }

                    @Override
                    public void onDialogDismissed(int dialogId) {

                    }
                });
                // The empty tag and the dialogId are not used to tell the three pickers apart;
                // each button attaches its own listener instead.
                colorPicker.show( getFragmentManager(), "");
            }
        });

        //Selección de color de texto inferior
        btnTextoInferior.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPickerDialog.Builder colorPickerDialog = ColorPickerDialog.newBuilder();
                colorPickerDialog.setColor(getColor(con.text_color_bottom));
                colorPickerDialog.setShowAlphaSlider(false);
                final ColorPickerDialog colorPicker = colorPickerDialog.create();
                colorPicker.setColorPickerDialogListener(new ColorPickerDialogListener() {
                    @Override
                    public void onColorSelected(int dialogId, int color) {
                        // Same packing as the top color, placed in the middle slot; the top and
                        // background values come from con.
                        con.ws.sendText("C" + con.text_color_top + ","
                                + ((int)(((color>>16)&0xFF)/255.0f*15.0f)<<8
                                |(int)(((color>>8)&0xFF)/255.0f*15.0f)<<4
                                |(int)(((color)&0xFF)/255.0f*15.0f))
                                + "," + con.back_color);
                    }

                    @Override
                    public void onDialogDismissed(int dialogId) {

                    }
                });

                colorPicker.show( getFragmentManager(), "");
            }
        });

        //Selección de color de fondo
        btnBackColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPickerDialog.Builder colorPickerDialog = ColorPickerDialog.newBuilder();
                colorPickerDialog.setColor(getColor(con.back_color));
                colorPickerDialog.setShowAlphaSlider(false);
                final ColorPickerDialog colorPicker = colorPickerDialog.create();
                colorPicker.setColorPickerDialogListener(new ColorPickerDialogListener() {
                    @Override
                    public void onColorSelected(int dialogId, int color) {
                        // The background goes in the last slot. Every slot is a whole number from
                        // 0 to 4095, written in decimal.
                        con.ws.sendText("C" + con.text_color_top + ","
                                + con.text_color_bottom + ","
                                + ((int)(((color>>16)&0xFF)/255.0f*15.0f)<<8
                                |(int)(((color>>8)&0xFF)/255.0f*15.0f)<<4
                                |(int)(((color)&0xFF)/255.0f*15.0f)));
                    }

                    @Override
                    public void onDialogDismissed(int dialogId) {

                    }
                });

                colorPicker.show( getFragmentManager(), "");
            }
        });

        //Configuración de la velocidad del texto
        sbVelocidad.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same zero-based progress and one-based label as the brightness bar.
                tNivelVelocidad.setText("Nivel: "+(progress+1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sends "V" with the raw progress when the drag ends. setAll's setProgress does
                // not reach this method.
                con.ws.sendText("V"+ String.valueOf(sbVelocidad.getProgress()));
            }
        });

        //Configuración del tipo de mensaje
        rbVistaUnaLinea.setOnClickListener(new View.OnClickListener() {
            // These are click listeners, not checked-change listeners, so setAll's setChecked
            // calls send nothing here and they need no settingAll check. Each sends only when the
            // click leaves its own radio checked: P0, P1 and P2 match rbVistaUnaLinea,
            // rbVistaDosLineas and rbVistaDosLienasMsg.
            @Override
            public void onClick(View v) {
                if(rbVistaUnaLinea.isChecked())
                    con.ws.sendText("P0");
            }
        });

        rbVistaDosLineas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(rbVistaDosLineas.isChecked())
                    con.ws.sendText("P1");
            }
        });

        rbVistaDosLienasMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(rbVistaDosLienasMsg.isChecked())
                    con.ws.sendText("P2");
            }
        });

        //Configuración del tipo de alternado de mensajes
        rbAlternado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends "F1" when alternation is chosen. setAll shows this choice from
                // con.alternate and leaves the view radios untouched while it is set.
                if(rbAlternado.isChecked())
                    con.ws.sendText("F1");
            }
        });

        //Configuración de mostrar hora, fecha y temperatura en el mensaje estático
        swMostrarHora.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends all three flags at once, in the order hour, temperature, date: hour and
                // temperature on with date off gives "B110". Each of the three switches builds the
                // same string, so toggling any one also resends the current state of the other
                // two. The "Mostrar" labels change only in setAll.
                String info = "B";
                info += swMostrarHora.isChecked()?"1":"0";
                info += swMostrarTemp.isChecked()?"1":"0";
                info += swMostrarFecha.isChecked()?"1":"0";
                con.ws.sendText(info);
            }
        });

        swMostrarFecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String info = "B";
                info += swMostrarHora.isChecked()?"1":"0";
                info += swMostrarTemp.isChecked()?"1":"0";
                info += swMostrarFecha.isChecked()?"1":"0";
                con.ws.sendText(info);
            }
        });

        swMostrarTemp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String info = "B";
                info += swMostrarHora.isChecked()?"1":"0";
                info += swMostrarTemp.isChecked()?"1":"0";
                info += swMostrarFecha.isChecked()?"1":"0";
                con.ws.sendText(info);
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The shared connection outlives this view: its callbacks and any redraw already posted
        // must not reach the old views. onCreateView registers a new listener.
        con.listeners.remove(connectionListener);
        handler.removeCallbacks(runHandler);
    }

    //Función para cambiar todas las vistas del fragmento activo
    public void setAll(){
        // Every setChecked and setProgress below runs with this flag set, and it is cleared only
        // at the very end. setAll runs on the main thread, either directly from onCreateView or
        // through runHandler.
        settingAll=true;
        // While the socket is open, each field shows con's values and most controls are enabled
        // only while con.power is true. When the socket is closed, the else branch shows "-" and
        // disables the controls, but leaves checked states and progress as they were.
        if(con.ws.isOpen()){
            swPower.setEnabled(true);
            // When this changes the switch state, the checked-change listener above fires but
            // sends nothing while settingAll is set.
            swPower.setChecked(con.power);
            if (con.power)
                swPower.setText("Encendido");
            else
                swPower.setText("Apagado");

            tEstadoWifiSTA.setText("Estado: " + (con.wifi_is_conected?"Conectado":"Desconectado"));
            tNombreWiFiSTA.setText("SSID: " + con.SSID_STA);
            tModoConfiguracionSTA.setText("Modo de configuración de IP: " + (!con.ipMode?"Estática":"DHCP"));
            tIPSTA.setText("IP: " + con.IP);
            tSubnetSTA.setText("Subnet: " + con.Subnet);
            tGatewaySTA.setText("Gateway: " + con.Gateway);
            btnConfigurarWiFiSTA.setEnabled(con.power);
            tNombreWiFiAP.setText("SSID: " + con.wifi_name);
            btnConfigurarWiFiAP.setEnabled(con.power);
            // The sync-mode radios also need version 2, so a version 1 device keeps them disabled
            // even while powered.
            rbManual.setEnabled((con.power)&&con.version==2);
            rbNTP.setEnabled((con.power)&&con.version==2);
            // Changing the checked radio here fires the rbManual listener, which sends nothing
            // while settingAll is set.
            if (con.sync_mode)
                rbManual.setChecked(true);
            else
                rbNTP.setChecked(true);

            tServidorNTP.setText("Servidor NTP: " + con.NTPServer);
            // Checked in order: no Wi-Fi comes first, then manual mode, then NTP success. For
            // example, Wi-Fi connected, NTP mode and ntp_activated false show the sync-error text.
            if(!con.wifi_is_conected)
                tEstadoNTP.setText("Estado: Sin conexión");
            else if (con.sync_mode)
                tEstadoNTP.setText("Estado: Desactivado");
            else if (con.ntp_activated)
                tEstadoNTP.setText("Estado: Activado y sincronizado");
            else
                tEstadoNTP.setText("Estado: Activado, error al sincronizar");

            tZonaHoraria.setText("Zona horaria: " + Integer.toString(con.zonaHoraria));
            tHorarioVerano.setText("Horario de verano: " + (con.horarioVerano?"Sí":"No"));

            btnConfigurarNTP.setEnabled(con.power);
            // Manual sync is offered only when manual mode is selected and the device is on.
            btnSincronizarHoraManual.setEnabled(con.sync_mode && con.power);

            rb12Horas.setEnabled(con.power);
            rb24Horas.setEnabled(con.power);
            // Like the sync radios, a change here fires the rb12Horas listener, which sends
            // nothing while settingAll is set.
            if(con.hour_format)
                rb12Horas.setChecked(true);
            else
                rb24Horas.setChecked(true);

            // con.brillo is the zero-based level: 4 shows "Nivel: 5" and sets the bar to 4.
            // setProgress also fires onProgressChanged, which writes the same label again.
            tNivelBrillo.setText("Nivel: " + (con.brillo+1));
            sbBrillo.setProgress(con.brillo);
            sbBrillo.setEnabled(con.power);

            btnTextoSuperior.setEnabled(con.power);
            btnTextoInferior.setEnabled(con.power);
            btnBackColor.setEnabled(con.power);
            sbVelocidad.setEnabled(con.power);

            rbVistaUnaLinea.setEnabled(con.power);
            rbVistaDosLineas.setEnabled(con.power);
            rbVistaDosLienasMsg.setEnabled(con.power);
            rbAlternado.setEnabled(con.power);

            swMostrarHora.setEnabled(con.power);
            swMostrarFecha.setEnabled(con.power);
            swMostrarTemp.setEnabled(con.power);

            // Tints each color button with the device's 12-bit color as widened by getColor. The
            // button therefore shows the color the device holds, which may differ slightly from
            // the exact color last picked.
            btnTextoSuperior.getBackground().setTint(getColor(con.text_color_top));
            btnTextoInferior.getBackground().setTint(getColor(con.text_color_bottom));
            btnBackColor.getBackground().setTint(getColor(con.back_color));

            tNivelVelocidad.setText("Nivel: "+(con.msg_velocity+1));
            sbVelocidad.setProgress(con.msg_velocity);

            // When alternation is on, the three view radios keep whatever check state they had.
            // Otherwise type_mode selects one of them, and a type_mode outside 0..2 leaves all
            // three unchecked.
            rbAlternado.setChecked(con.alternate);
            if(!rbAlternado.isChecked()){
                rbVistaUnaLinea.setChecked(con.type_mode==0);
                rbVistaDosLineas.setChecked(con.type_mode==1);
                rbVistaDosLienasMsg.setChecked(con.type_mode==2);
            }

            swMostrarHora.setChecked(con.enable_hour);
            swMostrarFecha.setChecked(con.enable_date);
            swMostrarTemp.setChecked(con.enable_temp);

            // The labels follow the checked states just set, so they match con's flags.
            swMostrarHora.setText(swMostrarHora.isChecked()?"Mostrar":"No mostrar");
            swMostrarFecha.setText(swMostrarFecha.isChecked()?"Mostrar":"No mostrar");
            swMostrarTemp.setText(swMostrarTemp.isChecked()?"Mostrar":"No mostrar");

            // swPower was set from con.power above, so this enables the row exactly when con.power
            // is true.
            llAlarmas.setEnabled(swPower.isChecked());
        }
        else{
            swPower.setEnabled(false);
            tEstadoWifiSTA.setText("Estado: -");
            tNombreWiFiSTA.setText("SSID: -");
            tModoConfiguracionSTA.setText("Modo de configuración de IP: -");
            tIPSTA.setText("IP: -");
            tSubnetSTA.setText("Subnet: -");
            tGatewaySTA.setText("Gateway: -");
            btnConfigurarWiFiSTA.setEnabled(false);
            tNombreWiFiAP.setText("SSID: -");
            btnConfigurarWiFiAP.setEnabled(false);
            rbNTP.setEnabled(false);
            rbManual.setEnabled(false);
            tServidorNTP.setText("Servidor NTP: -");
            tEstadoNTP.setText("Estado: -");
            tZonaHoraria.setText("Zona horaria: -");
            tHorarioVerano.setText("Horario de verano: -");
            btnConfigurarNTP.setEnabled(false);
            btnSincronizarHoraManual.setEnabled(false);
            rb12Horas.setEnabled(false);
            rb24Horas.setEnabled(false);
            tNivelBrillo.setText("Nivel: -");
            sbBrillo.setEnabled(false);
            tNivelVelocidad.setText("Nivel: -");
            btnTextoSuperior.setEnabled(false);
            btnTextoInferior.setEnabled(false);
            btnBackColor.setEnabled(false);
            sbVelocidad.setEnabled(false);
            rbVistaUnaLinea.setEnabled(false);
            rbVistaDosLineas.setEnabled(false);
            rbVistaDosLienasMsg.setEnabled(false);
            rbAlternado.setEnabled(false);

            swMostrarHora.setEnabled(false);
            swMostrarFecha.setEnabled(false);
            swMostrarTemp.setEnabled(false);

            llAlarmas.setEnabled(false);
        }
        // From here on, user changes to the power switch and to the sync and hour radios send
        // commands again.
        settingAll=false;
    }

    //Función para obtener un int de color transformado (4 bits por canal a 8 bits por canal)
    int getColor(int clr){
        // Reverses the packing used by the color pickers: the low 12 bits hold red, green and blue
        // in 4 bits each, and any higher bits are ignored. Each nibble is scaled to 0..255 and
        // truncated: 0xF70 gives red 15/15*255=255, green 7/15*255=119, blue 0. So a picked green
        // of 128 comes back as 119.
        int r = (int)(((clr>>8)&0xF)/15.0f*255.0f);
        int g = (int)(((clr>>4)&0xF)/15.0f*255.0f);
        int b = (int)((clr&0xF)/15.0f*255.0f);
        // Color.rgb sets alpha to 255, so the result is fully opaque.
        return Color.rgb(r, g, b);
    }
}
