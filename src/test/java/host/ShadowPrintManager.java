package host;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;

/**
 * Stands in for the host's print spooler behind android.print.PrintManager, which Robolectric lacks.
 * print() runs the job on the main thread the way the spooler drives a PrintDocumentAdapter: start,
 * layout with the job's attributes, write of all pages to a file, finish. It keeps the job's
 * attributes and the file written.
 */
@Implements(PrintManager.class)
public class ShadowPrintManager {
    /**
     * Holds the attributes of the latest print() call. The spool reads this field when it runs,
     * not the argument, so a second print() before that run changes what the first job lays out
     * with.
     */
    public PrintAttributes attributes;
    /**
     * Stays null until an adapter reports a finished write, so a test must run the main looper
     * before reading it.
     */
    public File output;

    @Implementation
    protected PrintJob print(String jobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        this.attributes = attributes;
        // The job is posted, so print() returns before the adapter sees any call, and nothing
        // happens until the main looper runs.
        new Handler(Looper.getMainLooper()).post(() -> spool(adapter));
        // No PrintJob is made, so callers always get null.
        return null;
    }

    private void spool(PrintDocumentAdapter adapter) {
        adapter.onStart();
        // Null old attributes mark this as the first layout. Only onLayoutFinished leads to a
        // write, so a failed or cancelled layout leaves output as it was.
        adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                // The file takes the document's name in the app's cache directory, so jobs with
                // the same name write to the same file.
                File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), info.getName());
                try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                    // All pages are asked for at once. The descriptor shares the file's
                    // descriptor, which closes when onWrite returns, so the adapter must write
                    // before returning.
                    adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, new ParcelFileDescriptor(out.getFD()),
                            new CancellationSignal(),
                            new PrintDocumentAdapter.WriteResultCallback() {
                                @Override
                                public void onWriteFinished(PageRange[] pages) {
                                    // This is set only when the adapter reports success, so a
                                    // failed write leaves the previous value.
                                    output = file;
                                }
                            });
                } catch (IOException e) {
                    // This is thrown out of the posted task, so it surfaces where the test runs
                    // the main looper.
                    throw new UncheckedIOException(e);
                }
            }
        }, new Bundle());
        // onFinish is called as soon as onLayout returns, even if the adapter completes its layout
        // or write later.
        adapter.onFinish();
    }
}
