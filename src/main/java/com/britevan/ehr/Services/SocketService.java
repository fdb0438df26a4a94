package com.britevan.ehr.Services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.britevan.ehr.Connectors.SocketConnection;

/**
 * Keeps the socket connection of the logged-in user; TiaPerpheralApp.setSocketConnection starts it.
 */
public class SocketService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SocketConnection.connect();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
