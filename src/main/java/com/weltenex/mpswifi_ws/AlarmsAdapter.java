/*
 * Shows the alarm list in a RecyclerView and keeps it in step with messages on the shared
 * Conexion. The listener set up in the constructor rewrites the list for bulk loads, additions,
 * updates and deletions. It then stores a status text in msgToast and posts run, which refreshes
 * the views and shows that text as a toast. User actions go the other way: the options button
 * records the row in selectedPosition, and the popup menu opens a confirm or edit dialog. That
 * dialog sends a text command over the socket without touching the list, so rows change only
 * through the listener callbacks.
 */
package com.weltenex.mpswifi_ws;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class AlarmsAdapter extends RecyclerView.Adapter<AlarmsAdapter.ViewHolder> implements PopupMenu.OnMenuItemClickListener
{
    /**
     * Alarms in display order. Index i is row i and is the zero-based number used in the
     * DeleteAlarm and UpdateAlarm commands and in the OnUpdateAlarm and OnDeleteAlarm callbacks.
     */
    List<Alarms> alarms;
    Context context = null;
    Conexion con = null;
    /**
     * Row whose menu was opened last. showPopUp sets it, and onMenuItemClick and the dialog
     * buttons read it, so it must be set before the menu is shown.
     */
    int selectedPosition = 0;
    /**
     * Text passed from a listener callback to run; an empty string means run shows no toast.
     */
    String msgToast = "";


    /**
     * Built with the no-argument constructor, so it posts run to the looper of the thread that
     * builds the adapter. The refresh and toast therefore run there, whatever thread invokes the
     * callbacks.
     */
    Handler handler;
    Runnable run;
    /**
     * Registered on the shared Conexion in the constructor; AlarmsFragment takes it off when its
     * view goes.
     */
    Conexion.ConnectionListener listener;


    public AlarmsAdapter(final Context context)
    {
        alarms = new ArrayList<>();
        this.context = context;

        con = Conexion.getInstance();
        con.setConnectionListener(listener = new Conexion.ConnectionListener()
        {
            @Override
            public void OnReceivedAlarms(String alarms_grouped)
            {
                Log.d("[ALARM_EVENT]:","OnReceivedAlarms");

                // Clearing first makes a reload replace the list rather than append to it, and
                // this also applies when the payload is "null".
                alarms.clear();

                // The literal text "null" marks an empty alarm set: the list stays empty and only
                // the toast reports it.
                if (alarms_grouped.equals("null"))
                {
                    msgToast = "Sin alarmas";
                }
                else
                {
                    // Each comma-separated item must be a decimal packed configuration;
                    // "16777216,33554432" becomes alarms at 01:00 and 02:00 with track 0 and no
                    // days. A non-numeric item makes parseInt throw NumberFormatException, and the
                    // items parsed before it stay in the list.
                    String[] allAlarms = alarms_grouped.split(",");

                    for (String alarm_item : allAlarms)
                    {
                        alarms.add(new Alarms(Integer.parseInt(alarm_item)));
                    }

                    msgToast = "Se han cargado todas las alarmas";
                }

                // The list has already changed at this point, but the views learn of it only when
                // run executes on the handler's thread.
                handler.post(run);
            }

            @Override
            public void OnUpdateAlarm(int alarm_number, String alarm_data)
            {
                Log.d("[UPDATE_EVENT]:", "OnUpdateAlarm");

                // alarm_number is a zero-based index that must already exist in the list, or set
                // throws IndexOutOfBoundsException.
                alarms.set(alarm_number, new Alarms(Integer.parseInt(alarm_data)));

                msgToast = "Se ha actualizado la alarma #" + alarm_number;

                handler.post(run);
            }

            @Override
            public void OnAddAlarm(String alarm_data)
            {
                Log.d("[ALARM_EVENT]:","OnAddAlarm");
                // New alarms always go to the end, so the new row's shown number equals the list
                // size.
                alarms.add(new Alarms(Integer.parseInt(alarm_data)));

                msgToast = "Se ha agregado una nueva alarma";
                handler.post(run);
            }


            @Override
            public void OnDeleteAlarm(int position)
            {

                Log.d("[ALARM_EVENT]:","OnDeleteAlarm"+ position);
                // remove shifts every later alarm up by one, so their shown numbers and the
                // indexes used in later commands drop by one.
                alarms.remove(position);

                msgToast = "Se ha eliminado la alarma #" + position;
                handler.post(run);
            }

            @Override
            public void OnDeleteAllAlarms()
            {
                Log.d("[ALARM_EVENT]:","OnDeleteAllAlarms");
                alarms.clear();

                msgToast = "Se han eliminado todas las alarmas";
                handler.post(run);

            }
            // These three callbacks belong to the listener contract but leave the alarm list
            // untouched.
            @Override
            public void onChangeData(String data)
            {
            }

            @Override
            public void onConnect()
            {

            }

            @Override
            public void onDisconnect()
            {

            }
        });

        handler = new Handler();

        // Runs on the handler's thread. It redraws every row through notifyDataSetChanged, then
        // shows the pending text and clears it.
        run = new Runnable()
        {
            @Override
            public void run()
            {
                notifyDataSetChanged();

                if(!msgToast.equals(""))
                    Toast.makeText(context,msgToast,Toast.LENGTH_SHORT).show();

                // Clearing the text keeps a later post that carries no new text from showing the
                // same toast again.
                msgToast = "";
            }
        };

    }

    @NonNull
    @Override
    public AlarmsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        LayoutInflater inflater =  LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.alarms_item,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AlarmsAdapter.ViewHolder holder, final int position)
    {
        Alarms alarm_item = alarms.get(position);

        // Rows are numbered from 1 with a zero-padded time: position 0 with hour 7 and minute 5
        // shows "1. 07:05", and the second line reads like "Track:3 Dom - Lun".
        holder.alarm.setText(String.format("%d. %02d:%02d",(position+1),alarm_item.hour,alarm_item.minute));
        holder.alarm_params.setText(String.format("Track:%d %s",alarm_item.track,alarm_item.days.String_Enconde()));

        //Color de fondo del mensaje
        holder.viewAlarmItem.setBackground(context.getResources().getDrawable(R.drawable.mensaje_shape));
        //Color del marco del mensaje
        holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        //Boton con fondo transparente
        holder.btnOp.setBackgroundColor(Color.TRANSPARENT);


        //Opciones
        holder.btnOp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // position is captured when the row is bound, and notifyDataSetChanged rebinds
                // every row after each change, so it tracks the current index.
                showPopUp(v,position);
            }

        });



    }

    @Override
    public int getItemCount()
    {
        return alarms.size();
    }


    /**
     * onMenuItemClick receives only the MenuItem, so storing the position in a field is how it
     * knows which alarm to act on.
     */
    void showPopUp(View v,int position)
    {
        selectedPosition = position;
        PopupMenu popupMenu = new PopupMenu(context,v);
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.inflate(R.menu.menu_alarms_control);
        popupMenu.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        // One builder serves both menu items. Each case configures and shows it only while the
        // socket is open; otherwise the item does nothing.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        switch (item.getItemId())
        {

            case R.id.menuEliminarAlarma:
                if(con.ws.isOpen())
                {

                    alertDialog.setTitle("Advertencia!");
                    // selectedPosition+1 is computed before the string join, so index 2 reads
                    // "alarma 3?".
                    alertDialog.setMessage("¿Está seguro que desea eliminar la alarma " + (selectedPosition+1 + "?"));
                    alertDialog.setPositiveButton("Eliminar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {

                            // The command carries the zero-based index, not the 1-based number
                            // shown in the dialog; the list changes only when OnDeleteAlarm
                            // arrives.
                            con.ws.sendText("DeleteAlarm=" + selectedPosition);

                        }

                    });
                    alertDialog.setNegativeButton("Cancelar", null);
                    alertDialog.show();
                }
                break;
            case R.id.menuEditarAlarma:
                if(con.ws.isOpen())
                {

                    alertDialog.setTitle("Editar Alarma");

                    final View view = LayoutInflater.from(context).inflate(R.layout.alarms_action, null);
                    final NumberPicker npHour = view.findViewById(R.id.npHour);
                    final NumberPicker npMinute = view.findViewById(R.id.npMinute);
                    final NumberPicker npTrack = view.findViewById(R.id.npTrack);
                    final CheckBox cbSunday = view.findViewById(R.id.cbSunday);
                    final CheckBox cbMonday = view.findViewById(R.id.cbMonday);
                    final CheckBox cbTuesday = view.findViewById(R.id.cbTuesday);
                    final CheckBox cbWednesday = view.findViewById(R.id.cbWednesday);
                    final CheckBox cbThursday = view.findViewById(R.id.cbThursday);
                    final CheckBox cbFriday = view.findViewById(R.id.cbFriday);
                    final CheckBox cbSaturday = view.findViewById(R.id.cbSaturday);


                    // These ranges fit the packed layout: hours 0–23, minutes 0–59 and tracks 1–99
                    // each fit in one byte.
                    npHour.setMinValue(0);
                    npHour.setMaxValue(23);
                    npMinute.setMinValue(0);
                    npMinute.setMaxValue(59);
                    npTrack.setMinValue(1);
                    npTrack.setMaxValue(99);
                    // The pickers and boxes start from the selected alarm's current values.
                    npHour.setValue(alarms.get(selectedPosition).hour);
                    npMinute.setValue(alarms.get(selectedPosition).minute);
                    npTrack.setValue(alarms.get(selectedPosition).track);

                    cbSunday.setChecked(alarms.get(selectedPosition).days.sunday);
                    cbMonday.setChecked(alarms.get(selectedPosition).days.monday);
                    cbTuesday.setChecked(alarms.get(selectedPosition).days.tuesday);
                    cbWednesday.setChecked(alarms.get(selectedPosition).days.wednesday);
                    cbThursday.setChecked(alarms.get(selectedPosition).days.thursday);
                    cbFriday.setChecked(alarms.get(selectedPosition).days.friday);
                    cbSaturday.setChecked(alarms.get(selectedPosition).days.saturday);

                    alertDialog.setView(view);

                    alertDialog.setPositiveButton("Editar", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Packs the choices in the same layout as Alarms.Enconde, with the
                            // hour in the top byte, then minute, track and the day mask with
                            // Sunday in bit 0. For 07:30, track 5, Monday and Friday, the mask is
                            // 34 and the value is 119407906.
                            int new_config = 0;
                            //Insertar hora
                            new_config = npHour.getValue() << 8 | npMinute.getValue();

                            //Insertar Track
                            new_config = new_config << 8 | npTrack.getValue();

                            //Insertar días
                            new_config =   (new_config << 8) | ((((((cbSaturday.isChecked() ? 1 : 0) << 1 |
                                    (cbFriday.isChecked() ? 1 : 0)) << 1 |
                                    (cbThursday.isChecked() ? 1 : 0)) << 1 |
                                    (cbWednesday.isChecked() ? 1 : 0)) << 1 |
                                    (cbTuesday.isChecked() ? 1 : 0)) << 1 |
                                    (cbMonday.isChecked() ? 1 : 0)) << 1 |
                                    (cbSunday.isChecked() ? 1 : 0);

                            // Sends "UpdateAlarm=<index>,<config>"; the shown row changes only
                            // through OnUpdateAlarm.
                            con.ws.sendText("UpdateAlarm=" + selectedPosition + "," + new_config);


                        }
                    });
                    alertDialog.setNegativeButton("Cancelar",null);
                    alertDialog.show();
                }
                break;

        }
        // Returning false reports the click as not handled to PopupMenu, but the chosen action has
        // already run by then.
        return false;
    }


    /**
     * Looks up the row's views once per inflated item layout, so binding only has to set texts and
     * listeners.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView alarm;
        public TextView alarm_params;
        public ImageButton btnOp;
        public RelativeLayout viewAlarmItem;

        public ViewHolder(View itemView)
        {
            super(itemView);
            alarm = itemView.findViewById(R.id.tvAlarm);
            alarm_params = itemView.findViewById(R.id.tvAlarmParams);
            btnOp = itemView.findViewById(R.id.btnOpcionesAlarma);
            viewAlarmItem = itemView.findViewById(R.id.viewItemAlarm);
        }
    }
}
