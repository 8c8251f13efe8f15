package com.pelmezo.pdfscanner.activity.scanner;

import b.e.b.c2;

import java.io.File;

public class ScannerActivityFileCallback implements c2.m {
    public final ScannerActivity activity;
    public final File file;
    public final String name;

    public ScannerActivityFileCallback(final ScannerActivity ctx, final File outputFile, final String outputName) {
        activity = ctx;
        file = outputFile;
        name = outputName;
    }
}
