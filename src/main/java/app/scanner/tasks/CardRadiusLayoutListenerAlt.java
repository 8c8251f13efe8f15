package app.scanner.tasks;

import android.view.ViewTreeObserver;

import com.pelmezo.pdfscanner.activity.scanner.ScannerActivity;

/**
 * Gives pagesCountCard a pill shape once its height is known; removing the listener first keeps
 * later layout passes from rerunning this.
 */
public class CardRadiusLayoutListenerAlt implements ViewTreeObserver.OnGlobalLayoutListener {
    public final ScannerActivity activity;

    public CardRadiusLayoutListenerAlt(ScannerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        // Remover el listener para evitar llamadas múltiples
        activity.pagesCountCard.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        // Ajustar el radio del CardView al 50% de su altura
        activity.pagesCountCard.setRadius(activity.pagesCountCard.getHeight() / 2);
    }
}
