/*
 * Tests the application's stored settings and login paths through its public methods, against the
 * CloudServer from the base class. They cover logout clearing preferences, the wifi-only flag
 * surviving a restart and holding back uploads, the one-time first-use flag, restoring a saved
 * doctype, logins with saved data or a configuration id, the offline fallback and the
 * running-service check.
 */
package com.galrifen.mobilecapture2;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galrifen.mobilecapture2.services.CCService;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MobileCaptureApplicationTest extends CloudTestBase {

    @Test
    public void logoutClearsLoginAndWifiData() {
        // Logout must clear the saved login and empty the whole wifi preferences file, not just
        // reset the flag.
        app.saveLoginData("anna@example.com", "geheim", 0);
        app.setUploadWifiOnly(true);
        app.logout();
        assertFalse(app.hasLoginData());
        assertEquals("", app.getSavedEmail());
        assertTrue(app.getSharedPreferences("MobileCapture2CumulusProWifiSetting", 0).getAll().isEmpty());
    }

    @Test
    public void wifiOnlyIsKeptAndHoldsBackUploadsOffWifi() throws Exception {
        app.setUploadWifiOnly(true);
        // A second application over the same context reads the wifi-only flag back from
        // preferences in onCreate.
        MobileCaptureApplication restarted = newApp();
        restarted.onCreate();
        assertTrue(restarted.isUploadWifiOnly());

        assertTrue(awaitLogin(cb -> app.login(app, "anna@example.com", "geheim", cb)));
        File upload = new File(app.getCacheDir(), "anna@example.com/uploads/scan1.jpg");
        upload.getParentFile().mkdirs();
        Files.write(upload.toPath(), new byte[]{1});
        app.getClientConnector().checkLostUploads(app, app.isUploadWifiOnly()); //mobiles Netz
        // The 300 ms pause lets the upload thread run and return before the file and the request
        // list are checked.
        Thread.sleep(300);
        assertTrue(upload.exists());
        assertFalse(cloud.requests.contains("upload"));
        // Switching the active network to connected wifi lets the same call send the file and
        // delete it.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.getClientConnector().checkLostUploads(app, app.isUploadWifiOnly());
        await(() -> !upload.exists() && cloud.uploads.containsKey("cfg-anna/scan1.jpg"));
    }

    @Test
    public void firstTimeUseIsTrueOnce() {
        // The first call uses up the flag, so a second call in the same run returns false.
        assertTrue(app.isFirstTimeUse());
        assertFalse(app.isFirstTimeUse());
    }

    @Test
    public void changedDocTypeIsSelectedAgain() throws Exception {
        assertTrue(awaitLogin(cb -> app.login(app, "ben@example.com", "passwort", cb)));
        // Saving position 2 and then calling setSavedDoctype selects the third doctype of the
        // loaded configuration.
        app.saveChangedDocType(2);
        app.setSavedDoctype();
        assertEquals("Vertrag", selectedDocType());
    }

    @Test
    public void loginWithSavedDataTellsTheAnswer() throws Exception {
        app.saveLoginData("anna@example.com", "geheim", 0);
        // login without credentials uses the saved pair; changing only the saved password makes
        // the same call fail.
        assertTrue(awaitLogin(cb -> app.login(app, cb)));
        app.saveLoginData("anna@example.com", "falsch", 0);
        assertFalse(awaitLogin(cb -> app.login(app, cb)));
    }

    @Test
    public void loginByConfigurationId() throws Exception {
        // A known configuration id loads its three doctypes, and an unknown id is refused.
        assertTrue(awaitLogin(cb -> app.login(app, "cfg-ben", cb)));
        assertEquals(3, app.getClientConnector().getDocumentTypes().length());
        assertFalse(awaitLogin(cb -> app.login(app, "cfg-unbekannt", cb)));
    }

    @Test
    public void offlineLoginUsesLastConfigurationIfPasswordMatches() throws Exception {
        assertTrue(awaitLogin(cb -> app.login(app, "anna@example.com", "geheim", cb)));
        assertTrue(awaitLogin(cb -> app.login(app, "ben@example.com", "passwort", cb)));
        // Each login writes its own user folder, and that folder's offline copy holds only the
        // salted hash, never the plain password.
        assertFalse(new String(Files.readAllBytes(new File(app.getCacheDir(), "anna@example.com/configuration.json").toPath())).contains("geheim"));
        cloud.stop(); //Server nicht erreichbar
        // With the server stopped, the IOException path runs: the wrong password fails the hash
        // check, and the right one restores this user's one-doctype configuration.
        assertFalse(awaitLogin(cb -> app.login(app, "anna@example.com", "falsch", cb)));
        assertTrue(awaitLogin(cb -> app.login(app, "anna@example.com", "geheim", cb)));
        assertEquals(1, app.getClientConnector().getDocumentTypes().length());
        app.getClientConnector().setEnableOffline(false);
        // With offline use off, the same login against the unreachable server fails.
        assertFalse(awaitLogin(cb -> app.login(app, "anna@example.com", "geheim", cb)));
    }

    @Test
    public void serviceCheckLooksForCCService() {
        // The check follows the ActivityManager's list of running services: false while it is
        // empty, true once an entry names CCService.
        assertFalse(app.isCCServiceRunning());
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.service = new ComponentName(app, CCService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(service));
        assertTrue(app.isCCServiceRunning());
    }
}
