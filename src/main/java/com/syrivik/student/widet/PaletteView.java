/*
 * Draws freehand strokes onto an off-screen bitmap that onDraw copies to the screen, taking points
 * from live touches in onTouchEvent or from recorded points fed one at a time to replayPoint. Both
 * paths smooth points through a five-slot buffer into cubic Bézier segments on the shared path.
 * Each finished stroke is copied into historyList at historyIndex, and undo, redo, markErase and
 * clear move that index to decide what redraw replays. Touch strokes are also recorded as
 * coordinates normalised by the source size and sent as JSON text to the callback and a local
 * broadcast. setCanvasParams sets static sizes shared by every instance and must run before the
 * first stroke, since the bitmap is created from them.
 */
package com.syrivik.student.widet;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syrivik.student.utils.DimenUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PaletteView extends View {

    /**
     * 跟踪回调
     */
    public interface DrawDataCallback {
        void onDataReady(String forwardData, String traceData);
    }

    private DrawDataCallback callback;

    /**
     * 绘画模式
     */
    public enum DrawMode {
        /**
         * 画笔
         */
        DRAW,
        /**
         * 橡皮擦
         */
        ERASER
    }

    public static final int COLOR_BLACK = 0xFF000000;
    public static final int COLOR_RED = 0xFFFF0000;
    public static final int COLOR_BLUE = 0xFF0000FF;
    public static final int COLOR_GREEN = 0xFF00FF96;
    /**
     * Static, like the source size below: set by setCanvasParams and shared by all instances.
     */
    private static int bitmapWidth;
    private static int bitmapHeight;

    private static int sourceWidth;
    private static int sourceHeight;
    /**
     * Static, so setCanDraw on one instance changes the flag for every PaletteView.
     */
    private static boolean canDraw;

    /**
     * Cap on stored history entries; the list is also created with this initial capacity.
     */
    private static final int MAX_HISTORY_SIZE = 100000;


    private static int canvasMode;//画布状态;0:欣赏模式;1:画布编辑模式

    private List<DrawingInfo> historyList;
    private List<DrawingInfo> redoList;
    private Bitmap bitmap;
    private Canvas canvas;//画布
    private Path path;
    private Paint paint;
    private Xfermode drawXfermode;
    private Xfermode eraserXfermode;
    /**
     * Number of history entries currently shown; entries at or after this index are undone strokes
     * kept for redo.
     */
    private int historyIndex = 0;
    private int penSize;
    private int eraserSize;
    private int penAlpha = 0xFF; //默认不透明
    private int pointCount;
    private int touchPointCount;
    /**
     * Slot 0 is the segment start, slots 1 and 2 the control points, slots 3 and 4 the pending
     * points; see addPoint.
     */
    private DrawPoint[] pointsBuffer = new DrawPoint[5];//用于平滑曲线的点集合
    private DrawPoint[] touchPointsBuffer = new DrawPoint[5];//触摸绘制时用于平滑曲线的点集合
    private DrawMode mode = DrawMode.DRAW;
    private boolean hasContent;
    /**
     * Holds comma-separated "[x,y]" pairs, e.g. "[0.5000,0.2500],[0.5100,0.2600]".
     */
    private String pathData;//记录数据路径
    private int moveCount;//记录采集的点个数(down事件计1,每个move事件加1)
    private boolean moving = false;//moving状态
    private boolean drawStatus;//draw状态
    private LocalBroadcastManager broadcastManager;


    public PaletteView(Context context) {
        super(context);
        initPaint();
    }

    public PaletteView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public PaletteView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }


    /**
     * 回放
     */
    public void replayPoint(float posX, float posY, int positionInRecord, int size, String color) {

        //初始化
        if (positionInRecord == 0) {
            if (path == null) {
                path = new Path();
            }
            // An unknown colour name leaves the paint's current colour in place.
            switch (color) {
                case "red":
                    paint.setColor(COLOR_RED);
                    break;
                case "black":
                    paint.setColor(COLOR_BLACK);
                    break;
                case "green":
                    paint.setColor(COLOR_GREEN);
                    break;
                case "blue":
                    paint.setColor(COLOR_BLUE);
                    break;
            }
            DrawPoint point = new DrawPoint(posX, posY);

            // Restarting the count drops any points still pending from an earlier stroke.
            pointCount = 0;
            pointsBuffer[0] = point;
        } else if (positionInRecord >= size - 1) {//move事件结束,绘制到画布,缓存到历史记录
            // Feeding the last point five times pushes the buffer count to four at least once, so
            // at least one more cubic segment is emitted before the path is stamped onto the
            // bitmap.
            DrawPoint pp = new DrawPoint(posX, posY);
            for (int i = 4; i >= 0; i--) {
                addPoint(pp);
            }
            canvas.drawPath(path, paint);
            // saveDrawing inserts at historyIndex before the index is advanced and copies the
            // path, so resetting path afterwards leaves the saved stroke intact.
            saveDrawing();
            historyIndex++;
            path.reset();
            postInvalidate();
        } else {//drawing,临时存储path
            // Middle points only extend the path; nothing reaches the bitmap until the final
            // point.
            DrawPoint pp = new DrawPoint(posX, posY);
            //拟合曲线
            addPoint(pp);
        }
    }

    private void addPoint(DrawPoint pp) {
        pointCount++;
        pointsBuffer[pointCount] = pp;
        // Replay points are normalised to 0–1 and scaled here by the source size. With slots 0 to
        // 4 filled, slot 3 is replaced by the midpoint of 2 and 4; for example x 0.2 and 0.4 give
        // 0.3, which is 300 px at sourceWidth 1000. A cubic runs from slot 0 through controls 1
        // and 2 to that midpoint. Slots 0 and 1 are then reseeded with the midpoint and point 4,
        // so the next segment continues smoothly from this one's end.
        if (pointCount == 4) {
            pointsBuffer[3] =
                    new DrawPoint((pointsBuffer[2].pointX + pointsBuffer[4].pointX) / 2,
                            (pointsBuffer[2].pointY + pointsBuffer[4].pointY) / 2);
            path.moveTo(sourceWidth * pointsBuffer[0].pointX, sourceHeight * pointsBuffer[0].pointY);
            path.cubicTo(sourceWidth * pointsBuffer[1].pointX, sourceHeight * pointsBuffer[1].pointY,
                    sourceWidth * pointsBuffer[2].pointX, sourceHeight * pointsBuffer[2].pointY,
                    sourceWidth * pointsBuffer[3].pointX, sourceHeight * pointsBuffer[3].pointY);
            pointsBuffer[0] = pointsBuffer[3];
            pointsBuffer[1] = pointsBuffer[4];
            pointCount = 1;
        }
        // The bitmap is created lazily from the static sizes, so setCanvasParams must already have
        // run.
        if (bitmap == null) {
            initBitmap();
        }
    }




    /**
     * Only mode 1 lets onTouchEvent draw.
     */
    public static void setCanvasParams(int width, int height, int screenWidth, int screenHeight, int mode) {
        bitmapHeight = height;
        bitmapWidth = width;

        sourceWidth = screenWidth;
        sourceHeight = screenHeight;
        canvasMode = mode;

    }

    public void setCanDraw(boolean canDraw) {
        this.canDraw = canDraw;
    }

    private void initPaint() {
        setDrawingCacheEnabled(true);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        penSize = DimenUtils.dp2pxInt(1.5f);
        eraserSize = DimenUtils.dp2pxInt(30f);
        paint.setStrokeWidth(penSize);
        // SRC replaces destination pixels with the stroke's colour and alpha; CLEAR, used for the
        // eraser, makes the pixels it covers transparent.
        drawXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC);
        eraserXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        paint.setXfermode(drawXfermode);
    }

    private void initBitmap() {
        bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
    }

    public DrawMode getMode() {
        return mode;
    }

    /**
     * Switching mode swaps the transfer mode and stroke width together; nothing happens when the
     * mode is unchanged.
     */
    public void setMode(DrawMode mode) {
        if (mode != this.mode) {
            this.mode = mode;
            if (mode == DrawMode.DRAW) {
                paint.setXfermode(drawXfermode);
                paint.setStrokeWidth(penSize);
            } else {
                paint.setXfermode(eraserXfermode);
                paint.setStrokeWidth(eraserSize);
            }
        }
    }

    public void setEraserSize(int size) {
        eraserSize = size;
    }

    /**
     * In eraser mode the new size is only stored and takes effect when setMode switches back to
     * DRAW.
     */
    public void setPenRawSize(int penSize) {
        this.penSize = penSize;
        if (mode == DrawMode.DRAW) {
            paint.setStrokeWidth(penSize);
        }
    }

    public void setPenColor(int color) {
        paint.setColor(color);
    }

    /**
     * Rebuilds the bitmap from scratch: it is cleared, then entries 0 to historyIndex-1 are drawn
     * in order. A null entry, written by markErase, clears the bitmap again, so only strokes after
     * the last erase mark stay visible; with [A, null, B] and historyIndex 3, only B is shown.
     */
    private void redraw() {
        if (historyIndex == 0) {
            hasContent = false;
            bitmap.eraseColor(Color.TRANSPARENT);
        } else {
            bitmap.eraseColor(Color.TRANSPARENT);
            // When the newest visible entry is an erase mark the result is blank, so the replay
            // loop is skipped.
            if (historyList.get(historyIndex - 1) == null) {
                hasContent = false;
                bitmap.eraseColor(Color.TRANSPARENT);
            } else {
                for (int i = 0; i < historyIndex; i++) {
                    DrawingInfo drawingInfo = historyList.get(i);
                    if (drawingInfo == null) {
                        hasContent = false;
                        bitmap.eraseColor(Color.TRANSPARENT);
                    } else {
                        drawingInfo.draw(canvas);
                    }
                }
            }
        }
        invalidate();
    }

    public int getPenColor() {
        return paint.getColor();
    }

    public int getPenSize() {
        return penSize;
    }

    public int getEraserSize() {
        return eraserSize;
    }

    public void setPenAlpha(int penAlpha) {
        this.penAlpha = penAlpha;
        if (mode == DrawMode.DRAW) {
            paint.setAlpha(penAlpha);
        }
    }

    public int getPenAlpha() {
        return penAlpha;
    }

    /**
     * True while undone entries remain beyond historyIndex.
     */
    public boolean canRedo() {
        return historyList != null && historyIndex < historyList.size();
    }

    /**
     * True whenever any history exists, even at index 0, where undo falls through to markErase.
     */
    public boolean canUndo() {
        return historyList != null && historyList.size() > 0;
    }

    public void redo() {
        historyIndex++;
        hasContent = true;
        redraw();
    }

    public void undo() {
        // At index 0 there is nothing to step back over, so an erase mark is inserted instead and
        // the index becomes 1.
        if (historyIndex == 0) {
            markErase();
        } else if (historyIndex > 0) {
            historyIndex--;
            if (historyIndex == 0) {
                hasContent = false;
            }
            redraw();
        }

    }

    /**
     * Records an erase as a null entry at historyIndex so undo can step back past it and redraw
     * treats it as a wipe; without a bitmap nothing is recorded.
     */
    public void markErase() {
        if (bitmap == null) {
            return;
        }
        if (historyList != null) {
            historyList.add(historyIndex, null);
        }
        historyIndex++;
        hasContent = false;
        bitmap.eraseColor(Color.TRANSPARENT);
        invalidate();
    }

    /**
     * Hides every stroke by resetting historyIndex, but the list is kept, so redo can bring
     * entries back.
     */
    public void clear() {
        if (bitmap == null) {
            return;
        }
        historyIndex = 0;
        hasContent = false;
        bitmap.eraseColor(Color.TRANSPARENT);
        invalidate();
    }

    /**
     * Inserts rather than overwrites, so undone entries at historyIndex move one place right and
     * stay redoable; at MAX_HISTORY_SIZE the oldest entry is dropped first. Path and Paint are
     * copied because the live ones keep changing, and the caller advances historyIndex.
     */
    private void saveDrawing() {
        if (historyList == null) {
            historyList = new ArrayList<>(MAX_HISTORY_SIZE);
        } else if (historyList.size() == MAX_HISTORY_SIZE) {
            historyList.remove(0);
        }

        Path cachePath = new Path(path);
        Paint cachePaint = new Paint(paint);
        PathDrawing info = new PathDrawing();
        info.path = cachePath;
        info.paint = cachePaint;
        historyList.add(historyIndex, info);

        hasContent = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Outside edit mode or when drawing is switched off, the event is still consumed but
        // nothing is drawn.
        if (canvasMode != 1 || canDraw == false) {
            return true;
        }
        //笔迹设置为绿色
        paint.setColor(COLOR_GREEN);
        if (!isEnabled()) {
            return false;
        }
        int actionId = event.getAction() & MotionEvent.ACTION_MASK;
        float rawX = event.getX();
        float rawY = event.getY();

        float x = event.getX();
        float y = event.getY();
        switch (actionId) {
            case MotionEvent.ACTION_DOWN:
                if (path == null) {
                    path = new Path();
                }
                // moveCount counts the down point plus one for each move.
                moveCount = 0;
                moveCount++;
                // Coordinates are divided by the source size and printed with four decimals, and
                // Locale.US keeps '.' as the separator so the text stays valid JSON. For example,
                // x 540 with sourceWidth 1080 gives "0.5000".
                double winx = rawX / sourceWidth;
                double winy = rawY / sourceHeight;
                DecimalFormat df1 = new DecimalFormat("0.0000", DecimalFormatSymbols.getInstance(Locale.US));
                String WINX = df1.format(winx);
                String WINY = df1.format(winy);
                pathData = "[" + WINX + "," + WINY + "]";

                // Touch points stay in view pixels; only the recorded text is normalised.
                DrawPoint point = new DrawPoint(x, y);

                touchPointCount = 0;
                touchPointsBuffer[0] = point;

                break;
            case MotionEvent.ACTION_MOVE:
                moving = true;
                // drawStatus is false while a stroke is in progress and true once it ends; callers
                // read it through getDrawStatus.
                setDrawStatus(false);
                moveCount++;
                double winx1 = rawX / sourceWidth;
                double winy1 = rawY / sourceHeight;
                DecimalFormat df2 = new DecimalFormat("0.0000", DecimalFormatSymbols.getInstance(Locale.US));
                String WINX1 = df2.format(winx1);
                String WINY1 = df2.format(winy1);
                String movedata = "[" + WINX1 + "," + WINY1 + "]";
                pathData = pathData + "," + movedata;

                DrawPoint pp = new DrawPoint(x, y);
                //拟合曲线
                addTouchPoint(pp);

                if (bitmap == null) {
                    initBitmap();
                }
                // Erasing an empty canvas draws nothing.
                if (mode == DrawMode.ERASER && !hasContent) {
                    break;
                }
                // The whole accumulated path is stamped onto the bitmap again on every move.
                canvas.drawPath(path, paint);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // A tap with no move records and draws nothing.
                if (moving) {
                    moving = false;
                    DrawPoint pp2 = new DrawPoint(x, y);
                    for (int i = 4; i >= 0; i--) {
                        addTouchPoint(pp2);
                    }
                    if (moveCount != 1) {
                        // Timestamp in whole seconds.
                        long timedata = System.currentTimeMillis() / 1000;
                        // drawdata wraps the record in a "Record" method call and tracedata is the
                        // bare record; both carry the same path and timestamp.
                        String drawdata = "{\"method\":\"Record\",\"params\":" +
                                "{\"records\":" +
                                "[{" +
                                "\"type\":\"draw\"," +
                                "\"color\":\"green\"," +
                                "\"path\":" +
                                "[" + pathData + "]," +
                                "\"timestamp\":" + timedata + "}]}}";
                        String tracedata = "{" +
                                "\"timestamp\":" + timedata + "," +
                                "\"type\":\"draw\"," +
                                "\"color\":\"green\"," +
                                "\"path\":" +
                                "[" + pathData + "]" + "}";
                        if (callback != null) {
                            callback.onDataReady(drawdata, tracedata);
                        }
                        // The stroke enters history only when drawing, or when erasing a canvas
                        // that has content.
                        if (mode == DrawMode.DRAW || hasContent) {
                            saveDrawing();
                            historyIndex++;
                        }
                        //广播tracedata
                        broadcastManager = LocalBroadcastManager.getInstance(getContext());
                        Intent intent = new Intent("com.update.draw.list");
                        intent.putExtra("trace", tracedata);
                        broadcastManager.sendBroadcast(intent);

                    }
                    // Resetting lets the next stroke start from an empty path.
                    path.reset();
                    setDrawStatus(true);

                }
                break;
        }
        return true;

    }

    private void setDrawStatus(boolean status) {
        drawStatus = status;
    }

    public boolean isMoving() {
        return moving;
    }

    public boolean getDrawStatus() {
        return drawStatus;
    }

    /**
     * Uses the same smoothing as addPoint but works in view pixels. Unlike addPoint, it stamps the
     * path onto the bitmap on every call, so each point shows at once.
     */
    private void addTouchPoint(DrawPoint pp) {
        touchPointCount++;
        touchPointsBuffer[touchPointCount] = pp;
        if (touchPointCount == 4) {
            touchPointsBuffer[3] =
                    new DrawPoint((touchPointsBuffer[2].pointX + touchPointsBuffer[4].pointX) / 2,
                            (touchPointsBuffer[2].pointY + touchPointsBuffer[4].pointY) / 2);
            path.moveTo(touchPointsBuffer[0].pointX, touchPointsBuffer[0].pointY);
            path.cubicTo(touchPointsBuffer[1].pointX, touchPointsBuffer[1].pointY,
                    touchPointsBuffer[2].pointX, touchPointsBuffer[2].pointY,
                    touchPointsBuffer[3].pointX, touchPointsBuffer[3].pointY);
            touchPointsBuffer[0] = touchPointsBuffer[3];
            touchPointsBuffer[1] = touchPointsBuffer[4];
            touchPointCount = 1;
            invalidate();
        }
        if (bitmap == null) {
            initBitmap();
        }
        canvas.drawPath(path, paint);
    }

    public void setCallback(DrawDataCallback callback) {
        this.callback = callback;
    }


    /**
     * One history entry; each keeps its own Paint copy, so redraw reuses the colour and width in
     * force when the stroke was saved.
     */
    private abstract class DrawingInfo {
        Paint paint;

        abstract void draw(Canvas canvas);
    }

    private class PathDrawing extends DrawingInfo {
        Path path;

        @Override
        void draw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Keeps float coordinates in its own fields; the inherited integer x and y are left at zero
     * and not used here.
     */
    class DrawPoint extends Point {

        public float pointX;
        public float pointY;

        DrawPoint(float x, float y) {
            pointX = x;
            pointY = y;
        }
    }

}
