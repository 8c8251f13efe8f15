package com.pelmezo.pdfscanner.activity.scanner;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;

import java.io.File;

public class ScannerActivityFileCallback implements ImageCapture.OnImageSavedCallback {
    public final ScannerActivity activity;
    public final File file;
    public final String name;

    public ScannerActivityFileCallback(final ScannerActivity ctx, final File outputFile, final String outputName) {
        activity = ctx;
        file = outputFile;
        name = outputName;
    }

    @Override
    public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
    }

    @Override
    public void onError(ImageCaptureException exception) {
    }
}
