/*
 * Shows the login screen: it fills in saved credentials, checks the entered e-mail and password,
 * then passes them to the application object's login, which runs the connector login on a new
 * thread and reports back through a callback. On success it picks a document type. It does this
 * automatically when only one exists, or from a list dialog otherwise. It then stores the
 * credentials with that position if the switch is on, starts CaptureActivity, and triggers the
 * connector's lost-upload and notification checks. The authInProgress flag is set by both the
 * button and the keyboard action, and cleared on every path that ends an attempt, so a second
 * trigger while one runs does nothing. Tapping the version label opens a dialog that sets or
 * resets the custom base URL.
 */
package com.galrifen.mobilecapture2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrifen.mobilecapture2.adapters.DoctypesRecyclerAdapter;
import com.galrifen.mobilecapture2.util.RecyclerItemClickListener;
import com.galrifen.mobilecapture2sdk.ClientConnector;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONException;

public class LoginActivity extends AppCompatActivity {
    private EditText editEmail, editPassword;
    private Button btnLogin;
    private AppCompatCheckBox switchRemember;
    /**
     * Overlay shown while the network login runs; made VISIBLE just before app.login and INVISIBLE
     * again as the first step of the callback.
     */
    private FrameLayout loadingSpinner;
    /**
     * Shared application object that owns the connector, the stored preferences and the login
     * threads; fetched once here and used by every handler below.
     */
    private MobileCaptureApplication app;
    /**
     * Guards attemptLogin against re-entry; set to true just before each call and reset to false
     * when validation fails, when the device is offline, or when the login callback arrives.
     */
    private boolean authInProgress;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        this.app = (MobileCaptureApplication) getApplication();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        //Die Größe des Bildschirms messen und das Bild auf der Log-In-Seite bei kleinen Bildschirmen entfernen
        ImageView logo = findViewById(R.id.img_logo_cloud);
        // Screen height in pixels from the default display; e.g. a height of 800 is below 860, so
        // the logo gets GONE and its space is freed rather than only hidden.
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        if (size.y < 860)
            logo.setVisibility(View.GONE);

