/*
 * Turns a camera frame into a grey edge map, lists every contour in it, simplifies each to a
 * polygon and keeps the convex four-sided one with the largest area. Its corners are then sorted
 * by coordinate sums and differences. Each OpenCV matrix made on the way is released except the
 * winning outline, which goes to the caller inside the result.
 */
package app.util.ocr.detection;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds a document in a camera frame: the largest four-sided convex outline among the frame's edges.
 */
public class DocumentDetector {

    /**
     * @param frame a BGRA, BGR or grey frame
     * @return the document's corners (top-left, top-right, bottom-right, bottom-left) and outline,
     * or null when the frame holds no four-sided outline
     */
    public static DetectionOutput detect(Mat frame) {
        Mat edges = new Mat();
        if (frame.channels() == 4) {
            Imgproc.cvtColor(frame, edges, Imgproc.COLOR_BGRA2GRAY);
        } else if (frame.channels() == 3) {
            Imgproc.cvtColor(frame, edges, Imgproc.COLOR_BGR2GRAY);
        } else {
            frame.copyTo(edges);
        }
        Imgproc.GaussianBlur(edges, edges, new Size(5, 5), 0);
        // Canny keeps edges whose gradient is above 200, plus those above 75 that join them. The
        // blur before it cuts noise that would break outlines apart.
        Imgproc.Canny(edges, edges, 75, 200);

        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        Imgproc.findContours(edges, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
        hierarchy.release();
        edges.release();

        MatOfPoint best = null;
        double bestArea = 0;
        for (MatOfPoint contour : contours) {
            MatOfPoint2f curve = new MatOfPoint2f(contour.toArray());
            MatOfPoint2f approx = new MatOfPoint2f();
            // The tolerance is 2% of the closed perimeter, so a 1000 px outline may stray by 20
            // px, which lets a sheet's slightly bent edges collapse to four sides.
            Imgproc.approxPolyDP(curve, approx, 0.02 * Imgproc.arcLength(curve, true), true);
            MatOfPoint quad = new MatOfPoint(approx.toArray());
            double area = Imgproc.contourArea(quad);
            // Only a strictly larger area wins, so among equal areas the first one is kept, and a
            // zero-area shape is never chosen.
            if (approx.total() == 4 && Imgproc.isContourConvex(quad) && area > bestArea) {
                if (best != null) best.release();
                best = quad;
                bestArea = area;
            } else {
                quad.release();
            }
            curve.release();
            approx.release();
            contour.release();
        }
        if (best == null) {
            return null;
        }
        return new DetectionOutput(orderCorners(best.toArray()), best);
    }

    /** Orders four corners as top-left, top-right, bottom-right, bottom-left. */
    private static Point[] orderCorners(Point[] corners) {
        Point[] ordered = new Point[4];
        for (Point p : corners) {
            // For example, corners (10,10), (100,12), (98,150), (8,140) have x+y of 20, 112, 248,
            // 148 and x-y of 0, 88, -52, -132. That gives top-left (10,10), bottom-right (98,150),
            // top-right (100,12) and bottom-left (8,140).
            if (ordered[0] == null || p.x + p.y < ordered[0].x + ordered[0].y) ordered[0] = p;
            if (ordered[2] == null || p.x + p.y > ordered[2].x + ordered[2].y) ordered[2] = p;
            if (ordered[1] == null || p.x - p.y > ordered[1].x - ordered[1].y) ordered[1] = p;
            if (ordered[3] == null || p.y - p.x > ordered[3].y - ordered[3].x) ordered[3] = p;
        }
        return new Point[]{ordered[0].clone(), ordered[1].clone(), ordered[2].clone(), ordered[3].clone()};
    }
}
