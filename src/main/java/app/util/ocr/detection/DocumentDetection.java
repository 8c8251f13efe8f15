package app.util.ocr.detection;

import org.opencv.core.Point;

/**
 * A document found in the camera preview, in preview coordinates, with the measures the scanner's
 * hints compare against the preview.
 */
public class DocumentDetection {
    /** how much two opposite edges may differ, relative to the longer one, before the shot is skewed */
    private static final double MAX_EDGE_DIFFERENCE = 0.2;

    public int previewWidth;
    public int previewHeight;
    public int previewArea;
    public double documentWidth;
    public double documentHeight;
    public double documentArea;
    public Point topLeft;
    public Point topRight;
    public Point bottomRight;
    public Point bottomLeft;

    public DocumentDetection(int previewWidth, int previewHeight, double documentWidth, double documentHeight,
                             int previewArea, double documentArea, Point topLeft, Point topRight, Point bottomRight, Point bottomLeft) {
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.documentWidth = documentWidth;
        this.documentHeight = documentHeight;
        this.previewArea = previewArea;
        this.documentArea = documentArea;
        this.topLeft = topLeft;
        this.topRight = topRight;
        this.bottomRight = bottomRight;
        this.bottomLeft = bottomLeft;
    }

    /** @return true when the top and bottom edges, or the left and right edges, differ too much in length */
    public boolean isSkewed() {
        return differ(distance(topLeft, topRight), distance(bottomLeft, bottomRight))
                || differ(distance(topLeft, bottomLeft), distance(topRight, bottomRight));
    }

    private static boolean differ(double first, double second) {
        return Math.abs(first - second) > MAX_EDGE_DIFFERENCE * Math.max(first, second);
    }

    private static double distance(Point a, Point b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }
}
