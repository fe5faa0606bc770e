/*
 * Mirrors the shared Conexion state into the display-control views and turns each user action into
 * a short text command sent over con.ws. The command's first letter picks the setting: E power, A
 * clock, D brightness, C colors, V speed, H hour format, P view mode, F alternate, B shown fields,
 * W Wi-Fi, R refresh. onCreateView binds the views, fills them once with setAll, attaches the
 * listeners and registers a ConnectionListener. Each connection callback posts runHandler, which
 * reruns setAll on the Handler's thread. onDestroyView removes that listener and any queued
 * runHandler, so the pair must stay matched with onCreateView.
 */
package com.weltenex.mpswifi_ws;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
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

public class ControlFragment extends Fragment {
    SwipeRefreshLayout refreshLayout;
    Switch swPower;
    TextView tPower;
    RelativeLayout rlHora,rlWifi;
    SeekBar sbBrillo,sbVelocidad;
    ImageButton btnTextoSuperior,btnTextoInferior,btnBackColor;
    RadioButton rb12Horas,rb24Horas,rbVistaUnaLinea,rbVistaDosLineas,rbVistaDosLienasMsg,rbAlternado;
    Switch swMostrarHora,swMostrarFecha,swMostrarTemp;

    /**
     * Obtained from Conexion.getInstance(), the same call MainActivity makes, so both screens read
     * and write one connection object.
     */
    Conexion con;
    LinearLayout view;
    Handler handler;
    Runnable runHandler;
    /**
     * Kept in a field so onDestroyView can remove exactly the instance registered in onCreateView.
     */
    Conexion.ConnectionListener connectionListener;
    /**
     * True while setAll writes con's state into the views, so that the rb12Horas listener sends
     * nothing back for it.
     */
    boolean settingAll=false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = (LinearLayout) inflater.inflate(R.layout.control_layout, container, false);
        // Must be assigned before the setAll call below, because setAll reads con.ws and con's
        // fields.
        con=Conexion.getInstance();

        refreshLayout = view.findViewById(R.id.swipeRefresh);
        swPower=view.findViewById(R.id.swEncender);
        tPower=view.findViewById(R.id.tEstadoDisplay);
        rlHora=view.findViewById(R.id.rlHora);
        sbBrillo=view.findViewById(R.id.sbBrillo);
        btnTextoSuperior=view.findViewById(R.id.btnTextoSuperior);
        btnTextoInferior=view.findViewById(R.id.btnTextoInferior);
        btnBackColor=view.findViewById(R.id.btnBackColor);
        sbVelocidad=view.findViewById(R.id.sbVelocidad);
        rb12Horas=view.findViewById(R.id.rb12Horas);
        rb24Horas=view.findViewById(R.id.rb24Horas);
        rbVistaUnaLinea=view.findViewById(R.id.rbVistaUnaLinea);
        rbVistaDosLineas=view.findViewById(R.id.rbVistaDosLineas);
        rbVistaDosLienasMsg=view.findViewById(R.id.rbVistaDosLineasMsg);
        rbAlternado=view.findViewById(R.id.rbAlternado);
        swMostrarHora=view.findViewById(R.id.swMostrarHora);
        swMostrarFecha=view.findViewById(R.id.swMostrarFecha);
        swMostrarTemp=view.findViewById(R.id.swMostrarTemp);
        rlWifi=view.findViewById(R.id.rlWifi);

