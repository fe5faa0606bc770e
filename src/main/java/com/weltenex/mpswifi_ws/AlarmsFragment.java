/*
 * Hosts the alarm list screen: it inflates the layout, attaches a new AlarmsAdapter to the
 * RecyclerView and wires two buttons. One button builds a new alarm in a dialog and sends it as a
 * NewAlarm command; the other asks for the whole list with AllAlarms. Neither button changes the
 * list directly, because the adapter's list is altered only by its listener on the shared
 * Conexion. getInstance hands out a single instance, and onDestroyView removes the listener of the
 * adapter built in onCreateView.
 */
package com.weltenex.mpswifi_ws;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class AlarmsFragment extends Fragment
{
    Context context;
    Conexion conexion;
    AlarmsAdapter aAlarmAdapter;

    /**
     * Shared instance that getInstance returns, created on first use.
     */
    private static AlarmsFragment instance;

    /**
     * Synchronized so that two threads calling at once cannot create two fragments.
     */
    static synchronized AlarmsFragment getInstance()
    {
        if (null == instance) instance = new AlarmsFragment();

        return instance;
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.alarms_layout, container, false);
        // The same connection object that the adapter registers its listener on.
        conexion = Conexion.getInstance();
        final FloatingActionButton btnNuevaAlarma = rl.findViewById(R.id.btnNuevaAlarma);
        final FloatingActionButton btnRequestAlarms = rl.findViewById(R.id.btnRequestAlarms);
        // Captured once here; the adapter keeps this context for inflating rows and for its
        // dialogs and toasts.
        context = getContext();


        final RecyclerView alarms_view;

        alarms_view = rl.findViewById(R.id.alarms_view);

        // Each view creation builds a new adapter, which registers its listener on the shared
        // Conexion in its constructor; onDestroyView takes it off again.
        aAlarmAdapter = new AlarmsAdapter(context);


        alarms_view.setHasFixedSize(true);
        alarms_view.setLayoutManager(new LinearLayoutManager(getContext()));
        alarms_view.setAdapter(aAlarmAdapter);

        btnNuevaAlarma.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Does nothing while the socket is closed, so no dialog opens whose result could
                // not be sent.
                if (!conexion.ws.isOpen())
                    return;

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle("Nueva Alarma");

                final View view = LayoutInflater.from(getContext()).inflate(R.layout.alarms_action, null);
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

                // Raising the minimums lifts the pickers' current values to them, so a new alarm
                // starts at 00:00 with track 1.
                npHour.setMinValue(0);
                npHour.setMaxValue(23);
                npMinute.setMinValue(0);
                npMinute.setMaxValue(59);
                npTrack.setMinValue(1);
                npTrack.setMaxValue(99);

                alertDialog.setView(view);

                alertDialog.setPositiveButton("Agregar", new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Uses the same packing as the adapter's edit dialog and Alarms.Enconde;
                        // 01:00, track 1 and only Sunday give 16777216 + 256 + 1 = 16777473.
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

                        // Nothing is added locally; a new row appears only when OnAddAlarm reaches
                        // the adapter's listener.
                        conexion.ws.sendText("NewAlarm=" + new_config);
                    }
                });
                alertDialog.setNegativeButton("Cancelar", null);
                alertDialog.show();


            }
        });


        btnRequestAlarms.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!conexion.ws.isOpen())
                    return;

                // The adapter's list is rebuilt only when OnReceivedAlarms delivers the grouped
                // list.
                conexion.ws.sendText("AllAlarms");

            }
        });

        return rl;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Removes the exact listener object that the current adapter registered; an adapter from
        // an earlier view would otherwise stay in conexion.listeners.
        conexion.listeners.remove(aAlarmAdapter.listener);
    }
}
