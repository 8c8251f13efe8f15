package app.util.ocr.detection;

import org.opencv.core.Mat;
import org.opencv.core.Point;

/**
 * A detected document: its four corners (top-left, top-right, bottom-right, bottom-left) and its
 * outline as a contour (a MatOfPoint).
 */
public class DetectionOutput {
    public Point[] points;
    public Mat contour;

    public DetectionOutput(Point[] points, Mat contour) {
        this.points = points;
        this.contour = contour;
    }
}
