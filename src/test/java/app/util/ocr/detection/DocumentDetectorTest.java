/*
 * Checks DocumentDetector on synthetic four-channel frames, 480 rows by 640 columns. A light,
 * slightly turned quadrilateral drawn on a dark background must yield its four corners, to within
 * 4 pixels, ordered top-left, top-right, bottom-right, bottom-left. The detected contour's area
 * must match the drawn shape's area to within 3000. A frame with nothing on it must give null.
 */
package app.util.ocr.detection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** Edge detection (scan job 4); OpenCV's natives are loaded by ScanApp in the Robolectric sandbox. */
@RunWith(RobolectricTestRunner.class)
public class DocumentDetectorTest {

    @Test
    public void findsTheCornersOfALightQuadrilateralOnADarkFrame() {
        Mat frame = new Mat(480, 640, CvType.CV_8UC4, new Scalar(20, 20, 20, 255));
        // a slightly turned sheet, its outline starting from the bottom-right corner
        Point[] sheet = {new Point(520, 400), new Point(110, 420), new Point(140, 90), new Point(500, 70)};
        Imgproc.fillPoly(frame, Collections.singletonList(new MatOfPoint(sheet)), new Scalar(235, 235, 235, 255));

        DetectionOutput found = DocumentDetector.detect(frame);

        assertNotNull(found);
        // The outline runs from bottom-right through bottom-left, top-left and top-right. Index 2
        // is therefore the top-left corner, and the expected order starts there.
        Point[] expected = {sheet[2], sheet[3], sheet[0], sheet[1]}; // top-left, top-right, bottom-right, bottom-left
        for (int i = 0; i < 4; i++) {
            assertEquals("x of corner " + i, expected[i].x, found.points[i].x, 4);
            assertEquals("y of corner " + i, expected[i].y, found.points[i].y, 4);
        }
        // The area check allows 3000 square pixels of slack, since the traced contour need not
        // follow the filled edge exactly.
        assertEquals(Imgproc.contourArea(new MatOfPoint(sheet)), Imgproc.contourArea(found.contour), 3000);
    }

    @Test
    public void findsNothingOnABlankFrame() {
        assertNull(DocumentDetector.detect(new Mat(480, 640, CvType.CV_8UC4, new Scalar(20, 20, 20, 255))));
    }
}
