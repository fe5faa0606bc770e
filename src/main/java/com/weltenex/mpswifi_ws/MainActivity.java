/*
 * Hosts the app's tabbed pages in a ViewPager and shows the connection state as a tinted icon.
 * onCreate first prepares the shared Conexion (context, saved IP, InitTask), then wires the tabs
 * and pager so each follows the other, with white icons for the selected tab and unSelectTab for
 * the rest. A ConnectionListener turns the icon green on connect and red on disconnect, and
 * onDestroy unregisters it.
 */
package com.weltenex.mpswifi_ws;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class MainActivity extends AppCompatActivity {
    ViewPager viewPager;
    Conexion con;
    Conexion.ConnectionListener connectionListener;

    /**
     * unSelectTab is computed once from these three components when the activity is constructed
     * and used as the tint for every unselected tab icon.
     */
    int colorR=154,colorG=174,colorB=224;
    int unSelectTab=Color.rgb(colorR,colorG,colorB);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        con=Conexion.getInstance();
        con.context=getApplicationContext();
        // Reads the "IP" value saved under "Preferencias", or "" when none is stored. InitTask is
        // called after both context and IP are set.
        con.IP=getSharedPreferences("Preferencias",MODE_PRIVATE).getString("IP","");
        con.InitTask();
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        ImageButton btnInfo=findViewById(R.id.btnInfo);
        final ImageView imgCon=findViewById(R.id.imgCon);
        // con.ws may not exist yet, hence the null check. The icon turns green here only if the
        // socket is already open; otherwise it waits for a callback.
        if(con.ws!=null && con.ws.isOpen()){
            imgCon.setColorFilter(Color.GREEN);
        }

        tabLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        tabLayout.getTabAt(0).setIcon(R.drawable.ic_home);
        tabLayout.getTabAt(1).setIcon(R.drawable.ic_mensaje);
        tabLayout.getTabAt(2).setIcon(R.drawable.ic_alarm);

        // These starting tints match tab 0 being selected on launch. After that, the tab listener
        // keeps them in step.
        tabLayout.getTabAt(0).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        tabLayout.getTabAt(1).getIcon().setColorFilter(unSelectTab, PorterDuff.Mode.SRC_IN);
        tabLayout.getTabAt(2).getIcon().setColorFilter(unSelectTab, PorterDuff.Mode.SRC_IN);

        viewPager = findViewById(R.id.viewPager);
        PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // If the adapter holds the three pages these tabs name, a limit of 2 keeps every page
        // alive from any position, so their listeners on con stay registered while off screen.
        viewPager.setOffscreenPageLimit(2);
        // Swipes select tabs through this listener, and tab taps move the pager in onTabSelected,
        // keeping the two in step both ways.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                tab.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tab.getIcon().setColorFilter(unSelectTab, PorterDuff.Mode.SRC_IN);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MainActivity.this, InfoActivity.class);
                startActivity(i);
            }
        });
        con.setConnectionListener(connectionListener = new Conexion.ConnectionListener() {
            @Override
            public void onConnect() {
                imgCon.setColorFilter(Color.GREEN);
            }

            @Override
            public void onDisconnect() {
                imgCon.setColorFilter(Color.RED);
            }

            @Override
            public void onChangeData(String data) {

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

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shared connection outlives this activity; onCreate registers a new listener.
        con.listeners.remove(connectionListener);
    }
}
