/*
 * Lock screen driven by the mode extra. Setting a password stores a random salt and a digest of
 * the derived key, then sets bit 1 of the settings flags. Unlocking checks the password, and
 * turning the lock off checks it and then clears the bit. Every accepted password saves the
 * settings, clears the app's lock request, reports RESULT_OK and starts a short timer.
 */
package com.pelmezo.pdfscanner.activity.settings;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.ScanApp;

import app.ui.settings.AppLockTimeoutTask;
import app.util.AppUtils;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Timer;

/**
 * The lock screen. Its mode (extra KEY_EVENT): 0 unlock, 1 set a password and turn the lock on,
 * -1 check the password and turn the lock off. INITIAL_INTENTS = 1 marks the re-lock on return.
 */
public class AppLockActivity extends AppCompatActivity {
    public EditText passwordField;
    /**
     * Read once in onCreate. Any value other than 1 or -1 acts as a plain unlock.
     */
    public int mode;

    // closes the screen shortly after the password was accepted
    public Timer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_lock);
        ScanApp app = (ScanApp) getApplication();

        // The screen can open before settings are loaded, and the submit path reads them.
        if (app.settings == null) {
            app.initSettings();
        }
        mode = getIntent().getIntExtra("android.intent.extra.KEY_EVENT", 0);

        passwordField = findViewById(R.id.editText_password);
        // Mode 1 asks for a new password; every other mode asks for the current one.
        passwordField.setHint(mode == 1 ? R.string.lock_new_password : R.string.lock_enter_password);
        findViewById(R.id.btn_lock_done).setOnClickListener(view -> submitPassword());
    }

    public void submitPassword() {
        ScanApp app = (ScanApp) getApplication();
        String password = passwordField.getText().toString();

        if (mode == 1) {
            // An empty new password is ignored with no message.
            if (password.isEmpty()) {
                return;
            }
            try {
                // A fresh 16-byte salt for each new password means the same password stores a
                // different digest each time.
                byte[] salt = new byte[16];
                new SecureRandom().nextBytes(salt);
                app.settings.cipherData = MessageDigest.getInstance("SHA-1")
                    .digest(AppUtils.deriveKey(password.toCharArray(), salt).getEncoded());
                app.settings.keySalt = salt;
            } catch (Exception e) {
                // Key derivation or digest failure is turned into a crash rather than saving a
                // lock without a password.
                throw new IllegalStateException(e);
            }
            // Setting a new password doesn't check the old one.
            app.settings.flags.setBit(1, true);
        }
        else if (!app.settings.checkPassword(password)) {
            // A wrong password clears the field and keeps the screen open, with nothing saved.
            passwordField.setText("");
            AppUtils.makeToast(this, R.string.lock_wrong_password, Toast.LENGTH_SHORT).show();
            return;
        }
        else if (mode == -1) {
            app.settings.flags.setBit(1, false);
        }
        // Saved only after a password has been accepted or newly set.
        app.settings.saveTo(this);
        // Cleared here so the app doesn't ask again right after this unlock.
        app.lockRequired = false;
        setResult(RESULT_OK);

        // A new Timer is made for each accepted password.
        timer = new Timer();
        timer.schedule(new AppLockTimeoutTask(this), 300);
    }

    @Override
    public void onBackPressed() {
        // the re-lock on return gives no way back into the app without the password
        if (getIntent().getIntExtra("android.intent.extra.INITIAL_INTENTS", 0) == 1) {
            // Closes the whole task instead of going back.
            finishAffinity();
            return;
        }
        super.onBackPressed();
    }
}
