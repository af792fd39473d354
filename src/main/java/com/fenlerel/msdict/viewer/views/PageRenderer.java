package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.fenlerel.layout.Glyph;
import com.fenlerel.layout.Graphics;

/**
 * The layout engine's drawing device on an Android canvas. The canvas that draw() binds is painted on
 * until the engine ends its paint run; painting asked for with no canvas bound only marks that the
 * view needs to be redrawn.
 */
public class PageRenderer implements Graphics {
	// text size in sp for the style's font size index 0..5
	static final float[] FONT_SIZES = { 12, 16, 20, 24, 30, 36 };

	static final long SELECTED_TEXT = 0xFFFFFF;
	static final long SELECTION = 0x33B5E5;

	public boolean focused;

	private final Context context;
	private final float density;
	private Typeface symbolFont;
	private ContentRenderer imageDrawer;

	private Canvas canvas;
	private int drawCount, pageCount;
	private boolean dirty;

	private float scale = 1f; // the view zoom
	private float textScale = 1f; // the text size setting
	private float fontZoom = 1f; // set by the layout for shrunken tables

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();
	private final Paint fillPaint = new Paint();
	private final Paint.FontMetricsInt metrics = new Paint.FontMetricsInt();

	public PageRenderer(Context context) {
		this.context = context;
		this.density = context.getResources().getDisplayMetrics().density;
		// Sets a first font so the metrics hold before the layout measures anything.
		setFont(0, 1, 0, 0);
	}

	// binds the canvas the next paint run draws on, scaled by the view zoom
	public void draw(Canvas canvas) {
		this.canvas = canvas;
		// The save count lets endPage undo the zoom and every clip in one restore.
		drawCount = canvas.save();
		canvas.scale(scale, scale);
		dirty = false;
	}

	public boolean needsRedraw() {
		return dirty;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public float getTextScale() {
		return textScale;
	}

	public void setTextScale(float textScale) {
		this.textScale = textScale;
	}

	public void setImageDrawer(ContentRenderer imageDrawer) {
		this.imageDrawer = imageDrawer;
	}

	// true when there is a canvas to paint on; else the view has to be redrawn
	private boolean painting() {
		// Painting with no canvas bound draws nothing but marks the view for another draw.
		if (canvas == null)
			dirty = true;
		return canvas != null;
	}

	private static int color(long c) {
		// Only the low 32 bits of c are kept and alpha is forced opaque: 0x33B5E5 becomes
		// 0xFF33B5E5.
		return 0xFF000000 | (int) c;
	}

	@Override
	public void setFont(int face, int size, int style, int variant) {
		Typeface typeface;
		if (face == 1) {
			// MSDictApp.getTypeface loads the same asset
			if (symbolFont == null)
				symbolFont = Typeface.createFromAsset(context.getAssets(), "fonts/MSANDRSYM.ttf");
			typeface = symbolFont;
		} else
			typeface = Typeface.DEFAULT;
		int bold = (style & 2) != 0 ? Typeface.BOLD : 0;
		int italic = (style & 4) != 0 ? Typeface.ITALIC : 0;
		textPaint.setTypeface(Typeface.create(typeface, bold | italic));
		// Out-of-range sizes clamp: -1 gives 12 sp, 9 gives 36 sp.
		int index = size < 0 ? 0 : size >= FONT_SIZES.length ? FONT_SIZES.length - 1 : size;
		// Size 1 at density 2 with no scaling is 16*2 = 32 px; textScale and fontZoom reach the
		// paint only at the next setFont.
		textPaint.setTextSize(FONT_SIZES[index] * textScale * density * fontZoom);
		textPaint.getFontMetricsInt(metrics);
	}

	@Override
	public int getHeight() {
		// ascent is negative, so this is the full line height.
		return metrics.descent - metrics.ascent;
	}

	@Override
	public int getDepth() {
		return metrics.descent;
	}

	@Override
	public int charWidth(char ch) {
		return Math.round(textPaint.measureText(String.valueOf(ch)));
	}

	@Override
	public int measureText(char[] buf, int offset, int length) {
		return Math.round(textPaint.measureText(buf, offset, length));
	}

	@Override
	public long getSelectedTextColor(long color, long background) {
		return SELECTED_TEXT;
	}

	@Override
	public long getSelectionColor(long color, long background) {
		return SELECTION;
	}

	@Override
	public void setLineColor(long c) {
		linePaint.setColor(color(c));
	}

	@Override
	public void setFillColor(long c) {
		fillPaint.setColor(color(c));
	}

	@Override
	public void setTextColor(long c) {
		textPaint.setColor(color(c));
	}

	@Override
	public void drawPoint(int x, int y) {
		if (painting())
			canvas.drawPoint(x, y, textPaint);
	}

	@Override
	public void drawDot(int x, int y, int size) {
		if (painting())
			canvas.drawRect(x, y, x + size, y + size, textPaint);
	}

	@Override
	public void drawText(char[] buf, int offset, int length, int x, int y) {
		if (painting())
			canvas.drawText(buf, offset, length, x, y, textPaint);
	}

	// a line one pixel wide: the layout draws them across or down only
	@Override
	public void drawLine(int x1, int y1, int x2, int y2) {
		if (painting())
			canvas.drawRect(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2) + 1, Math.max(y1, y2) + 1, linePaint);
	}

	@Override
	public void fillRect(int x1, int y1, int x2, int y2) {
		if (painting())
			canvas.drawRect(x1, y1, x2, y2, fillPaint);
	}

	// the view's background is already under the canvas
	@Override
	public void eraseRect(int x1, int y1, int x2, int y2) {
		painting();
	}

	@Override
	public void clipRect(int x1, int y1, int x2, int y2) {
		if (canvas != null) {
			// Each clip replaces the previous one within the page instead of narrowing it.
			canvas.restoreToCount(pageCount);
			pageCount = canvas.save();
			canvas.clipRect(x1, y1, x2, y2);
		}
	}

	@Override
	public boolean drawsCombiningMarks() {
		return true;
	}

	@Override
	public boolean canRescaleTables() {
		return true;
	}

	@Override
	public boolean canRescaleImages() {
		return true;
	}

	@Override
	public int getSelectionStyle() {
		return focused ? 5 : 2;
	}

	@Override
	public void beginPage() {
		if (canvas != null)
			pageCount = canvas.save();
	}

	@Override
	public void endPage() {
		if (canvas != null) {
			// Undoes zoom, page and clip, and unbinds the canvas, so later painting only marks the
			// view dirty.
			canvas.restoreToCount(drawCount);
			canvas = null;
		}
	}

	@Override
	public void drawGlyph(int x, int y, Glyph glyph, float zoom) {
		if (painting() && imageDrawer != null) {
			// The drawer draws at 0,0 at the glyph's own size; translate and zoom place and scale
			// it.
			int count = canvas.save();
			canvas.translate(x, y);
			canvas.scale(zoom, zoom);
			imageDrawer.draw(canvas, fillPaint, 0, 0, glyph);
			canvas.restoreToCount(count);
		}
	}

	@Override
	public void setZoom(float zoom) {
		fontZoom = zoom;
	}

	@Override
	public void showCursor(int x, int y, int height) {
	}
}
