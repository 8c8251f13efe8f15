/*
 * Shows the paper sizes in a vertical list. The adapter is built on the application object, and
 * its listener field points back to this activity so choices reach it.
 */
package com.pelmezo.pdfscanner.activity.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.ScanApp;

import app.ui.papersize.PaperSizeAdapter;

/**
 * The list of paper sizes; a tap on one saves it as the default and returns RESULT_OK.
 */
public class PaperSizeChangeActivity extends AppCompatActivity implements PaperSizeAdapter.SelectionListener {
    public PaperSizeAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paper_size);

        adapter = new PaperSizeAdapter((ScanApp) getApplication());
        // Set before the list shows, so every tap already has a listener.
        adapter.listener = this;

        RecyclerView list = findViewById(R.id.recyclerView_paper_size);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }
}