        // Runs before any listener is attached, so its setChecked and setProgress calls send
        // nothing here; later runs from runHandler rely on settingAll instead.
        setAll();
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With the socket closed no reply can arrive to clear the spinner, so it is
                // stopped at once; otherwise "R" is sent and the spinner keeps turning until a
                // connection callback posts runHandler.
                if(!con.ws.isOpen()){
                    refreshLayout.setRefreshing(false);
                    return;
                }
                con.ws.sendText("R");
            }
        });
        swPower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At click time isChecked already holds the new state. The label is set locally
                // right away, and setAll later rewrites it from con.power.
                if(swPower.isChecked()){
                    tPower.setText("Display encendido");
                    con.ws.sendText("E1");
                }
                else {
                    tPower.setText("Display apagado");
                    con.ws.sendText("E0");
                }
            }
        });
        rlHora.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each field is two digits: hour, minute, second, day, month, two-digit year. The
                // result is "A" plus 12 digits of the device's local time.
                SimpleDateFormat sdf = new SimpleDateFormat("HHmmssddMMyy");
                String currentDateandTime = sdf.format(Calendar.getInstance().getTime());
                con.ws.sendText("A"+currentDateandTime);
            }
        });
        sbBrillo.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sent only when the finger lifts, so a drag produces one D command carrying the
                // final progress rather than one per step.
                con.ws.sendText("D"+sbBrillo.getProgress());
            }
        });
        btnTextoSuperior.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ColorPickerDialog.Builder builder=ColorPickerDialog.newBuilder();
                // The picker opens on the stored 12-bit color, expanded to 8 bits per channel by
                // getColor.
                builder.setColor(getColor(con.text_color_top));
                builder.setShowAlphaSlider(false);
                ColorPickerDialog dialog=builder.create();
                dialog.setColorPickerDialogListener(new ColorPickerDialogListener() {
                    @Override
                    public void onColorSelected(int dialogId, int color) {
                        // Each 8-bit channel is scaled to 0..15 and truncated, then packed as
                        // r<<8|g<<4|b and sent as a decimal number. For example, 0xFF8000 gives
                        // r=15, g=128/255*15=7.5→7 and b=0, so col=3840+112=3952.
                        int r=(int)((((float)((color>>16 ) & 255))/255)*15);
                        int g=(int)((((float)((color>>8 ) & 255))/255)*15);
                        int b=(int)((((float)((color ) & 255))/255)*15);
                        int col=(r<<8)|(g<<4)|(b);
                        // The C command always carries all three colors in the order top, bottom,
                        // background. The two slots that were not picked are resent unchanged from
                        // con.
                        con.ws.sendText("C"+col+","+con.text_color_bottom+","+con.back_color);
                    }

                    @Override
                    public void onDialogDismissed(int dialogId) {

                    }
                });
                dialog.show(getFragmentManager(),"");
            }
        });
        btnTextoInferior.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ColorPickerDialog.Builder builder=ColorPickerDialog.newBuilder();
                builder.setColor(getColor(con.text_color_bottom));
                builder.setShowAlphaSlider(false);
                ColorPickerDialog dialog=builder.create();
                dialog.setColorPickerDialogListener(new ColorPickerDialogListener() {
                    @Override
                    public void onColorSelected(int dialogId, int color) {
                        int r=(int)((((float)((color>>16 ) & 255))/255)*15);
                        int g=(int)((((float)((color>>8 ) & 255))/255)*15);
                        int b=(int)((((float)((color ) & 255))/255)*15);
                        int col=(r<<8)|(g<<4)|(b);
                        // Same 4-bit packing as the top-text picker, but the new value goes in the
                        // middle (bottom-text) slot.
                        con.ws.sendText("C"+con.text_color_top+","+col+","+con.back_color);
                    }

                    @Override
                    public void onDialogDismissed(int dialogId) {

                    }
                });
                dialog.show(getFragmentManager(),"");
            }
        });
        btnBackColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ColorPickerDialog.Builder builder=ColorPickerDialog.newBuilder();
                builder.setColor(getColor(con.back_color));
                builder.setShowAlphaSlider(false);
                ColorPickerDialog dialog=builder.create();
                dialog.setColorPickerDialogListener(new ColorPickerDialogListener() {
                    @Override
                    public void onColorSelected(int dialogId, int color) {
                        int r=(int)((((float)((color>>16 ) & 255))/255)*15);
                        int g=(int)((((float)((color>>8 ) & 255))/255)*15);
                        int b=(int)((((float)((color ) & 255))/255)*15);
                        int col=(r<<8)|(g<<4)|(b);
                        // Same packing; the new value fills the last (background) slot.
                        con.ws.sendText("C"+con.text_color_top+","+con.text_color_bottom+","+col);
                    }

                    @Override
                    public void onDialogDismissed(int dialogId) {

                    }
                });
                dialog.show(getFragmentManager(),"");
            }
        });
        sbVelocidad.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Like brightness, the speed is sent only on release, as "V" plus the progress.
                con.ws.sendText("V"+sbVelocidad.getProgress());
            }
        });
        // Unlike the click listeners here, this runs on every change of the checked state,
        // including changes made by setAll, which send nothing back to the device.
        rb12Horas.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(settingAll)
                    return;
                // This fires both when the button gains its check (H1) and when it loses it (H0).
                // rb24Horas has no listener of its own, so this is the only place the hour format
                // is sent.
                if(rb12Horas.isChecked()){
                    con.ws.sendText("H1");
                }
                else{
                    con.ws.sendText("H0");
                }
            }
        });
        rbVistaUnaLinea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The mode buttons send only when checked. P0, P1 and P2 match the con.type_mode
                // values 0, 1 and 2 that setAll reads back.
                if(rbVistaUnaLinea.isChecked())
                    con.ws.sendText("P0");
            }
        });
        rbVistaDosLineas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(rbVistaDosLineas.isChecked())
                    con.ws.sendText("P1");
            }
        });
        rbVistaDosLienasMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(rbVistaDosLienasMsg.isChecked())
                    con.ws.sendText("P2");
            }
        });
        rbAlternado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends F1 only when rbAlternado is checked.
                if(rbAlternado.isChecked())
                    con.ws.sendText("F1");
            }
        });
        swMostrarHora.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All three switches build the same message in the fixed order hour, temperature,
                // date, which is not the order the switches are declared. For example, hour on,
                // date off and temperature on gives "B110".
                String msg="B";
                msg+=(swMostrarHora.isChecked()?"1":"0");
                msg+=(swMostrarTemp.isChecked()?"1":"0");
                msg+=(swMostrarFecha.isChecked()?"1":"0");
                con.ws.sendText(msg);
            }
        });
        swMostrarFecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String msg="B";
                msg+=(swMostrarHora.isChecked()?"1":"0");
                msg+=(swMostrarTemp.isChecked()?"1":"0");
                msg+=(swMostrarFecha.isChecked()?"1":"0");
                con.ws.sendText(msg);
            }
        });
        swMostrarTemp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String msg="B";
                msg+=(swMostrarHora.isChecked()?"1":"0");
                msg+=(swMostrarTemp.isChecked()?"1":"0");
                msg+=(swMostrarFecha.isChecked()?"1":"0");
                con.ws.sendText(msg);
            }
        });
        rlWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
                builder.setTitle("Nuevo SSID y contraseña");
                // The dialog's own buttons come from this layout rather than from the AlertDialog
                // builder, so the dialog stays open after a failed check and closes only through
                // the dismiss calls below.
                View dialogView= LayoutInflater.from(view.getContext()).inflate(R.layout.wifi_ap_config,null);
                TextView tSSID=dialogView.findViewById(R.id.etSSID);
                TextView tContrasena=dialogView.findViewById(R.id.etPassword);
                Button btnAceptar=dialogView.findViewById(R.id.btnAceptar);
                Button btnCancelar=dialogView.findViewById(R.id.btnCancelar);
                // The SSID is prefilled from con.wifi_name; the password field starts with
                // whatever the layout gives it.
                tSSID.setText(con.wifi_name);
                btnAceptar.setBackgroundColor(Color.TRANSPARENT);
                btnCancelar.setBackgroundColor(Color.TRANSPARENT);
                builder.setView(dialogView);
                AlertDialog dialog=builder.create();
                btnAceptar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(tSSID.getText().length()==0 ){
                            Toast.makeText(view.getContext(),"SSID inválido",Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if(tContrasena.getText().length()==0){
                            Toast.makeText(view.getContext(),"SSID inválido",Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Both fields need from 8 to 18 characters before anything is sent.
                        if(tSSID.getText().length()<8 || tSSID.getText().length()>18){
                            Toast.makeText(view.getContext(),"El SSID debe contener de 8 a 18 caracteres",Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if(tContrasena.getText().length()<8 || tContrasena.getText().length()>18){
                            Toast.makeText(view.getContext(),"La contraseña debe contener de 8 a 18 caracteres",Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The command is "W", then the SSID, a comma and the password. For
                        // example, "HomeNet01" with "secret123" becomes "WHomeNet01,secret123".
                        String data="W";
                        data+=tSSID.getText();
                        data+=",";
                        data+=tContrasena.getText();
                        con.ws.sendText(data);
                        dialog.dismiss();
                    }
                });
                btnCancelar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        // Created on the thread running onCreateView, so runHandler touches the views on that
        // thread whatever thread con calls back on.
        handler=new Handler();
        runHandler= new Runnable() {
            @Override
            public void run() {
                // Stops a spinner started by onRefresh, since any callback counts as the answer,
                // then reloads every view from con.
                if( refreshLayout.isRefreshing() )
                    refreshLayout.setRefreshing(false);
                setAll();
            }
        };
        // The alarm callbacks are left empty because this screen reacts only to connect,
        // disconnect and data changes, all handled by the same full redraw.
        con.setConnectionListener(connectionListener = new Conexion.ConnectionListener() {
            @Override
            public void onConnect() {
                handler.post(runHandler);
            }

            @Override
            public void onDisconnect() {
                handler.post(runHandler);
            }

            @Override
            public void onChangeData(String data) {
                handler.post(runHandler);
            }

            @Override
            public void OnReceivedAlarms(String data) {

            }

            @Override
            public void OnDeleteAlarm(int position) {

            }

            @Override
            public void OnUpdateAlarm(int position, String alarm) {

            }

            @Override
            public void OnDeleteAllAlarms() {

            }

            @Override
            public void OnAddAlarm(String data) {

            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The shared connection outlives this view; onCreateView registers a new listener.
        con.listeners.remove(connectionListener);
        // Drops a runHandler still queued from a late callback, so setAll does not run against a
        // destroyed view.
        handler.removeCallbacks(runHandler);
    }
    public void setAll(){
        // Only rb12Horas needs this guard. The other listeners react to clicks or to the end of a
        // touch, which programmatic setChecked and setProgress calls do not trigger.
        settingAll=true;
        // swPower needs only an open socket, while every other control also needs the display on.
        // swPower is checked from con.power first, so the isChecked calls below follow con.power.
        swPower.setEnabled(con.ws.isOpen());
        swPower.setChecked(con.power);
        rlHora.setEnabled(con.ws.isOpen() && swPower.isChecked());
        sbBrillo.setEnabled(con.ws.isOpen() && swPower.isChecked());
        btnTextoSuperior.setEnabled(con.ws.isOpen() && swPower.isChecked());
        btnTextoInferior.setEnabled(con.ws.isOpen() && swPower.isChecked());
        btnBackColor.setEnabled(con.ws.isOpen() && swPower.isChecked());
        sbVelocidad.setEnabled(con.ws.isOpen() && swPower.isChecked());
        rb12Horas.setEnabled(con.ws.isOpen() && swPower.isChecked());
        rb24Horas.setEnabled(con.ws.isOpen() && swPower.isChecked());
        rbVistaUnaLinea.setEnabled(con.ws.isOpen() && swPower.isChecked());
        rbVistaDosLineas.setEnabled(con.ws.isOpen() && swPower.isChecked());
        rbVistaDosLienasMsg.setEnabled(con.ws.isOpen() && swPower.isChecked());
        rbAlternado.setEnabled(con.ws.isOpen() && swPower.isChecked());
        swMostrarHora.setEnabled(con.ws.isOpen() && swPower.isChecked());
        swMostrarFecha.setEnabled(con.ws.isOpen() && swPower.isChecked());
        swMostrarTemp.setEnabled(con.ws.isOpen() && swPower.isChecked());
        rlWifi.setEnabled(con.ws.isOpen() && swPower.isChecked());

        swPower.setChecked(con.power);
        if(swPower.isChecked()){
            tPower.setText("Display encendido");
        }
        else{
            tPower.setText("Display apagado");
        }
        // Progress is set from con without sending a D command, because the seek listeners send
        // only in onStopTrackingTouch.
        sbBrillo.setProgress(con.brillo);
        // Tints each color button with the stored 12-bit color expanded to 8-bit channels.
        btnTextoSuperior.getBackground().setTint(getColor(con.text_color_top));
        btnTextoInferior.getBackground().setTint(getColor(con.text_color_bottom));
        btnBackColor.getBackground().setTint(getColor(con.back_color));
        sbVelocidad.setProgress(con.msg_velocity);
        rb12Horas.setChecked(con.hour_format);
        rb24Horas.setChecked(!con.hour_format);
        // A type_mode outside 0..2 leaves all three view-mode buttons unchecked.
        rbVistaUnaLinea.setChecked(con.type_mode==0);
        rbVistaDosLineas.setChecked(con.type_mode==1);
        rbVistaDosLienasMsg.setChecked(con.type_mode==2);
        rbAlternado.setChecked(con.alternate);
        swMostrarHora.setChecked(con.enable_hour);
        swMostrarFecha.setChecked(con.enable_date);
        swMostrarTemp.setChecked(con.enable_temp);
        settingAll=false;
    }
    // Expands a 12-bit display color (4 bits per channel) to an Android RGB color
    int getColor(int col){
        // Each 4-bit channel is scaled by 255/15, so 0 maps to 0 and 15 to 255. For example, 0xF0F
        // becomes rgb(255, 0, 255).
        return Color.rgb( (int)(((col>>8)&15)/15f*255f),(int)(((col>>4)&15)/15f*255f),(int)(((col)&15)/15f*255f));

    }



}
