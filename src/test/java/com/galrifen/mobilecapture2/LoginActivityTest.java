/*
 * Drives LoginActivity end to end under Robolectric against the CloudServer from the base class.
 * start builds and resumes a fresh activity, login fills in the form and clicks the button, and
 * the assertions read the latest dialog, the started intents, the preferences and what the server
 * recorded. The cases cover start-up state, the base URL dialog, input and network warnings,
 * logins with one or several doctypes, a refused login, remembered credentials and the two browser
 * links.
 */
package com.galrifen.mobilecapture2;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends CloudTestBase {

    private static LoginActivity start() {
        // setup runs create, start, post-create, resume and visible, so the layout is complete
        // when the activity is returned.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String warning() {
        // Expects the most recently shown dialog to be a warning dialog, and reads its text.
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txt_dialog_warning_content);
    }

    private static void login(LoginActivity activity, String email, String password, boolean remember) {
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        ((CheckBox) activity.findViewById(R.id.switch_remember)).setChecked(remember);
        activity.findViewById(R.id.btn_login).performClick();
    }

    private static boolean captureStarted(LoginActivity activity) {
        // peekNextStartedActivity leaves the intent queued, so later checks in the same test still
        // see it.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(CaptureActivity.class.getName());
    }

    @Test
    public void startShowsLoginScreenWithSavedSettings() throws Exception {
        // The application must already have swapped MONOSPACE for the asset font before any
        // activity starts; the legacy typeface shadow records the family name.
        ShadowLegacyTypeface monospace = Shadow.extract(Typeface.MONOSPACE);
        assertEquals("fonts/CenturyGothicRegular.ttf", monospace.getFontDescription().getFamilyName());
        LoginActivity activity = start();
        // The x suffix is there because the base class saved a custom base URL; after a reset the
        // label reads plain 2.0.
        assertEquals("2.0x", text(activity.getWindow().getDecorView(), R.id.versionNr));
        assertEquals(View.GONE, activity.findViewById(R.id.img_logo_cloud).getVisibility()); //470 px hoch
        // The first log line under the analytics tag must name the login title, so the screen is
        // reported as soon as it starts.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.contains(activity.getString(R.string.title_activity_login)));
        RuntimeEnvironment.setQualifiers("h900dp");
        // A newly started activity with h900dp qualifiers has enough height to show the logo.
        assertEquals(View.VISIBLE, start().findViewById(R.id.img_logo_cloud).getVisibility());
        //Neustart, bei dem sich der Dienst verbindet, während der Thread für die gespeicherte
        //Base URL vor dem Lock steht: die URL gilt danach wieder
        app.getClientConnector().resetCustomConfigurationBaseUrl();
        MobileCaptureApplication restarted = newApp();
        Thread waiting = null;
        // Holding the restarted app's lock while onCreate runs makes the thread that applies the
        // saved URL block in getCCService; the loop scans all thread stacks for up to 5 s to find
        // it.
        synchronized ((Object) ReflectionHelpers.getField(restarted, "lock")) {
            restarted.onCreate();
            for (int i = 0; i < 500 && waiting == null; i++, Thread.sleep(10))
                for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
                    if (t.getKey().getState() == Thread.State.BLOCKED && Arrays.toString(t.getValue()).contains("getCCService"))
                        waiting = t.getKey();
            // The service connects here, while the found thread is still waiting on the lock.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Once the lock is released, that thread must finish within 5 s before the login is tried.
        waiting.join(5000);
        assertFalse(waiting.isAlive());
        assertTrue(awaitLogin(cb -> restarted.login(restarted, "anna@example.com", "geheim", cb)));
    }

    @Test
    public void versionTapSetsAndResetsBaseUrl() throws Exception {
        LoginActivity activity = start();
        TextView version = activity.findViewById(R.id.versionNr);
        //Leeres Feld: zurück zur Standard-URL, unter der hier niemand antwortet
        version.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.input_text);
        // The dialog opens filled with the current custom URL, here the server's.
        assertEquals(cloud.baseUrl(), input.getText().toString());
        input.setText("");
        dialog.findViewById(R.id.ok).performClick();
        // hasCustomBaseUrl and the plain label confirm the reset, and the failed login shows that
        // the connector switched as well.
        assertFalse(app.hasCustomBaseUrl());
        assertEquals("2.0", version.getText().toString());
        assertFalse(awaitLogin(cb -> app.login(app, "anna@example.com", "geheim", cb)));
        //Ohne Schrägstrich: wird ergänzt, gespeichert und für die nächste Anfrage verwendet
        version.performClick();
        dialog = ShadowDialog.getLatestDialog();
        input = dialog.findViewById(R.id.input_text);
        // With no custom URL the dialog opens empty.
        assertEquals("", input.getText().toString());
        // The regex removes only a single slash at the very end of the URL.
        input.setText(cloud.baseUrl().replaceAll("/$", ""));
        dialog.findViewById(R.id.ok).performClick();
        assertEquals(cloud.baseUrl(), app.getCustomBaseUrl());
        assertEquals("2.0x", version.getText().toString());
        assertTrue(awaitLogin(cb -> app.login(app, "anna@example.com", "geheim", cb)));
        version.performClick();
        // Cancel closes the dialog and leaves the saved URL unchanged.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(cloud.baseUrl(), app.getCustomBaseUrl());
    }

    @Test
    public void missingFieldsAreListedInOneWarning() {
        LoginActivity activity = start();
        // With both fields empty, one click builds a single warning listing both messages, each
        // followed by a newline.
        activity.findViewById(R.id.btn_login).performClick();
        String emailRequired = activity.getString(R.string.dialog_warning_emailreq) + "\n";
        String passwordRequired = activity.getString(R.string.dialog_warning_passreq) + "\n";
        assertEquals(emailRequired + passwordRequired, warning());
        ((EditText) activity.findViewById(R.id.email)).setText("anna@example.com");
        ((EditText) activity.findViewById(R.id.password)).onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(passwordRequired, warning());
        // Failed input checks never send anything to the server.
        assertTrue(cloud.requests.isEmpty());
    }

    @Test
    public void offlineDeviceWarnsAndSendsNothing() {
        // With no active network the activity must warn before making any request.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LoginActivity activity = start();
        login(activity, "anna@example.com", "geheim", false);
        assertEquals(activity.getString(R.string.dialog_warning_offline), warning());
        assertTrue(cloud.requests.isEmpty());
    }

    @Test
    public void loginWithOneDocumentTypeOpensCapture() throws Exception {
        // Prepares the user's cache folder, named after the login, as an earlier run would leave
        // it: one pending upload and a session file naming a page.
        File user = new File(app.getCacheDir(), "anna@example.com");
        File upload = new File(user, "uploads/scan1.jpg");
        upload.getParentFile().mkdirs();
        Files.write(upload.toPath(), new byte[]{1, 2, 3});
        Files.write(new File(user, "session").toPath(), "page-7\n".getBytes());
        LoginActivity activity = start();
        login(activity, "anna@example.com", "geheim", false);
        View spinner = activity.findViewById(R.id.login_loading);
        // The spinner shows while the login is running and is hidden again once capture opens.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        await(() -> captureStarted(activity));
        assertEquals(View.INVISIBLE, spinner.getVisibility());
        // This user's configuration holds a single doctype, so it is selected without a chooser.
        assertEquals("Rechnung", selectedDocType());
        // checkLostSession trims the session file's trailing newline.
        assertEquals("page-7", app.getRecoveredPageResourceId());
        await(() -> !upload.exists() && cloud.requests.contains("notifications"));
        // The upload is keyed by the configuration id and file name that send puts into its
        // headers, and the bytes arrive unchanged.
        assertArrayEquals(new byte[]{1, 2, 3}, cloud.uploads.get("cfg-anna/scan1.jpg"));
        // With remember off, the login activity stays open after capture starts, unlike the
        // remembered logins below.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void chooserListsDocumentTypesAndTapSelectsOne() throws Exception {
        LoginActivity activity = start();
        login(activity, "ben@example.com", "passwort", true);
        // This user has three doctypes, so a chooser dialog appears instead of capture.
        await(() -> ShadowDialog.getLatestDialog() != null);
        // One more idle lets the RecyclerView lay out its rows before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_doctypes);
        assertEquals(3, list.getChildCount());
        View row = list.getChildAt(1);
        assertEquals("Lieferschein", ((TextView) row).getText().toString());
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        // A down followed by an up 10 ms later at the row's centre counts as a single tap for
        // RecyclerItemClickListener, which reports position 1.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals("Lieferschein", selectedDocType());
        // The chosen position is also stored in preferences, and this remembered login finishes
        // the activity.
        assertEquals(1, app.getSharedPreferences("MobileCapture2CumulusProLoginData", 0).getInt("docposition", -1));
        assertTrue(captureStarted(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPasswordShowsLoginDenied() throws Exception {
        LoginActivity activity = start();
        login(activity, "anna@example.com", "falsch", false);
        await(() -> ShadowDialog.getLatestDialog() != null);
        // A refused login shows the denied warning and starts no activity.
        assertEquals(activity.getString(R.string.dialog_warning_logindenied), warning());
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void rememberedLoginIsFilledInOnNextStart() throws Exception {
        LoginActivity activity = start();
        login(activity, "anna@example.com", "geheim", true);
        await(() -> captureStarted(activity));
        assertTrue(activity.isFinishing());
        LoginActivity next = start();
        // A new activity reads the saved login back into the form, including the checked remember
        // switch.
        assertEquals("anna@example.com", text(next.getWindow().getDecorView(), R.id.email));
        assertEquals("geheim", text(next.getWindow().getDecorView(), R.id.password));
        assertTrue(((CheckBox) next.findViewById(R.id.switch_remember)).isChecked());
    }

    @Test
    public void linksOpenTheBrowser() {
        LoginActivity activity = start();
        // Pairs each button with the string resource holding its target; getNextStartedActivity
        // removes each intent, so every pass checks its own link.
        int[][] links = {{R.id.btn_forgot, R.string.forgotPasswordURL}, {R.id.btn_demo, R.string.demoAccountURL}};
        for (int[] link : links) {
            activity.findViewById(link[0]).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(activity.getString(link[1]), intent.getDataString());
        }
    }
}
