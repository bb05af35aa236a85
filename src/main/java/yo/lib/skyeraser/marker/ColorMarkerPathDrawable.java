/*
 * Drawable that records touch points into a deque and a matching Path, drawing the path and a dot
 * at the latest point. getPathPoints drains the deque, turning the points into a list relative to
 * a given rectangle. Gaps between consecutive recorded points are filled with points spaced
 * stepSize apart. Because draining empties the deque, the next addPoint starts a fresh path.
 */
package yo.lib.skyeraser.marker;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import yo.lib.skyeraser.util.Logger;

public class ColorMarkerPathDrawable extends Drawable {

    private int offsetX;
    private int offsetY;
    private Point currentPoint;
    private int stepSize;
    /**
     * Recorded points in touch order; getPathPoints consumes them from the front.
     */
    private ArrayDeque<Point> points = new ArrayDeque<Point>();
    private Path path = new Path();
    private Paint pathPaint = new Paint();
    private Paint pointPaint = new Paint();

    /**
     * Points are interpolated every stepSize; path and point are drawn strokeWidth wide.
     */
    public ColorMarkerPathDrawable(int stepSize, float strokeWidth, int color) {
        this.stepSize = stepSize;
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        // Both paints share colour, width and round caps, so a lone point draws as a round dot as
        // wide as the line.
        for (Paint paint : new Paint[]{pathPaint, pointPaint}) {
            paint.setColor(color);
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }
    }

    /**
     * The first point after getPathPoints emptied the deque starts a new path.
     */
    public void addPoint(int x, int y) {
        if (points.isEmpty()) {
            path.reset();
            path.moveTo(x, y);
        } else {
            path.lineTo(x, y);
        }
        currentPoint = new Point(x, y);
        points.add(currentPoint);
    }

    @Override
    public void draw(Canvas canvas) {
        // Nothing is drawn until the first point arrives.
        if (currentPoint == null) {
            return;
        }
        canvas.drawPoint(currentPoint.x - offsetX, currentPoint.y - offsetY, pointPaint);
        if (points.size() > 1) {
            // The path is shifted for drawing and shifted back, so its stored coordinates keep
            // matching the recorded points.
            path.offset(-offsetX, -offsetY);
            canvas.drawPath(path, pathPaint);
            path.offset(offsetX, offsetY);
        }
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }

    public Deque<Point> getPoints() {
        return points;
    }

    /**
     * Polls from the deque until it finds a point inside rect whose rect-relative position is not
     * already in result. Skipped points are dropped from the deque, and it returns null once the
     * deque is empty.
     */
    private Point nextVisiblePoint(Rect rect, List<Point> result) {
        Point point;
        Deque<Point> queue = getPoints();

        do {
            point = queue.pollFirst();
            if (point == null) {
                return null;
            }

            if (!rect.contains(point.x, point.y)) {
                Logger.logVerbose("ColorMarkerPathDrawable", "getNextVisiblePoint: %s skipping cause out of rect", point);
            } else if (!result.contains(new Point(point.x - rect.left, point.y - rect.top))) {
                return point;
            } else {
                Logger.logVerbose("ColorMarkerPathDrawable", "getNextVisiblePoint: skipping %s cause already have such point", point);
            }
        } while (true);
    }


    /**
     * Each accepted point is added relative to rect's top-left, followed by its interpolated
     * points toward the next recorded point that lie inside rect. For rect (10,10)-(100,100),
     * point (20,30) becomes (10,20).
     */
    public List<Point> getPathPoints(Rect rect) {
        Logger.logVerbose("ColorMarkerPathDrawable", "getPathPoints: path size=%d", getPoints().size());
        Point p = null;
        List<Point> pathPoints = new ArrayList<Point>();
        Deque<Point> queue = getPoints();

        while ((p = nextVisiblePoint(rect, pathPoints)) != null) {
            Logger.logVerbose("ColorMarkerPathDrawable", "getPathPoints: processing point %s", p);
            pathPoints.add(new Point(p.x - rect.left, p.y - rect.top));

            // The next point is only peeked, so it stays queued to be checked and emitted as a
            // point in its own right on the next loop.
            Point next = queue.peekFirst();
            if (next == null) {
                continue;
            }

            List<Point> points = interpolatePoints(p, next);

            int numSubPoints = 0;
            for (int i = 0; i < points.size(); i++) {
                Point subP = points.get(i);
                if (rect.contains(subP.x, subP.y)) {
                    numSubPoints++;
                    Logger.logVerbose("ColorMarkerPathDrawable", "getPathPoints: adding subpoint %s", subP);
                    pathPoints.add(new Point(subP.x - rect.left, subP.y - rect.top));
                }
            }

            Logger.logVerbose("ColorMarkerPathDrawable", "getPathPoints: added %d subpoints", numSubPoints);
        }

        Logger.logVerbose("ColorMarkerPathDrawable", "getPathPoints: result size=%d", pathPoints.size());

        return pathPoints;
    }

    /**
     * Creates points every stepSize along the segment, not counting either end. For (0,0) to
     * (10,0) with stepSize 3 this gives (3,0),(6,0),(9,0); for a length of 9, the step at 9 is
     * skipped so p2 is not repeated.
     */
    private List<Point> interpolatePoints(Point p1, Point p2) {
        List<Point> result = new ArrayList<>();
        float brushSize = stepSize;
        float distanceBetweenPoints = (float) pointDistance(p1, p2);
        int numSteps = (int) (distanceBetweenPoints / brushSize);

        for (int i = 0; i < numSteps; i++) {
            float iStep = brushSize * (i + 1);
            if (iStep >= distanceBetweenPoints) {
                continue;
            }

            float x = p1.x + (iStep / distanceBetweenPoints) * (p2.x - p1.x);
            float y = p1.y + (iStep / distanceBetweenPoints) * (p2.y - p1.y);

            result.add(new Point((int) x, (int) y));
        }

        return result;
    }

    private double distance(int x0, int y0, float x1, float y1) {
        return Math.sqrt(Math.pow(x0 - x1, 2) + Math.pow(y0 - y1, 2));
    }

    private double pointDistance(Point p1, Point p2) {
        return distance(p1.x, p1.y, p2.x, p2.y);
    }
}
