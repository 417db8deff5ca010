/*
 * Holds state shared by the whole process: four preference files (login, Wi-Fi, first use, custom
 * base URL), launch flags and the binding to CCService. onCreate starts the binding and loads the
 * preferences. When the binding arrives, onServiceConnected stores the service, configures its
 * connector and wakes the threads waiting in getCCService. Every connector access goes through
 * getClientConnector, which waits on the shared lock until isBound is true. For that reason the
 * login overloads and the first base-URL push run on new threads.
 */
package com.galrifen.mobilecapture2;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.galrifen.mobilecapture2.services.CCService;
import com.galrifen.mobilecapture2.util.FontsOverride;
import com.galrifen.mobilecapture2sdk.ClientConnector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Diese Klasse enthält die Objekte und Einstellungen, die während der gesamten Laufzeit des
 * Programms verfügbar sein sollen.
 */
public class MobileCaptureApplication extends Application {

    /**
     * Set once the binding arrives; read through getCCService only after isBound is true.
     */
    private CCService ccService;
    /**
     * volatile so threads waiting in getCCService see the change made by the connection callbacks.
     */
    private volatile boolean isBound;
    private SharedPreferences
            loginData, //Nimmt Log-In-Daten auf
            wifiData, //Nimmt Wifi-Daten auf
            firstTimeData, //Nimmt fistTimeUse Daten auf
            customBaseUrl; // Nimmt customBaseUrl auf
    /**
     * Monitor used only to wait for and signal the service binding.
     */
    private final Object lock = new Object();
    private final String
            PREFS_LOGIN = "MobileCapture2CumulusProLoginData",
            PREFS_WIFI = "MobileCapture2CumulusProWifiSetting",
            PREFS_FIRST_TIME_USE = "MobileCapture2CumulusProFirstTimeUse",
            PREFS_CUSTOM_BASE_URL = "MobileCapture2CumulusProCustomBaseUrl";
    /**
     * Cached copy of the "wifisetting" preference; setUploadWifiOnly and logout keep it matching
     * the stored value.
     */
    private boolean uploadWifiOnly; //Boolean für die Option, lediglich mit WLAN hochzuladen

    /**
     * Standardwerte der Anwendungsoptionen
     */
    private boolean
            applicationOfflineEnabled = true,
            applicationAllowManualCapture = true,
            applicationAllowImport = true,
            applicationAllowSettingWifi = true,
            applicationAllowSettingDoctypes = true,
            applicationShowMessageSize = false;
    private boolean isCheckingPendingUploads;
    private boolean startedFromNotification;
    private boolean startedFromWeb;
    /**
     * Filled by LoginActivity from checkLostSession after a login and held here for the next
     * activity to read.
     */
    private String recoveredPageResourceId;
    private JSONObject webData;

    public void setCheckingPendingUploads(boolean checkingPendingUploads) {
        this.isCheckingPendingUploads = checkingPendingUploads;
    }

    public boolean isCheckingPendingUploads() {
        return isCheckingPendingUploads;
    }

    public boolean isManualCaptureAllowed() {
        return applicationAllowManualCapture;
    }

    public boolean isImageImportAllowed() {
        return applicationAllowImport;
    }

    public boolean isSettingWifiAllowed() {
        return applicationAllowSettingWifi;
    }

    public boolean isSettingDoctypesAllowed() {
        return applicationAllowSettingDoctypes;
    }

    public boolean showMessageSize() {
        return applicationShowMessageSize;
    }

    public void startedFromNotification(boolean startedFromNotification) {
        this.startedFromNotification = startedFromNotification;
    }

    public boolean isStartedFromNotification() {
        return this.startedFromNotification;
    }

    public void startedFromWeb(boolean b){
        startedFromWeb = b;
    }

    public boolean isStartedFromWeb(){
        return startedFromWeb;
    }

    public void setWebData(JSONObject data){ webData = data; }

    public boolean hasWebData(){
        return webData != null;
    }

    public JSONObject getWebData(){
        return webData;
    }

    public void setRecoveredPageResourceId(String resourceId) {
        this.recoveredPageResourceId = resourceId;
    }

