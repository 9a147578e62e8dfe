/*
 * Draws a colour picker made of a preview rectangle and three horizontal bars: a full hue
 * spectrum, a saturation bar holding a slice of that spectrum, and a brightness bar of darker and
 * lighter shades of one slice colour. Dragging on the hue bar picks a window of the spectrum that
 * becomes the saturation slice, dragging on the saturation bar picks the base colour of the
 * shades, and dragging on the brightness bar picks the colour shown in the preview. The three
 * indices into the colour arrays are the shared state. Each onDraw recomputes the bar geometry
 * from the canvas size, and the touch handler and setSelection use that geometry to turn pixel
 * positions into indices. Accepted drag steps send the three selected colours under keys "h", "s"
 * and "b" to the change listener.
 */
package gmin.app.lib.modcsappcommon;

import NetworkState.DimenRes;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickersViewCL extends View implements View.OnTouchListener {

    /**
     * Inset in pixels of the preview from the view's corner, also used to inset the hue outline
     * vertically; static, so shared by every instance.
     */
    private static int offsetX = 10, offsetY = 10;
    /**
     * Top-left corner of the preview rectangle, set by layoutPanels on each draw.
     */
    private int originX, originY;
    /**
     * Size of the preview before onDraw trims its far edge by a fraction of the brightness bar
     * height.
     */
    private int panelWidth, panelHeight;
    /**
     * Pixel position and size of each bar from layoutPanels; onTouch and setSelection map an x
     * inside a bar to an index as (x - barX) / barWidth * arrayLength.
     */
    private int hueX, hueY, hueWidth, hueHeight, saturationX, saturationY, saturationWidth, saturationHeight, brightnessX, brightnessY, brightnessWidth, brightnessHeight;
    /**
     * Selected entries of hueColors, saturationColors and brightnessColors; they start at 0 and
     * are kept in bounds by the window checks and clamps in onTouch and the fallbacks in
     * setSelection.
     */
    private int hueIndex, saturationIndex, brightnessIndex;
    /**
     * hue支持选取的范围
     */
    private int hueRangeStart, hueRangeEnd;
    /**
     * The 258 slots hold six ramps of 43 steps (0 to 252 by 6), each moving one RGB channel with
     * the other two fixed, so fillHueColors fills the array exactly.
     */
    private static int[] hueColors = new int[258];
    /**
     * The slice and the shades are static, so all instances share them and a rebuild in one
     * instance replaces them for every other.
     */
    private static int[] saturationColors;
    private static int[] brightnessColors;
    /**
     * Each notification wraps one of these in a new Handler: the change listener gets the
     * selection in Message.obj, the layout listener an empty message.
     */
    private Handler.Callback changeListener = null, layoutListener = null;
    /**
     * Colour of the hue outline and of the bar markers; layoutPanels switches it to black when
     * appThemeIdx is 4 or more.
     */
    private int selectionColor = Color.WHITE, appThemeIdx = 0;
    private boolean initLayoutDone = false;

    /**
     * The order of the build calls matters: buildShades reads saturationColors, so the default
     * slice (hue entries 60 to 120, 61 colours) must exist before the shades around its entry 10
     * are made.
     */
    public ColorPickersViewCL(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillHueColors();
        buildSaturationColors(60, 120);
        buildShades(10);
        setOnTouchListener(this);
    }

    /**
     * Each loop writes 43 entries, so counter ends at 258. The ramps run red to magenta, magenta
     * to blue, blue to cyan, cyan to green, green to yellow and yellow back toward red.
     */
    private void fillHueColors() {
        int counter = 0;
        for (float i = 0; i < 256f; i += 6f) {
            hueColors[counter] = Color.rgb(255, 0, (int) i);
            counter++;
        }
        for (float i = 0; i < 256f; i += 6f) {
            hueColors[counter] = Color.rgb(255 - (int) i, 0, 255);
            counter++;
        }
        for (float i = 0; i < 256f; i += 6f) {
            hueColors[counter] = Color.rgb(0, (int) i, 255);
            counter++;
        }
        for (float i = 0; i < 256f; i += 6f) {
            hueColors[counter] = Color.rgb(0, 255, 255 - (int) i);
            counter++;
        }
        for (float i = 0; i < 256f; i += 6f) {
            hueColors[counter] = Color.rgb((int) i, 255, 0);
            counter++;
        }
        for (float i = 0; i < 256f; i += 6f) {
            hueColors[counter] = Color.rgb(255, 255 - (int) i, 0);
            counter++;
        }
    }

    /**
     * Walks the same 258-step sequence as fillHueColors, with start as the running position, and
     * keeps only positions rangeStart through rangeEnd inclusive. For example, the range 86..172
     * gives an 87-entry array whose entry 0 is hue position 86. When rangeEnd is not above
     * rangeStart, it returns before allocating, and the previous slice stays in place.
     */
    private void buildSaturationColors(int rangeStart, int rangeEnd) {
        if (rangeEnd <= rangeStart)
            return;
        // The size is the inclusive count; callers in onTouch and setSelection clamp rangeEnd to
        // the last hue index, so every slot gets written.
        saturationColors = new int[rangeEnd - rangeStart + 1];
        int counter = 0;
        int start = 0;
        for (float i = 0; i < 256f; i += 6f) {
            // Positions outside the window still advance start, so later loops keep counting from
            // the true hue position.
            if (start < rangeStart || start > rangeEnd) {
                start++;
                continue;
            }
            saturationColors[counter] = Color.rgb(255, 0, (int) i);
            counter++;
            start++;
        }
        for (float i = 0; i < 256f; i += 6f) {
            if (start < rangeStart || start > rangeEnd) {
                start++;
                continue;
            }
            saturationColors[counter] = Color.rgb(255 - (int) i, 0, 255);
            counter++;
            start++;
        }
        for (float i = 0; i < 256f; i += 6f) {
            if (start < rangeStart || start > rangeEnd) {
                start++;
                continue;
            }
            saturationColors[counter] = Color.rgb(0, (int) i, 255);
            counter++;
            start++;
        }
        for (float i = 0; i < 256f; i += 6f) {
            if (start < rangeStart || start > rangeEnd) {
                start++;
                continue;
            }
            saturationColors[counter] = Color.rgb(0, 255, 255 - (int) i);
            counter++;
            start++;
        }
        for (float i = 0; i < 256f; i += 6f) {
            if (start < rangeStart || start > rangeEnd) {
                start++;
                continue;
            }
            saturationColors[counter] = Color.rgb((int) i, 255, 0);
            counter++;
            start++;
        }
        for (float i = 0; i < 256f; i += 6f) {
            if (start < rangeStart || start > rangeEnd) {
                start++;
                continue;
            }
            saturationColors[counter] = Color.rgb(255, 255 - (int) i, 0);
            counter++;
            start++;
        }
    }

    /**
     * Builds 192 shades of saturationColors[index] by subtracting and then adding an even offset
     * to each channel, clamped to 0..255. The first loop uses offsets 192 down to 0 (97 entries,
     * indices 0 to 96). The second starts again at 0 and stops when the array is full, so indices
     * 97 to 191 get offsets 0 to 188, and the base colour appears at both 96 and 97. For example,
     * a red channel of 200 gives 8 at index 0, 200 at index 96 and 255 at index 191. An index past
     * the slice returns and leaves the old shades.
     */
    private void buildShades(int index) {
        if (index >= saturationColors.length) return;
        brightnessColors = new int[192];
        int r = Color.red(saturationColors[index]);
        int g = Color.green(saturationColors[index]);
        int b = Color.blue(saturationColors[index]);
        int counter = 0;
        for (int i = brightnessColors.length; i >= 0; i -= 2) {
            if (counter < brightnessColors.length) {
                int r1 = (r - i) < 0 ? 0 : (r - i);
                int g1 = (g - i) < 0 ? 0 : (g - i);
                int b1 = (b - i) < 0 ? 0 : (b - i);
                brightnessColors[counter] = Color.rgb(r1, g1, b1);
                ++counter;
            }
        }
        // Resumes at counter 97 and stops at 192, so offset 190 is never written.
        for (int i = 0; i < brightnessColors.length; i += 2) {
            if (counter < brightnessColors.length) {
                int r1 = (r + i) > 255 ? 255 : (r + i);
                int g1 = (g + i) > 255 ? 255 : (g + i);
                int b1 = (b + i) > 255 ? 255 : (b + i);
                brightnessColors[counter] = Color.rgb(r1, g1, b1);
                ++counter;
            }
        }
    }

    /**
     * Packs the colour at each current index in the same "h", "s", "b" form that onTouch sends and
     * setSelection reads.
     */
    public ContentValues getCurrentSelection() {
        ContentValues curSel = new ContentValues();
        curSel.put("h", new Integer(hueColors[hueIndex]));
        curSel.put("s", new Integer(saturationColors[saturationIndex]));
        curSel.put("b", new Integer(brightnessColors[brightnessIndex]));
        return curSel;
    }

    /**
     * True once onDraw has run layoutPanels; before that, the bar sizes are zero and
     * setSelection's pixel scans cover no columns.
     */
    public boolean getInitLayoutStatus() {
        return initLayoutDone;
    }

    /**
     * Splits the canvas into the preview and three equal bars stacked brightness, saturation, hue
     * from the top. A canvas wider than its usable height puts the preview on the left at 60% of
     * the width less side margins, with the bars to its right; otherwise the preview sits on top
     * at 60% of the height with the bars below. Example, landscape: width 1000, usable height 300
     * and side margin 20 give actualWidth 960, panelWidth 556, bars 394 wide at x 566, each 100
     * tall at y 10, 110 and 210.
     */
    private void layoutPanels(Canvas canvas) {
        selectionColor = (appThemeIdx >= 4) ? Color.BLACK : Color.WHITE;
        // The usable height leaves a strip at the bottom of 0.6 times the content text size.
        int actualHeight = canvas.getHeight() - (int) (getContext().getResources().getDimensionPixelSize(DimenRes.common_text_size_content) * 0.6);
        boolean greaterWidth = canvas.getWidth() > actualHeight;

        if (greaterWidth) {   // left-right layout
            int actualWidth = canvas.getWidth() - getContext().getResources().getDimensionPixelSize(DimenRes.side_margin) * 2;
            originX = offsetX;
            originY = offsetY;
            panelWidth = (int) (actualWidth * 0.6 - offsetY * 2);
            panelHeight = actualHeight - offsetX * 2;
            brightnessX = originX + panelWidth;
            brightnessY = originY;
            brightnessWidth = actualWidth - panelWidth - offsetX;
            brightnessHeight = actualHeight / 3;
            saturationX = brightnessX;
            saturationY = originY + brightnessHeight;
            saturationWidth = brightnessWidth;
            saturationHeight = (actualHeight / 3);
            hueX = brightnessX;
            hueY = saturationY + saturationHeight;
            hueWidth = brightnessWidth;
            hueHeight = actualHeight / 3;
        } else {          // top-down layout
            originX = offsetX;
            originY = offsetY;
            panelWidth = canvas.getWidth() - offsetY * 2;
            panelHeight = (int) (actualHeight * 0.6 - offsetX * 2);
            brightnessX = originX;
            brightnessY = originY + panelHeight;
            brightnessWidth = canvas.getWidth() - offsetY * 2;
            brightnessHeight = (actualHeight - panelHeight) / 3;
            saturationX = originX;
            saturationY = brightnessY + brightnessHeight;
            saturationWidth = brightnessWidth;
            saturationHeight = (actualHeight - panelHeight) / 3;
            hueX = originX;
            hueY = saturationY + saturationHeight;
            hueWidth = brightnessWidth;
            hueHeight = (actualHeight - panelHeight) / 3;
        }
        // notify the layout listener once, after the first layout pass
        if (!initLayoutDone) {
            // Sent only after every bar field is assigned, so the geometry is in place by the time
            // the listener handles it.
            Handler myHandler = new Handler(layoutListener);
            myHandler.sendMessage(new Message());
        }
        this.initLayoutDone = true;
    }

    /**
     * Recomputes the layout and then draws the hue bar and its window outline, the saturation bar
     * and its marker, the brightness bar and its marker, and finally the preview. Each bar draws
     * one vertical line per colour, slightly wider than its segment, so neighbouring lines overlap
     * without gaps.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        layoutPanels(canvas);
        float segmentWidth, separatorWidth, brightnessSegmentWidth;
        Paint paint;

        if (hueColors == null) return;
        if (saturationColors == null) return;
        if (brightnessColors == null) return;

        // Segments can be fractional: a 394-pixel hue bar over 258 colours gives about 1.53 pixels
        // per line.
        segmentWidth = hueWidth / (float) hueColors.length;
        separatorWidth = saturationWidth / (float) saturationColors.length;
        brightnessSegmentWidth = brightnessWidth / (float) brightnessColors.length;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStrokeWidth(segmentWidth + 2);

        int startSelection = -1, endSelection = -1;
        for (int i = 0; i < hueColors.length; i++) {
            int x = (int) ((paint.getStrokeWidth() / 2f) + hueX + (i * segmentWidth));
            paint.setColor(hueColors[i]);
            // Records the x of both window ends for the outline; entries strictly inside the
            // window are drawn taller, inset by a fifth of the bar height instead of a third.
            if (i == hueRangeStart)
                startSelection = x;
            if (i == hueRangeEnd)
                endSelection = x;
            if (i <= hueRangeStart || i >= hueRangeEnd)
                canvas.drawLine(x, hueY + (hueHeight / 3), x, hueY + hueHeight - (hueHeight / 3), paint);
            else
                canvas.drawLine(x, hueY + (hueHeight / 5), x, hueY + hueHeight - (hueHeight / 5), paint);
        }

        CornerPathEffect pathEffect = new CornerPathEffect(getResources().getDimensionPixelSize(DimenRes.selector_corner_radius));
        Paint paintHueRange = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintHueRange.setColor(selectionColor);
        paintHueRange.setStyle(Paint.Style.STROKE);
        paintHueRange.setStrokeCap(Paint.Cap.ROUND);
        paintHueRange.setStrokeWidth(getResources().getDimensionPixelSize(DimenRes.lanj_each_line_spacing));
        paintHueRange.setStrokeJoin(Paint.Join.ROUND);
        paintHueRange.setStrokeCap(Paint.Cap.ROUND);
        paintHueRange.setPathEffect(pathEffect);
        paintHueRange.setAntiAlias(true);
        // The outline joins the lines at hueRangeStart and hueRangeEnd, inset vertically by
        // offsetY.
        canvas.drawRect(startSelection, hueY + offsetY, endSelection, hueY + hueHeight - offsetY, paintHueRange);

        paint.setStrokeWidth(separatorWidth + 1);

        for (int i = 0; i < saturationColors.length; i++) {
            paint.setColor(saturationColors[i]);
            canvas.drawLine((paint.getStrokeWidth() / 2f) + saturationX + (i * separatorWidth), saturationY + (saturationHeight / 3), (paint.getStrokeWidth() / 2f) + saturationX + (i * separatorWidth), saturationY + saturationHeight - (saturationHeight / 3), paint);
        }

        Paint paintSat = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintSat.setColor(selectionColor);
        paintSat.setStrokeCap(Paint.Cap.ROUND);
        paintSat.setStrokeWidth(getResources().getDimensionPixelSize(DimenRes.lanj_each_line_spacing) * 2);
        int satSelCenterX = -1;
        // Finds the first pixel column whose mapped index equals saturationIndex, the inverse of
        // the mapping in onTouch.
        for (int i = saturationX; i < saturationX + saturationWidth; i++) {
            int colorIndex = (int) (((double) (i - saturationX) / (double) saturationWidth) * saturationColors.length);
            if (colorIndex == saturationIndex) {
                satSelCenterX = i;
                break;
            }
        }
        // If no column is found, or the column is within two stroke widths of the right end, the
        // marker is drawn at that limit instead; this keeps the circle, whose radius is twice the
        // stroke width, clear of the end.
        if (satSelCenterX != -1 && satSelCenterX <= saturationX + saturationWidth - paintSat.getStrokeWidth() * 2) {
            canvas.drawLine(satSelCenterX - paintSat.getStrokeWidth() / 2, saturationY + saturationHeight / 5, satSelCenterX - paintSat.getStrokeWidth() / 2, saturationY + saturationHeight - saturationHeight / 5, paintSat);
            canvas.drawCircle(satSelCenterX - paintSat.getStrokeWidth() / 2, saturationY + saturationHeight - saturationHeight / 5, paintSat.getStrokeWidth() * 2, paintSat);
        } else {
            satSelCenterX = (int) (saturationX + saturationWidth - paintSat.getStrokeWidth() * 2);
            canvas.drawLine(satSelCenterX - paintSat.getStrokeWidth() / 2, saturationY + saturationHeight / 5, satSelCenterX - paintSat.getStrokeWidth() / 2, saturationY + saturationHeight - saturationHeight / 5, paintSat);
            canvas.drawCircle(satSelCenterX - paintSat.getStrokeWidth() / 2, saturationY + saturationHeight - saturationHeight / 5, paintSat.getStrokeWidth() * 2, paintSat);
        }

        paint.setStrokeWidth(brightnessSegmentWidth + 1);
        for (int i = 0; i < brightnessColors.length; i++) {
            paint.setColor(brightnessColors[i]);
            canvas.drawLine((paint.getStrokeWidth() / 2f) + brightnessX + (i * brightnessSegmentWidth), brightnessY + (brightnessHeight / 3), (paint.getStrokeWidth() / 2f) + brightnessX + (i * brightnessSegmentWidth), brightnessY + brightnessHeight - (brightnessHeight / 3), paint);
        }

        Paint paintBright = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintBright.setColor(selectionColor);
        paintBright.setStrokeCap(Paint.Cap.ROUND);
        paintBright.setStrokeWidth(getResources().getDimensionPixelSize(DimenRes.lanj_each_line_spacing) * 2);
        int brightSelCenterX = -1;
        // Same scan for the brightness marker, but here an unfound column draws no marker.
        for (int i = brightnessX; i < brightnessX + brightnessWidth; i++) {
            int colorIndex = (int) (((double) (i - brightnessX) / (double) brightnessWidth) * brightnessColors.length);
            if (colorIndex == brightnessIndex) {
                brightSelCenterX = i;
                break;
            }
        }
        if (brightSelCenterX != -1) {
            canvas.drawLine(brightSelCenterX - paintBright.getStrokeWidth() / 2, brightnessY + brightnessHeight / 5, brightSelCenterX - paintBright.getStrokeWidth() / 2, brightnessY + brightnessHeight - brightnessHeight / 5, paintBright);
            canvas.drawCircle(brightSelCenterX - paintBright.getStrokeWidth() / 2, brightnessY + brightnessHeight - brightnessHeight / 5, paintBright.getStrokeWidth() * 2, paintBright);
        }

        // Fills the preview with the selected shade, trimming its far edge by a third of the
        // brightness bar height when wide and by half when tall.
        paint.setColor(brightnessColors[brightnessIndex]);
        if (canvas.getWidth() > canvas.getHeight())
            canvas.drawRect(originX, originY, originX + panelWidth - brightnessHeight / 3, originY + panelHeight, paint);
        else
            canvas.drawRect(originX, originY, originX + panelWidth, originY + panelHeight - brightnessHeight / 2, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_MOVE)
            return false;

        // View-local touch coordinates are compared with the view-local bar positions.
        if ((int) event.getY() > hueY && (int) event.getY() < hueY + hueHeight) {
            // The window reaches a sixth of the bar width either side of the finger, a third of
            // the bar in all; a touch nearer either end is ignored without notifying. For example,
            // hueWidth 600 and x at hueX + 300 give a window from hueX + 200 to hueX + 400, so
            // hueIndex 129, hueRangeStart 86, hueRangeEnd 172 and an 87-colour slice.
            int startX = (int) (event.getX() - hueWidth / 6);
            int endX = (int) (event.getX() + hueWidth / 6);

            if (startX <= hueX)
                return false;

            if (endX >= hueX + hueWidth)
                return false;
            hueIndex = (int) ((((double) (event.getX() - hueX) / (double) hueWidth)) * hueColors.length);
            hueRangeStart = (int) ((((double) (startX - hueX) / (double) hueWidth)) * hueColors.length);
            hueRangeEnd = (int) ((((double) (endX - hueX) / (double) hueWidth)) * hueColors.length);

            if (hueRangeStart >= hueColors.length)
                hueRangeStart = hueColors.length - 1;

            if (hueRangeStart < 0)
                hueRangeStart = 0;

            if (hueRangeEnd >= hueColors.length)
                hueRangeEnd = hueColors.length - 1;

            if (hueRangeEnd < 0)
                hueRangeEnd = 0;

            // A new hue range rebuilds the saturation slice. Its shades are then rebuilt with the
            // old saturationIndex, clamped to the new slice.
            buildSaturationColors(hueRangeStart, hueRangeEnd);
            if (saturationIndex >= saturationColors.length)
                saturationIndex = saturationColors.length - 1;
            buildShades(saturationIndex);
        } else if ((int) event.getY() > saturationY && (int) event.getY() < saturationY + saturationHeight) {
            // An x beyond either end clamps to the first or last slice entry. brightnessIndex is
            // kept, so the same position in the rebuilt shades stays selected.
            saturationIndex = (int) ((((double) (event.getX() - saturationX) / (double) saturationWidth)) * saturationColors.length);
            if (saturationIndex >= saturationColors.length)
                saturationIndex = saturationColors.length - 1;
            if (saturationIndex < 0)
                saturationIndex = 0;
            buildShades(saturationIndex);
        } else if ((int) event.getY() > brightnessY && (int) event.getY() < brightnessY + brightnessHeight) {
            int cursorX = (int) event.getX();
            // A brightness drag only moves the index; no array is rebuilt.
            brightnessIndex = (int) ((((double) (cursorX - brightnessX) / (double) brightnessWidth)) * brightnessColors.length);
            if (brightnessIndex >= brightnessColors.length)
                brightnessIndex = brightnessColors.length - 1;
            if (brightnessIndex < 0)
                brightnessIndex = 0;
        }

        // notify the change listener of the current selection
        ContentValues curSel = new ContentValues();
        curSel.put("h", Integer.valueOf(hueColors[hueIndex]));
        curSel.put("s", Integer.valueOf(saturationColors[saturationIndex]));
        curSel.put("b", Integer.valueOf(brightnessColors[brightnessIndex]));
        // The Handler binds to this thread's looper, so the listener runs after onTouch returns
        // rather than inside it.
        Handler myHandler = new Handler(this.changeListener);
        Message message = new Message();
        message.obj = curSel;
        myHandler.sendMessage(message);

        // Redraws so the outline, the markers and the preview follow the new indices.
        view.invalidate();

        return false;
    }

    /**
     * Read by layoutPanels on the next draw; this setter does not request a redraw.
     */
    public void setAppThemeIdx(int appThemeIdx) {
        this.appThemeIdx = appThemeIdx;
    }

    /**
     * Restores a selection in the "h", "s", "b" form. For each key it scans the bar's pixel
     * columns for the first whose mapped colour equals the stored value, falling back to the
     * middle entry when none matches. The hue step rebuilds the saturation slice before saturation
     * is searched, and the saturation step rebuilds the shades before brightness is searched. The
     * scans rely on a completed layout: before it, the bar widths are zero, no columns are scanned
     * and every fallback applies.
     */
    public void setSelection(ContentValues color) {
        int h = color.getAsInteger("h");
        int s = color.getAsInteger("s");
        int b = color.getAsInteger("b");
        hueIndex = -1;
        int hueCenterPos = -1;

        for (int i = hueX; i < hueX + hueWidth; i++) {
            int colorIndex = (int) (((double) (i - hueX) / (double) hueWidth) * hueColors.length);
            if (hueColors[colorIndex] == h) {
                hueCenterPos = i;
                hueIndex = colorIndex;
                break;
            }
        }

        // Fallback to the middle of the hue bar, entry 129 of 258.
        if (hueIndex < 0 || hueIndex > hueColors.length) {  // fall back to the middle of the hue bar
            hueCenterPos = hueX + hueWidth / 2;
            hueIndex = hueColors.length / 2;
        }

        // Uses the same one-third window as onTouch; if it does not fit inside the bar, the method
        // returns with only hueIndex changed and no redraw.
        int hueRangeStartX = hueCenterPos - hueWidth / 6;
        int hueRangeEndX = hueCenterPos + hueWidth / 6;

        if (hueRangeStartX < hueX)
            return;

        if (hueRangeEndX > hueX + hueWidth)
            return;

        hueRangeStart = (int) ((((double) (hueRangeStartX - hueX) / (double) hueWidth)) * hueColors.length);
        hueRangeEnd = (int) ((((double) (hueRangeEndX - hueX) / (double) hueWidth)) * hueColors.length);
        if (hueRangeStart >= hueColors.length)
            hueRangeStart = hueColors.length - 1;
        if (hueRangeStart < 0)
            hueRangeStart = 0;
        if (hueRangeEnd >= hueColors.length)
            hueRangeEnd = hueColors.length - 1;
        if (hueRangeEnd < 0)
            hueRangeEnd = 0;

        buildSaturationColors(hueRangeStart, hueRangeEnd);

        saturationIndex = -1;

        // Searches the rebuilt slice, so only colours inside the new window can match.
        for (int i = saturationX; i < saturationX + saturationWidth; i++) {
            int colorIndex = (int) (((double) (i - saturationX) / (double) saturationWidth) * saturationColors.length);
            if (saturationColors[colorIndex] == s) {
                saturationIndex = colorIndex;
                break;
            }
        }

        if (saturationIndex < 0 || saturationIndex > saturationColors.length) {
            // Fallback to the middle of the current slice.
            saturationIndex = saturationColors.length / 2;
        }

        buildShades(saturationIndex);

        brightnessIndex = -1;

        for (int i = brightnessX; i < brightnessX + brightnessWidth; i++) {
            int colorIndex = (int) (((double) (i - brightnessX) / (double) brightnessWidth) * brightnessColors.length);
            // Shades are compared exactly; an unmatched b selects index 96, which holds the
            // unshifted base colour.
            if (brightnessColors[colorIndex] == b) {
                brightnessIndex = colorIndex;
                break;
            }
        }

        if (brightnessIndex < 0 || brightnessIndex >= brightnessColors.length)
            brightnessIndex = brightnessColors.length / 2;

        // Only a call that gets through every step requests a redraw.
        invalidate();
    }
}
