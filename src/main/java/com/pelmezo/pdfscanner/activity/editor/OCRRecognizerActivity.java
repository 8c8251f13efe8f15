/*
 * Runs ML Kit text recognition on the image file of a scan page passed as a parcelable intent
 * extra, and lets the user copy the text in ocrText to the clipboard. onCreate sets up the
 * recognizer, a one-entry language list and the toolbar, then hands the image to the recognizer.
 * Both callbacks run on the recognizer's executor: success goes to OcrRecognizer.deliverResult,
 * and failure returns to the UI thread to show an error. The progress bar starts visible and the
 * language button starts hidden.
 */
package com.pelmezo.pdfscanner.activity.editor;

import app.util.AppUtils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.mlkit.vision.common.InputImage;

import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.ScanApp;
import com.pelmezo.pdfscanner.activity.settings.AppLockActivity;

import app.folder.ScanPage;
import app.util.Callback;
import app.ocr.OcrRecognizer;

/**
 * Serves as the Callback for the language choice dialog through onResult, and as the
 * OcrRecognizer.ActivityContext passed to deliverResult.
 */
public class OCRRecognizerActivity extends AppCompatActivity implements Callback, OcrRecognizer.ActivityContext {
    public ScanPage scanImage;

    // Language data
    public OcrRecognizer ocrRecognizer;
    /**
     * Index into languageNames; with one entry, 0 is the only valid value.
     */
    public int selectedLanguage;
    public String[] languageNames;

    // UI
    public EditText ocrText;
    public Button languageButton;
    public ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_ocr_recognizer);

        // Retrieve scan page data
        this.scanImage = this.getIntent().getParcelableExtra("scan_img_for_edit");
        // Without a page, the recognizer and language list stay null, and the try block below ends
        // in its catch.
        if(this.scanImage != null) {
            // Setup text recognizer
            this.ocrRecognizer  = new OcrRecognizer();

            // Only English is offered
            this.languageNames  = new String[1];
            this.languageNames[0] = this.getString(R.string.ocr_lang_eng);

            this.selectedLanguage = 0;
        }

        // Fetch the UI elements
        this.ocrText         = (EditText)this.findViewById(R.id.editText_ocr);
        this.progressBar = (ProgressBar)this.findViewById(R.id.progressBar_ocr);
        progressBar.setVisibility(View.VISIBLE);
        this.languageButton  = (Button)this.findViewById(R.id.btn_choose_language);
        this.languageButton.setVisibility(View.INVISIBLE);

        // The choice dialog reports the picked index back through onResult, because this activity
        // is passed as its callback.
        this.languageButton.setOnClickListener((view) -> AppUtils.showChoiceDialog(this, this.languageNames, this.selectedLanguage, this));

        // Setup Actionbar
        final Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle(R.string.scan_editor_ocr);
        this.setSupportActionBar(toolbar);

        if(this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);
            this.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        }

        // Process image with text recognition
        try {
            // fromFilePath reads the image from the page's file URI and throws IOException if it
            // cannot; that lands in the catch.
            final InputImage inputImage = InputImage.fromFilePath(this, Uri.fromFile(this.scanImage.file));
            final OcrRecognizer recognizer = this.ocrRecognizer;
            // Listeners run on the recognizer's executor, not the UI thread, so the failure path
            // posts showRecognitionError with runOnUiThread before touching views.
            recognizer.recognizer.process(inputImage).addOnSuccessListener(recognizer.executor, result -> OcrRecognizer.deliverResult(this, result))
                    .addOnFailureListener(recognizer.executor, e -> runOnUiThread(this::showRecognitionError));

        } catch (Exception e) {
            // The catch runs on the UI thread inside onCreate, so it can use views directly.
            showRecognitionError();
        }
    }

    // Stops the progress and tells the user that no text could be read
    public void showRecognitionError() {
        progressBar.setVisibility(View.GONE);
        AppUtils.makeToast(this, R.string.ocr_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResult(Object[] data) {
        // data[0] must be the Integer position chosen in the dialog; an empty array is ignored.
        if(data.length < 1) return;
        final int position = (Integer) data[0];
        this.languageButton.setText(this.languageNames[position]);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_general_text, menu);
        final MenuItem item = menu.findItem(R.id.menuItem);
        item.setTitle(R.string.general_copy);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if(itemId == android.R.id.home)
            this.onBackPressed();

        else if(itemId == R.id.menuItem) {
            // Copy the text from EditText to clipboard
            final ClipboardManager clipboard = (ClipboardManager)this.getSystemService(CLIPBOARD_SERVICE);
            // getSystemService can return null; then nothing is copied and no toast is shown.
            if(clipboard != null) {
                // The label "OCR" only describes the clip; the content is the current text,
                // including any edits by the user.
                ClipData clip = ClipData.newPlainText("OCR", this.ocrText.getText().toString());
                clipboard.setPrimaryClip(clip);

                AppUtils
                        .makeToast(this, R.string.ocr_copied, Toast.LENGTH_SHORT)
                        .show();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * True until the first onStart; a recreated activity starts with it set again.
     */
    public boolean skipFirstStart = true;

    @Override
    public void onStart() {
        super.onStart();
        // The launch itself skips the lock check. Later starts open AppLockActivity when the lock
        // is enabled and the app marks a lock as required.
        if(skipFirstStart) {
            skipFirstStart = false;

        } else {
            ScanApp app = (ScanApp)this.getApplication();
            if(app.isAppLockEnabled() && app.lockRequired) {
                final Intent intent = new Intent(this, AppLockActivity.class);
                intent.putExtra(Intent.EXTRA_KEY_EVENT, 0);
                intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, 1);
                this.startActivity(intent);
            }
        }

    }
}