        //Versionsnummer anzeigen; ein Klick darauf erlaubt das Editieren der Base URL
        final TextView versionNrTextView = findViewById(R.id.versionNr);
        try {
            // The label shows the package version name; an appended "x" marks that a custom base
            // URL is stored, so the label doubles as an indicator of that setting.
            versionNrTextView.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            if (app.hasCustomBaseUrl())
                versionNrTextView.append("x");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionNrTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Resetting the text drops the "x" marker before the dialog opens; it is added
                    // back on cancel or after a saved URL, so the label shows the state after the
                    // dialog closes.
                    versionNrTextView.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                final Dialog dialogText = new Dialog(LoginActivity.this);
                dialogText.requestWindowFeature(Window.FEATURE_NO_TITLE); //Dialog ohne Titel
                dialogText.setContentView(R.layout.dialog_input_text); //Layout zuweisen

                //Titel setzen
                TextView dialogTitle = dialogText.findViewById(R.id.txt_dialog_input_text_title);
                dialogTitle.setText(getResources().getString(R.string.dialog_input_text_title_BASE_URL));

                final EditText inputText = dialogText.findViewById(R.id.input_text);
                // Prefills the stored URL so the user edits the current value; when none is stored
                // the field starts empty.
                if (app.hasCustomBaseUrl())
                    inputText.setText(app.getCustomBaseUrl());

                TextView cancel = dialogText.findViewById(R.id.cancel);
                TextView ok = dialogText.findViewById(R.id.ok);

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogText.cancel(); //Dialog schließen
                    }
                });
                //Abbrechen lässt die Base URL, wie sie ist: das "x" wieder anzeigen
                dialogText.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Reached through the cancel button and the back key, which both cancel
                        // the dialog; the ok handler uses dismiss(), which does not reach this
                        // listener, so the marker is restored here only when nothing was changed.
                        if (app.hasCustomBaseUrl())
                            versionNrTextView.append("x");
                    }
                });

                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String customUrlString = inputText.getText().toString();
                        //Wenn das Feld leer ist, soll die Base URL auf die Default URL zurückgesetzt werden
                        if (TextUtils.isEmpty(customUrlString)) {
                            app.resetBaseUrl();
                        }
                        else {
                            //Wenn die URL nicht mit einem Schrägstrich endet, wird ein Schrägstrich angefügt
                            if (!TextUtils.equals(customUrlString.substring(customUrlString.length() - 1), "/")) {
                                // E.g. input "abc" ends in "c", so "abc/" is saved, while "abc/"
                                // stays unchanged; the empty case was taken above, so length() - 1
                                // is at least 0 here.
                                customUrlString += "/";
                            }
                            // saveCustomBaseUrl writes the preference and also hands the URL to
                            // the connector, which waits until the service binding exists.
                            app.saveCustomBaseUrl(customUrlString);
                            // The text was reset when the dialog opened, so exactly one "x" ends
                            // up on the label.
                            versionNrTextView.append("x");
                        }
                        dialogText.dismiss();
                    }
                });

                dialogText.show(); //Dialog anzeigen
            }
        });

        //Eintragen des E-Mail-Feldes und des Passwortfeldes
        editEmail = findViewById(R.id.email);
        editPassword = findViewById(R.id.password);
        editPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME_ACTION_GO comes from the keyboard's action key and IME_NULL from a hardware
                // Enter; both start a login unless one is running, and the event is consumed
                // either way.
                if (id == EditorInfo.IME_ACTION_GO || id == EditorInfo.IME_NULL) {
                    if (!authInProgress) {
                        authInProgress = true;
                        attemptLogin();
                    }
                    return true;
                }
                return false;
            }
        });

        //Wenn die vorhergehenden Log-In-Daten gespeichert wurden, sollen diese angezeigt werden
        //und der Schalter "Save Login Data" soll auf "On" stehen
        switchRemember = findViewById(R.id.switch_remember);
        if (app.hasLoginData()) {
            editEmail.setText(app.getSavedEmail());
            editPassword.setText(app.getSavedPassword());
            switchRemember.setChecked(true);
        }

        btnLogin = findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same guard as the keyboard path, so both triggers share a single attempt at a
                // time.
                if (!authInProgress) {
                    authInProgress = true;
                    attemptLogin();
                }
            }
        });

        loadingSpinner = findViewById(R.id.login_loading);

        //Auf den Button "Forgot Password" öffnet sich im Browser die Seite,
        //wo der Benutzer ein neues Passwort anfordern kann
        TextView btnForgot = findViewById(R.id.btn_forgot);
        btnForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The target address comes from a string resource and is opened in whatever app
                // handles ACTION_VIEW for it.
                Uri uriUrl = Uri.parse(getResources().getString(R.string.forgotPasswordURL));
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                startActivity(launchBrowser);
            }
        });

        //Auf den Button "Demo Account" öffnet sich im Browser die Seite zum Anfordern eines Demo-Kontos
        TextView btnDemo = findViewById(R.id.btn_demo);
        btnDemo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uriUrl = Uri.parse(getResources().getString(R.string.demoAccountURL));
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                startActivity(launchBrowser);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen to Firebase Analytics each time it becomes visible, with the title
        // resource as screen name and the class name as override.
        mFirebaseAnalytics.setCurrentScreen(this, getString(R.string.title_activity_login), "LoginActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    //Login-Einstellungen überprüfen
    private void attemptLogin() {
        // Reads both fields, collects one warning line per failed check, then either shows all
        // warnings together in one dialog or starts the network login.
        String email = editEmail.getText().toString();
        String password = editPassword.getText().toString();

        // Both checks always run, so e.g. an empty e-mail and an empty password produce two lines
        // in the same dialog rather than stopping at the first.
        boolean allowLogin = true;
        String loginWarning = "";

        //E-Mail überprüfen
        if(TextUtils.isEmpty(email)){
            loginWarning += (getResources().getString(R.string.dialog_warning_emailreq) + "\n");
            allowLogin = false;
        }
        else if(!isEmailValid(email))
        {
            loginWarning += (getResources().getString(R.string.dialog_warning_emailinvalid) + "\n");
            allowLogin = false;
        }

        //Passwort überprüfen
        if(TextUtils.isEmpty(password)){
            loginWarning += (getResources().getString(R.string.dialog_warning_passreq) + "\n");
            allowLogin = false;
        }
        else if(!isPasswordValid(password))
        {
            loginWarning += (getResources().getString(R.string.dialog_warning_passinvalid) + "\n");
            allowLogin = false;
        }

        //Wenn etwas falsch ist, soll eine Warnung ausgegeben werden
        if (!allowLogin)
        {
            //Dialog-Fenster für Warnung konstruieren
            final Dialog dialogWarning = new Dialog(this);
            dialogWarning.requestWindowFeature(Window.FEATURE_NO_TITLE); //Dialog ohne Titel
            dialogWarning.setContentView(R.layout.dialog_warning); //Layout zuweisen

            TextView warningTitle = dialogWarning.findViewById(R.id.txt_dialog_warning_title);
            warningTitle.setText(getResources().getString(R.string.dialog_warning_title));

            TextView warningContent = dialogWarning.findViewById(R.id.txt_dialog_warning_content);
            warningContent.setText(loginWarning);

            TextView buttonOklogin = dialogWarning.findViewById(R.id.btn_dialog_warning);
            buttonOklogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogWarning.dismiss(); //Dialog schließen
                }
            });

            dialogWarning.show(); //Dialog anzeigen
            // Cleared after the dialog is shown so the next tap or keyboard action can retry.
            authInProgress = false;
        }
        //Wenn die Daten korrekt sind, wird der Ladeindikator angezeigt,
        //während die Anmeldung im Hintergrund läuft
        else
        {
            // Connectivity is checked first; offline attempts never reach app.login and get their
            // own warning in the else branch.
            if (ClientConnector.isConnected(this)) {
                loadingSpinner.setVisibility(View.VISIBLE);
                // app.login runs the connector login on a new thread; the result comes back
                // through loadCompleted below.
                app.login(this, email, password, new ClientConnector.LoadCallback() {
                    @Override
                    public void loadCompleted(boolean success, Throwable throwable) {
                        // Spinner hidden and guard cleared before branching, so success and
                        // failure both leave the screen ready for another attempt.
                        loadingSpinner.setVisibility(View.INVISIBLE);
                        authInProgress = false;
                        if (success) {
                            // More than one document type opens a chooser, otherwise index 0 is
                            // taken directly; a JSONException from either branch is only printed,
                            // leaving the user on this screen.
                            try {
                                //Bei mehreren Doctypen soll der Benutzer einen auswählen
                                if (app.getClientConnector().getDocumentTypes().length() > 1) {
                                    //Dialog-Fenster zum Auswählen des Doctyps konstruieren
                                    final Dialog dialogDoctypes = new Dialog(LoginActivity.this);
                                    dialogDoctypes.requestWindowFeature(Window.FEATURE_NO_TITLE); //Dialog ohne Titel
                                    dialogDoctypes.setContentView(R.layout.dialog_doctypes); //Layout zuweisen

                                    //Recycler View einstellen
                                    RecyclerView rvDoctypes = dialogDoctypes.findViewById(R.id.recycler_doctypes);
                                    rvDoctypes.setHasFixedSize(true);
                                    LinearLayoutManager llmDoctypes = new LinearLayoutManager(LoginActivity.this);
                                    rvDoctypes.setLayoutManager(llmDoctypes);
                                    // The adapter gets the same document-type list, so a clicked
                                    // row position is the index passed to selectDocumentType.
                                    DoctypesRecyclerAdapter doctypesAdapter = new DoctypesRecyclerAdapter(app.getClientConnector().getDocumentTypes(), LoginActivity.this);
                                    rvDoctypes.setAdapter(doctypesAdapter);

                                    //OnItemClickListener implementieren
                                    rvDoctypes.addOnItemTouchListener(
                                            new RecyclerItemClickListener(LoginActivity.this, rvDoctypes, new RecyclerItemClickListener.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(View view, int position) {
                                                    try {
                                                        // The clicked position is selected first, then
                                                        // stored with the credentials when the switch is on,
                                                        // so a later start can restore it through
                                                        // setSavedDoctype.
                                                        app.getClientConnector().selectDocumentType(position);

                                                        if (switchRemember.isChecked()) {
                                                            app.saveLoginData(email, password, position);
                                                            // finish() closes this activity only when
                                                            // credentials are remembered; otherwise it stays on
                                                            // the back stack under CaptureActivity.
                                                            finish();
                                                        }
                                                        // The result of checkLostSession is kept on the
                                                        // application object, where the next screen can read
                                                        // it through getRecoveredPageResourceId.
                                                        app.setRecoveredPageResourceId(app.getClientConnector().checkLostSession());
                                                        Intent intent = new Intent(LoginActivity.this, CaptureActivity.class);
                                                        startActivity(intent);
                                                        // The lost-upload check receives the stored
                                                        // Wi-Fi-only preference.
                                                        app.getClientConnector().checkLostUploads(LoginActivity.this, app.isUploadWifiOnly());
                                                        app.getClientConnector().fetchNotificationMessages();
                                                        // cancel() closes the chooser after capture has been
                                                        // started.
                                                        dialogDoctypes.cancel();
                                                    } catch (JSONException ex) {
                                                        ex.printStackTrace();
                                                    }
                                                }
                                            }));

                                    dialogDoctypes.show();

                                } else {
                                    // Single type: index 0 is selected and stored, then the same
                                    // follow-up steps as the chooser path run.
                                    app.getClientConnector().selectDocumentType(0);
                                    if (switchRemember.isChecked()) {
                                        app.saveLoginData(email, password, 0);
                                        finish();
                                    }
                                    app.setRecoveredPageResourceId(app.getClientConnector().checkLostSession());
                                    Intent intent = new Intent(LoginActivity.this, CaptureActivity.class);
                                    startActivity(intent);
                                    app.getClientConnector().checkLostUploads(LoginActivity.this, app.isUploadWifiOnly());
                                    app.getClientConnector().fetchNotificationMessages();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Every failure shows the same login-denied text; the Throwable is not
                            // inspected.
                            String loginWarning = getResources().getString(R.string.dialog_warning_logindenied);

                            //Dialog-Fenster für Warnung konstruieren
                            final Dialog dialogWarning = new Dialog(LoginActivity.this);
                            dialogWarning.requestWindowFeature(Window.FEATURE_NO_TITLE); //Dialog ohne Titel
                            dialogWarning.setContentView(R.layout.dialog_warning); //Layout zuweisen

                            TextView warningTitle = dialogWarning.findViewById(R.id.txt_dialog_warning_title);
                            warningTitle.setText(getResources().getString(R.string.dialog_warning_title));

                            TextView warningContent = dialogWarning.findViewById(R.id.txt_dialog_warning_content);
                            warningContent.setText(loginWarning);
                            final TextView buttonOklogin = dialogWarning.findViewById(R.id.btn_dialog_warning);
                            buttonOklogin.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialogWarning.dismiss(); //Dialog schließen
                                }
                            });
                            dialogWarning.show(); //Dialog anzeigen
                        }
                    }
                });
            }
            else {
                // Guard cleared before the offline warning, since no login thread was started.
                authInProgress = false;
                //Dialog-Fenster für Warnung konstruieren
                final Dialog dialogWarning = new Dialog(this);
                dialogWarning.requestWindowFeature(Window.FEATURE_NO_TITLE); //Dialog ohne Titel
                dialogWarning.setContentView(R.layout.dialog_warning); //Layout zuweisen
                ((TextView)dialogWarning.findViewById(R.id.txt_dialog_warning_title)).setText(getResources().getString(R.string.dialog_warning_title));
                ((TextView)dialogWarning.findViewById(R.id.txt_dialog_warning_content)).setText(getResources().getString(R.string.dialog_warning_offline));
                TextView buttonOklogin = dialogWarning.findViewById(R.id.btn_dialog_warning);
                buttonOklogin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogWarning.dismiss(); //Dialog schließen
                    }
                });
                dialogWarning.show(); //Dialog anzeigen
            }
        }
    }

    private boolean isEmailValid(String email) {
        // Accepts any non-empty string.
        return (email.length() > 0);
    }

    private boolean isPasswordValid(String password) {
        return (password.length() > 0);
    }
}
