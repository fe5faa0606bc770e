package com.weltenex.mpswifi_ws;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;

/**
 * Starts the app under Robolectric, its host here, against the device stand-in in stubs/, and
 * prints what the home page shows once the device's state has arrived.
 * Run with: mvn -q test -Dtest=Start
 */
public class Start extends DeviceHarness {
    @Test
    public void start() throws Exception {
        launch();
        until(() -> !text(R.id.tNivelBrillo).equals("Nivel: -"));
        print(view(R.id.swipeRefresh));
    }

    static void print(View v) {
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
            return;
        }
        String line = v.getClass().getSimpleName();
        if (v instanceof TextView) line += " \"" + ((TextView) v).getText() + "\"";
        if (v instanceof CompoundButton && ((CompoundButton) v).isChecked()) line += " [x]";
        if (v instanceof ProgressBar) line += " " + ((ProgressBar) v).getProgress();
        System.out.println(line + (v.isEnabled() ? "" : " (disabled)"));
    }
}
