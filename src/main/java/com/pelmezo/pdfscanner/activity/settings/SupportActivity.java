/*
 * Collects a support message and hands it to an email app. sendEmail validates the fields,
 * prefixes the sender's name and address to the message, builds a mailto URI with the spinner's
 * subject, opens an app chooser and then leaves the screen. onStart repeats the lock check from
 * SettingsActivity and skips it on the first start.
 */
package com.pelmezo.pdfscanner.activity.settings;

import app.util.AppUtils;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.ScanApp;

public class SupportActivity extends AppCompatActivity {
    public EditText nameField;
    public EditText emailField;
    public Spinner subjectSpinner;
    public EditText messageField;

    /**
     * Starts true so that the first onStart skips the lock check; nothing in this class sets it
     * back to true.
     */
    public boolean firstStart = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);

        nameField = (EditText)findViewById(R.id.editText_name);
        emailField = (EditText)findViewById(R.id.editText_email);
        subjectSpinner = (Spinner)findViewById(R.id.spinner_subject);
        messageField = (EditText)findViewById(R.id.editText_message);
        Button sendButton = (Button)findViewById(R.id.btn_send);

        sendButton.setOnClickListener(view -> sendEmail());
    }

    /**
     * Checks run in this order: empty email, email failing Patterns.EMAIL_ADDRESS, empty message.
     * Each failure shows a toast and returns before anything is built or sent; the name field is
     * optional.
     */
    public final void sendEmail() {
        String emailString = emailField.getText().toString();
        if(emailString.length() == 0) {
            AppUtils.makeToast(this, R.string.support_error_no_email, Toast.LENGTH_SHORT).show();
            return;
        }
        if(!Patterns.EMAIL_ADDRESS.matcher(emailString).matches()) {
            AppUtils.makeToast(this, R.string.support_error_incorrect_email, Toast.LENGTH_SHORT).show();
            return;
        }
        String messageString = messageField.getText().toString();
        if(messageString.length() == 0) {
            AppUtils.makeToast(this, R.string.support_error_no_message, Toast.LENGTH_SHORT).show();
            return;
        }
        
        String nameString = nameField.getText().toString();
        // A blank name becomes "Unknown", so the body reads "Unknown (" + email + "): " + message.
        nameString = nameString.isEmpty() ? "Unknown" : nameString;
        messageString = nameString + " (" + emailString + "): " + messageString;
        
        String subject = subjectSpinner.getSelectedItem().toString();

        // Each part is passed through Uri.encode, so spaces, "&" or "?" in the subject or body
        // cannot break the query.
        String uriText =
            "mailto:" + Uri.encode("contact@vendor.example") +
                "?subject=" + Uri.encode(subject) +
                "&body=" + Uri.encode(messageString);

        Uri uri = Uri.parse(uriText);

        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
        startActivity(Intent.createChooser(sendIntent, getString(R.string.support_choose_email_app)));

        // Runs right after the chooser is started, so this screen closes and the user returns to
        // the previous one.
        onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_general_text, menu);
        MenuItem backButton = menu.findItem(R.id.menuItem);
        // Same shared menu as the settings screen, labelled Cancel here.
        backButton.setTitle(R.string.general_cancel);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.menuItem) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Same first-start skip as SettingsActivity.onStart; any later start checks the lock.
        if (firstStart) {
            firstStart = false;
            return;
        }

        ScanApp app = (ScanApp) getApplication();

        if (app.isAppLockEnabled() && app.lockRequired) {
            Intent intent = new Intent(this, AppLockActivity.class);
            intent.putExtra("android.intent.extra.KEY_EVENT", 0)
                .putExtra("android.intent.extra.INITIAL_INTENTS", 1);
            startActivity(intent);
        }
    }
}
