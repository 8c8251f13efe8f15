/*
 * Shows a preference with a custom layout of a title and a right-hand text. The two-argument
 * constructor, used for XML inflation, reads the texts, colours and pixel sizes from styled
 * attributes. onBindViewHolder applies them to the layout's TextViews and keeps those views so the
 * setters can update them directly. At bind time the right-hand text comes from the app's current
 * paper size, not from the summary field.
 */
package com.pelmezo.pdfscanner.activity.settings.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.ScanApp;

public class RightTextViewPreference extends Preference {
    public String title;
    public int titleColor;
    public int titleSize;

    public String summary;
    public int summaryColor;
    public int summarySize;

    /**
     * The initialiser runs after the super constructor, so getContext() is already available when
     * it casts the application context to ScanApp.
     */
    public ScanApp app = (ScanApp) getContext().getApplicationContext();
    public TextView titleView;
    public TextView summaryView;

    /**
     * This constructor and the one-argument constructor only set the layout. The fields keep their
     * defaults: null text, colour 0 and size 0.
     */
    public RightTextViewPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.layout_pref_right_text_view);
    }

    public RightTextViewPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RightTextViewPreference, 0, 0);

        try {
            title = array.getString(R.styleable.RightTextViewPreference_titleText);
            titleColor = array.getColor(R.styleable.RightTextViewPreference_titleColor, Color.BLACK);
            // Fallbacks of 16 and 14 are raw pixels, matching the COMPLEX_UNIT_PX used in
            // onBindViewHolder.
            titleSize = array.getDimensionPixelSize(R.styleable.RightTextViewPreference_titleSize, 16);

            summary = array.getString(R.styleable.RightTextViewPreference_summaryText);
            summaryColor = array.getColor(R.styleable.RightTextViewPreference_summaryColor, Color.GRAY);
            summarySize = array.getDimensionPixelSize(R.styleable.RightTextViewPreference_summarySize, 14);

        }
        catch (Exception ignored) {
        }
        // Runs even when a read above threw, because that exception is caught and ignored.
        array.recycle();

        setLayoutResource(R.layout.layout_pref_right_text_view);
    }

    public RightTextViewPreference(Context context) {
        super(context);
        setLayoutResource(R.layout.layout_pref_right_text_view);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        titleView =  (TextView) holder.findViewById(R.id.textView_title);
        titleView.setText(title);
        titleView.setTextColor(titleColor);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);

        summaryView = (TextView) holder.findViewById(R.id.textView_subtitle);
        // Shows the current paper size's name resource, so a rebind replaces any text set through
        // setSummary.
        summaryView.setText(app.settings.paperSetting.getPaperSize().getNameRes());
        summaryView.setTextColor(summaryColor);
        summaryView.setTextSize(TypedValue.COMPLEX_UNIT_PX, summarySize);
    }

    @Override
    public CharSequence getSummary() {
        return summary;
    }

    @Override
    public CharSequence getTitle() {
        return title;
    }

    @Override
    public void setTitle(CharSequence title) {
        // titleView and summaryView are assigned only in onBindViewHolder, so these setters expect
        // the preference to have been bound first.
        this.title = title.toString();
        titleView.setText(title);
    }

    @Override
    public void setSummary(CharSequence summary) {
        this.summary = summary.toString();
        summaryView.setText(summary);
    }

    @Override
    public void setSummary(int summaryResId) {
        // The string is resolved here so that getSummary returns text, while the view is given the
        // resource id.
        this.summary = getContext().getString(summaryResId);
        summaryView.setText(summaryResId);
    }
}
