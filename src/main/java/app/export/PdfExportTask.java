/*
 * Writes the first scan of each non-folder node to the app cache and hands the resulting content
 * URIs to the callback on the main thread. In PDF mode each scan is saved as JPEGs by exportJpegs,
 * read back into a PdfDocument by buildPdf, written as one .pdf, then encrypted with PDFBox when
 * password is non-empty. In JPEG mode only exportJpegs runs. The constructor binds the handler to
 * the main looper, so run may execute on any thread.
 */
package app.export;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import app.folder.FileTreeNode;
import app.folder.Scan;
import app.folder.ScanPage;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class PdfExportTask implements Runnable {

    // 0 exports PDF files, any other value exports JPEG images
    public byte mode;
    public FileTreeNode[] documents;
    public Context context;
    public Handler handler;
    /**
     * Must be non-null in PDF mode, since run calls isEmpty on it; empty skips encryption.
     */
    public String password;

    public ExportCallback callback;

    public interface ExportCallback {
        void onExported(ArrayList<Uri> results);
    }

    /**
     * Writes each non-null page's bitmap at JPEG quality 100 and returns FileProvider URIs in page
     * order; a page whose write or URI lookup throws is printed and left out, and every fetched
     * bitmap is recycled.
     */
    public final ArrayList<Uri> exportJpegs(Scan scan) {
        ArrayList<Uri> fileURIs = new ArrayList<>();
        for(int i = 0; i < scan.getPageCount(); i++) {
            ScanPage page = scan.getPage(i);
            if(page != null) {
                Bitmap bitmap = page.getBitmap(false);
                if(bitmap.getByteCount() > 0) {
                    File outputFile = new File(context.getCacheDir(), scan.name + "-" + page.fileName + ".jpg");
                    // Picks a free name: if "Scan-p1.jpg" exists, tries "Scan-p1_1.jpg", then
                    // "_2", and so on.
                    int element = 1;
                    while(outputFile.exists()) {
                        outputFile = new File(context.getCacheDir(), scan.name + "-" + page.fileName + "_" + String.valueOf(element) + ".jpg");
                        element += 1;
                    }
                    try(FileOutputStream fileStream = new FileOutputStream(outputFile)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileStream);
                        fileStream.close();
                        // getUriForFile throws if the file's cache path is not configured for this
                        // authority; the catch below then drops the page.
                        Uri finalURI = FileProvider.getUriForFile(context, "com.pelmezo.pdfscanner.fileprovider", outputFile);
                        fileURIs.add(finalURI);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                bitmap.recycle();
            }
        }
        return fileURIs;
    }

    /**
     * Returns null for an empty list; otherwise one page per readable image in list order, and any
     * image that throws, including a null decode, is skipped, so the result can have zero pages.
     */
    public final PdfDocument buildPdf(ArrayList<Uri> jpegFiles) {
        if(jpegFiles.size() == 0) {
            return null;
        }
        PdfDocument finalPdf = new PdfDocument();
        for(int i = 0; i < jpegFiles.size(); i++) {
            try {
                InputStream jpegStream = context.getContentResolver().openInputStream(jpegFiles.get(i));
                Bitmap page = BitmapFactory.decodeStream(jpegStream);
                jpegStream.close();
                if(page.getByteCount() == 0) {
                    continue;
                }
                // Page size equals the bitmap's pixel size in points, so a 2480 x 3508 image gives
                // a 2480 x 3508 page; page numbers start at 1.
                PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(page.getWidth(), page.getHeight(), i + 1).create();
                PdfDocument.Page pdfPage = finalPdf.startPage(pageInfo);
                pdfPage.getCanvas().drawBitmap(page, 0, 0, new Paint());
                finalPdf.finishPage(pdfPage);
                page.recycle();
            }
            catch(Exception ignored) { }
        }
        return finalPdf;
    }

    @Override
    public void run() {
        ArrayList<Uri> pdfFileURIs;
        if(mode == 0) {
            ArrayList<FileTreeNode> docList = new ArrayList<>();
            Collections.addAll(docList, documents);
            pdfFileURIs = new ArrayList<>();
            for(int i = 0; i < docList.size(); i++) {
                FileTreeNode node = docList.get(i);
                if(!node.isFolder()) {
                    // Only the node's first scan is exported; scans with no pages produce no file.
                    Scan scan = node.documents.get(0);
                    if(scan.getPageCount() == 0) {
                        continue;
                    }
                    ArrayList<Uri> jpegs = exportJpegs(scan);
                    try {
                        PdfDocument doc = buildPdf(jpegs);
                        if(doc == null) {
                            continue;
                        }
                        // A document whose images all failed is closed without writing a file or
                        // URI.
                        if(doc.getPages().size() == 0) {
                            doc.close();
                        } else {
                            File outputFile = new File(context.getCacheDir(), scan.name + ".pdf");
                            int element = 1;
                            // Same free-name rule as for JPEGs: "Report.pdf", then "Report_1.pdf",
                            // "Report_2.pdf".
                            while(outputFile.exists()) {
                                outputFile = new File(context.getCacheDir(), scan.name + "_" + String.valueOf(element) + ".pdf");
                                element += 1;
                            }
                            FileOutputStream fileStream = new FileOutputStream(outputFile);
                            doc.writeTo(fileStream);
                            fileStream.close();
                            doc.close();
                            // The URI names the file path, so it still points at the encrypted
                            // content after save overwrites the file below.
                            Uri finalURI = FileProvider.getUriForFile(context, "com.pelmezo.pdfscanner.fileprovider", outputFile);
                            // The password serves as both owner and user password, printing and
                            // text extraction are denied, and the key is 128 bits; Bouncy Castle
                            // is registered first, and Security ignores a repeat registration.
                            if(!password.isEmpty()) {
                                com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission ap = new AccessPermission();
                                ap.setCanPrint(false);
                                ap.setCanExtractContent(false);
                                StandardProtectionPolicy spp = new StandardProtectionPolicy(password, password, ap);
                                spp.setEncryptionKeyLength(128);
                                Security.addProvider(new BouncyCastleProvider());
                                PDDocument finishedPDF = PDDocument.load(outputFile);
                                finishedPDF.protect(spp);
                                finishedPDF.save(outputFile);
                                finishedPDF.close();
                            }
                            pdfFileURIs.add(finalURI);
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // JPEG mode: all pages of every non-folder node, concatenated in node order.
            pdfFileURIs = new ArrayList<>();
            for(FileTreeNode node : documents) {
                if(!node.isFolder()) {
                    pdfFileURIs.addAll(exportJpegs(node.documents.get(0)));
                }
            }
        }
        ArrayList<Uri> finalPdfFileURIs = pdfFileURIs;
        // The callback runs on the main thread once per run, possibly with an empty list.
        handler.post(() -> callback.onExported(finalPdfFileURIs));
    }

    /**
     * mode is narrowed to a byte and only 0 selects PDF.
     */
    public PdfExportTask(int mode, String password, ExportCallback callback, Context context, FileTreeNode... documents) {
        this.mode = (byte) mode;
        this.password = password;
        this.callback = callback;
        this.handler = new Handler(Looper.getMainLooper());
        this.context = context;
        this.documents = documents;
    }
}
