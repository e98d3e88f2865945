package com.fenbetix.fenbetix3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

/**
 * The launcher: opens MainActivity with the extra "ssid", "1" when the phone has a Wi-Fi IPv4
 * address, else "0", and closes.
 */
public class WelcomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        boolean onWifi = info != null && info.getIpAddress() != 0;
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("ssid", onWifi ? "1" : "0");
        startActivity(intent);
        finish();
    }
}
