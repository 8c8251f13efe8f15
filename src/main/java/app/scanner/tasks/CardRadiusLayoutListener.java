package app.scanner.tasks;

import android.view.ViewTreeObserver;

import com.pelmezo.pdfscanner.activity.scanner.ScannerActivity;

/**
 * Gives scanHintCard a pill shape by setting its corner radius to half its height, which is only
 * known after layout.
 */
public class CardRadiusLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final ScannerActivity activity;

    public CardRadiusLayoutListener(ScannerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        // Remover el listener para evitar llamadas múltiples
        activity.scanHintCard.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // Ajustar el radio del CardView al 50% de su altura
        activity.scanHintCard.setRadius(activity.scanHintCard.getHeight() / 2);
    }
}
