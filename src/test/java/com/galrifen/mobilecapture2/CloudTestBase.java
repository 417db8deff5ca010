/*
 * Shared setup for tests that run the real application under Robolectric. Before each test it
 * idles the main looper until the application has bound its service, starts a CloudServer on port
 * 0 and saves that server's base URL as the custom URL, so every request in the test goes to it;
 * after each test the server stops. The helpers pump the main looper until an asynchronous result
 * appears, build a second application over the same context, and read the chosen doctype.
 */
package com.galrifen.mobilecapture2;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.galrifen.mobilecapture2sdk.ClientConnector;

import cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

//Die App, wie Robolectric sie aus dem Manifest startet, gegen den Cloud-Stand-in auf einem freien Port
@RunWith(RobolectricTestRunner.class)
public abstract class CloudTestBase {
    protected MobileCaptureApplication app;
    protected CloudServer cloud;

    @Before
    public void startCloud() throws Exception {
        app = (MobileCaptureApplication) RuntimeEnvironment.getApplication();
        // Binding completes through posted messages, so isBound only becomes true after the looper
        // has been idled.
        shadowOf(Looper.getMainLooper()).idle(); //CCService binden
        assertTrue(app.isBound());
        cloud = new CloudServer(0);
        app.saveCustomBaseUrl(cloud.baseUrl());
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    //Wartet bis zu 5 s, während der Haupt-Thread seine Nachrichten abarbeitet
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Idling after each sleep is what delivers the callbacks ClientConnector posts to the main
        // thread; the final assert fails the test if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    protected static boolean awaitLogin(Consumer<ClientConnector.LoadCallback> login) throws InterruptedException {
        // A one-element array lets the lambda record the result; null means the callback hasn't
        // run yet.
        Boolean[] success = new Boolean[1];
        login.accept((ok, throwable) -> success[0] = ok);
        await(() -> success[0] != null);
        // await has already asserted that the value is set, so unboxing it here can't meet null.
        return success[0];
    }

    //Eine zweite App über demselben Kontext, wie nach einem Neustart; onCreate ruft der Test
    protected MobileCaptureApplication newApp() {
        MobileCaptureApplication restarted = new MobileCaptureApplication();
        // Calling Application.attach through reflection gives the new object the first app's base
        // context, so both share preferences and cache folders.
        ReflectionHelpers.callInstanceMethod(Application.class, restarted, "attach",
                ClassParameter.from(Context.class, app.getBaseContext()));
        return restarted;
    }

    protected String selectedDocType() throws Exception {
        // Reads ClientConnector's private documentType through reflection; if nothing is selected
        // the field is null and getString throws.
        Field documentType = ClientConnector.class.getDeclaredField("documentType");
        documentType.setAccessible(true);
        return ((org.json.JSONObject) documentType.get(app.getClientConnector())).getString("name");
    }
}
