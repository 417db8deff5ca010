package com.galrifen.mobilecapture2;

import android.support.v7.app.AppCompatActivity;

/**
 * Bildschirm, den ein erfolgreiches Log-In öffnet. Die Erfassung selbst gehört nicht zu diesem
 * Projektstand.
 */
public class CaptureActivity extends AppCompatActivity {
}