    public String getRecoveredPageResourceId() {
        return this.recoveredPageResourceId;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //Die Schrift "MONOSPACE" durch "Century Gothic" ersetzen
        FontsOverride.setDefaultFont(this, "MONOSPACE", "fonts/CenturyGothicRegular.ttf");

        //Nimmt Log-In-Daten auf
        loginData = this.getSharedPreferences(PREFS_LOGIN, MODE_PRIVATE);

        //CCService-Hintergundsdienst binden
        bindCCService();

        //Nimmt Wifi-Daten auf
        wifiData = this.getSharedPreferences(PREFS_WIFI, MODE_PRIVATE);
        //Wifi-Einstellung lesen; ohne gespeicherten Wert gilt "Upload only if connected to Wifi = false"
        uploadWifiOnly = wifiData.getBoolean("wifisetting", false);

        //Nimmt "Erste Nutzungsdaten" auf
        firstTimeData = this.getSharedPreferences(PREFS_FIRST_TIME_USE, MODE_PRIVATE);

        //Nimmt "Benutzerdefinierte Basis-URL-Daten" auf
        customBaseUrl = this.getSharedPreferences(PREFS_CUSTOM_BASE_URL, MODE_PRIVATE);
        // Only a stored "url" key triggers the push; it runs on a new thread because
        // getClientConnector waits for the binding, which would otherwise stall onCreate.
        if(customBaseUrl.contains("url")) {
            new Thread()
            {
                public void run() {
                    getClientConnector().setCustomConfigurationBaseUrl(customBaseUrl.getString("url", ""));
                }
            }.start();
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //An den Service gebunden: Instanz über den LocalBinder holen
            CCService.LocalBinder binder = (CCService.LocalBinder) service;
            // ccService is written before isBound, so a thread that sees isBound true also finds
            // the service set.
            ccService = binder.getService();
            isBound = true;
            // Connector setup runs on every binding: offline mode from the default option, then
            // the stored device token.
            getClientConnector().setEnableOffline(applicationOfflineEnabled);
            // Den Token des Gerätes einstellen
            setSavedToken();
            //Auf den Service wartende Threads benachrichtigen
            synchronized(lock) {
                // notifyAll wakes every thread waiting in getCCService; each one re-checks isBound
                // in its loop.
                lock.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // Cleared on disconnect, so later getCCService calls wait again until a new binding
            // arrives; ccService keeps its last value.
            isBound = false;
        }
    };

    private void bindCCService() {
        Intent intent = new Intent(this, CCService.class);
        // BIND_AUTO_CREATE creates the service if needed; the binding result arrives later in
        // serviceConnection.
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }


    /**
     * Prüft, ob der CCService-Hintergrunddienst läuft.
     */
    public boolean isCCServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Scans the running services for CCService by full class name; the Integer.MAX_VALUE limit
        // asks for all of them.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.galrifen.mobilecapture2.services.CCService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    public CCService getCCService() {
        //Auf die Bindung des Service warten
        synchronized(lock) {
            // A loop rather than a single wait re-checks isBound after every wakeup; an interrupt
            // is printed and waiting resumes, so the method returns only once bound.
            while (!isBound) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return ccService;
    }

    public ClientConnector getClientConnector() {
        // Waits like getCCService until the service is bound.
        return getCCService().getClientConnector();
    }

    public boolean isBound() {
        return isBound;
    }

    public void setBound(boolean bound) {
        isBound = bound;
    }

    //Speichert die Log-In-Daten, damit sie beim nächsten Start der Mobile Capture
    //wieder verfügbar sind
    public void saveLoginData(String email, String password, int docTypePosition) {
        SharedPreferences.Editor editor = loginData.edit();
        // dataKnown is the flag hasLoginData reads; all four values are written in one apply().
        editor.putBoolean("dataKnown", true);

        editor.putString("email", email);
        editor.putString("password", password);
        editor.putInt("docposition", docTypePosition);

        editor.apply();
    }

    //Der Doctyp kann während des Betriebs gewechselt werden; die neue Position wird gespeichert
    public void saveChangedDocType(int docTypePosition) {
        SharedPreferences.Editor editor = loginData.edit();

        // Only the position changes; the stored credentials and the dataKnown flag stay as they
        // are.
        editor.putInt("docposition", docTypePosition);

        editor.apply();
    }

    //Hier wird überprüft, ob Log-In-Daten gespeichert sind
    public boolean hasLoginData() {
        return loginData.getBoolean("dataKnown", false);
    }

    //Gespeicherte Log-In-Daten lesen
    public String getSavedEmail() {
        return loginData.getString("email", "");
    }
    public String getSavedPassword() {
        return loginData.getString("password", "");
    }

    public void setSavedDoctype() {
        try {
            // Restores the saved chooser position, falling back to 0 when none is stored; a
            // JSONException is only printed.
            getClientConnector().selectDocumentType(loginData.getInt("docposition", 0));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //Der momentan eingeloggte User soll ausgeloggt werden
    public void logout() {
        //Die vorher gespeicherten Log In Daten, ebenso wie die WLAN Daten werden gelöscht.
        loginData.edit().clear().apply();
        wifiData.edit().clear().apply();
        // Clearing the Wi-Fi file removes "wifisetting", so the cached flag is set to the same
        // default false.
        uploadWifiOnly = false;
    }

    public boolean isUploadWifiOnly() {
        return uploadWifiOnly;
    }

    public void setUploadWifiOnly(boolean b) {
        uploadWifiOnly = b;
        // Cache and preference are updated together, so the next onCreate reads back the same
        // value.
        wifiData.edit().putBoolean("wifisetting", b).apply();
    }

    public boolean isFirstTimeUse() {
        // The first call ever returns true and writes the key, so every later call, even after a
        // restart, returns false; the stored value itself is never read.
        if(!firstTimeData.contains("firsttime")) {
            firstTimeData.edit().putBoolean("firsttime", false).apply();
            return true;
        }
        return false;
    }

    public void setSavedToken() {
        SharedPreferences sharedPreferences = getSharedPreferences("tokenprefs",MODE_PRIVATE);
        // Called from onServiceConnected, so the token from the "tokenprefs" file is handed to the
        // connector on every binding.
        getClientConnector().setDeviceUniqueToken(sharedPreferences.getString("token", ""));
    }

    public void saveCustomBaseUrl(String url) {
        // Persisted first, then applied to the connector; afterwards hasCustomBaseUrl returns
        // true.
        customBaseUrl.edit().putString("url", url).apply();
        getClientConnector().setCustomConfigurationBaseUrl(url);
    }

    public boolean hasCustomBaseUrl() {
        return customBaseUrl.contains("url");
    }

    public String getCustomBaseUrl() {
        return customBaseUrl.getString("url", "");
    }

    public void resetBaseUrl() {
        customBaseUrl.edit().remove("url").apply();
        // Removing the key makes hasCustomBaseUrl false, so the next onCreate skips the base-URL
        // push.
        getClientConnector().resetCustomConfigurationBaseUrl();
    }

    public void login(final Context ctx, final String email, final String password, final ClientConnector.LoadCallback callback) {
        // Each overload starts a new thread because getClientConnector may wait for the binding;
        // cache paths are set for the account key before logging in, and the connector's result is
        // forwarded unchanged to the caller's callback.
        new Thread()
        {
            public void run() {
                getClientConnector().setCachePaths(ctx, email);
                getClientConnector().login(ctx, email, password, new ClientConnector.LoadCallback() {
                    @Override
                    public void loadCompleted(boolean success, Throwable t) {
                        callback.loadCompleted(success, t);
                    }
                });
            }
        }.start();
    }

    public void login(final Context ctx, final ClientConnector.LoadCallback callback) {
        new Thread()
        {
            public void run() {
                // Uses the stored e-mail and password, both read from loginData when the thread
                // runs.
                getClientConnector().setCachePaths(ctx, getSavedEmail());
                getClientConnector().login(ctx, getSavedEmail(), getSavedPassword(), new ClientConnector.LoadCallback() {
                    @Override
                    public void loadCompleted(boolean success, Throwable t) {
                        callback.loadCompleted(success, t);
                    }
                });
            }
        }.start();
    }

    public void login(final Context ctx, final String configurationUniqueId, final ClientConnector.LoadCallback callback) {
        new Thread()
        {
            public void run() {
                // Keys the cache paths by the configuration id instead of an e-mail and uses the
                // connector's id-based login.
                getClientConnector().setCachePaths(ctx, configurationUniqueId);
                getClientConnector().login(ctx, configurationUniqueId, new ClientConnector.LoadCallback() {
                    @Override
                    public void loadCompleted(boolean success, Throwable t) {
                        callback.loadCompleted(success, t);
                    }
                });
            }
        }.start();
    }
}
