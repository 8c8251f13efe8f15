/*
 * A click listener that flips the box's state by passing the negated checked flag to setChecked.
 */
package app.ui.checkbox;

import android.view.View;

import com.pelmezo.pdfscanner.util.checkbox.CircleCheckBox;

public class CheckToggleListener implements View.OnClickListener {
    public final CircleCheckBox checkBox;

    public CheckToggleListener(CircleCheckBox checkBox) {
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(View view) {
        checkBox.setChecked(!checkBox.checked);
    }
}
