/*
 * Bound service that owns one ClientConnector for as long as the service instance lives; a client
 * binds, casts the returned IBinder to LocalBinder, calls getService() and then
 * getClientConnector(), so every binding shares the same connector and its login state.
 */
package com.galrifen.mobilecapture2.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.galrifen.mobilecapture2sdk.ClientConnector;

/**
 * Hintergrunddienst, der den ClientConnector zur Cloud für die gesamte Laufzeit hält.
 */
public class CCService extends Service {

    private final IBinder binder = new LocalBinder();
    private final ClientConnector clientConnector = new ClientConnector();

    public class LocalBinder extends Binder {
        public CCService getService() {
            return CCService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public ClientConnector getClientConnector() {
        return clientConnector;
    }
}
