/*
 * Drives the alarms page against the device the harness opens. Each test taps a button or a row's
 * popup menu, waits for the frame the device receives, then waits for the list, which changes on
 * the device's reply. launchWithOne loads one alarm before a test edits or deletes it.
 */
package com.weltenex.mpswifi_ws;

import static org.junit.Assert.assertEquals;

import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The alarms page: jobs 22 to 25 of ../shared/JOBS.md. 7:30, track 5, Monday and Friday packs to 0x071E0522. */
public class AlarmsTest extends DeviceHarness {

    int rows() {
        return ((RecyclerView) view(R.id.alarms_view)).getAdapter().getItemCount();
    }

    String row(int position, int id) {
        RecyclerView list = view(R.id.alarms_view);
        // A row's holder exists only once the list has laid it out, so this waits for it instead
        // of failing on null.
        until(() -> list.findViewHolderForAdapterPosition(position) != null);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    void launchWithOne() throws Exception {
        // Added before launch, so the alarm is already in the device's list when the load request
        // arrives.
        device.alarms.add(0x071E0522);
        launch();
        view(R.id.btnRequestAlarms).performClick();
        until(() -> rows() == 1);
    }

    void menu(int item) {
        // Reading row 0 first waits until its holder is bound, so the options button below exists.
        row(0, R.id.tvAlarm);
        ((RecyclerView) view(R.id.alarms_view)).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.btnOpcionesAlarma).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
    }

    @Test
    public void loadRebuildsTheListOrSaysThereAreNone() throws Exception {
        launch();
        view(R.id.btnRequestAlarms).performClick();
        // With an empty device list the load sends AllAlarms and yields a toast instead of rows.
        sent("AllAlarms");
        until(() -> "Sin alarmas".equals(toast()));
        device.alarms.add(0x071E0522);
        device.alarms.add(0x16000163);
        view(R.id.btnRequestAlarms).performClick();
        until(() -> rows() == 2);
        // Labels count from 1, while the frames below address the same alarm as index 0.
        assertEquals("1. 07:30", row(0, R.id.tvAlarm));
        assertEquals("Track:5 Lun - Vie", row(0, R.id.tvAlarmParams));
        assertEquals("2. 22:00", row(1, R.id.tvAlarm));
        assertEquals("Track:1 Dom - Lun - Vie - Sab", row(1, R.id.tvAlarmParams));

        // The page built again answers alone: the old page's list no longer listens.
        recreate();
        int toasts = ShadowToast.shownToastCount();
        view(R.id.btnRequestAlarms).performClick();
        until(() -> rows() == 2);
        // Counting toasts instead of reading their text: two pages answering would raise the count
        // by two.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void newAlarmIsSentAndListedOnTheEcho() throws Exception {
        launch();
        view(R.id.btnNuevaAlarma).performClick();
        ((NumberPicker) dialog().findViewById(R.id.npHour)).setValue(7);
        ((NumberPicker) dialog().findViewById(R.id.npMinute)).setValue(30);
        ((NumberPicker) dialog().findViewById(R.id.npTrack)).setValue(5);
        dialog().findViewById(R.id.cbMonday).performClick();
        dialog().findViewById(R.id.cbFriday).performClick();
        ok();
        // The packed int goes out in decimal, 119407906 for 0x071E0522.
        sent("NewAlarm=" + 0x071E0522);
        until(() -> rows() == 1);
        assertEquals("Track:5 Lun - Vie", row(0, R.id.tvAlarmParams));
    }

    @Test
    public void editSendsUpdateAndTheRowChangesOnTheEcho() throws Exception {
        launchWithOne();
        menu(R.id.menuEditarAlarma);
        assertEquals(7, ((NumberPicker) dialog().findViewById(R.id.npHour)).getValue());
        assertEquals(true, ((CheckBox) dialog().findViewById(R.id.cbFriday)).isChecked());
        ((NumberPicker) dialog().findViewById(R.id.npMinute)).setValue(45);
        ok();
        // Only the minute byte changes: 45 is 0x2D, so 0x071E0522 becomes 0x072D0522.
        sent("UpdateAlarm=0," + 0x072D0522);
        until(() -> row(0, R.id.tvAlarm).equals("1. 07:45"));
    }

    @Test
    public void deleteAsksSendsAndTheRowGoesOnTheEcho() throws Exception {
        launchWithOne();
        menu(R.id.menuEliminarAlarma);
        ok();
        sent("DeleteAlarm=0");
        until(() -> rows() == 0);
        // The toast numbers the alarm from 0, unlike the row label.
        until(() -> "Se ha eliminado la alarma #0".equals(toast()));
    }
}
