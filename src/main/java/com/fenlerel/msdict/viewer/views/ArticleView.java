/*
 * Shows a laid-out article in a scrolling, zoomable view. A TextEditor lays the document out and a
 * PageRenderer paints it. The view's own scroll position is in zoomed pixels, while the editor's
 * offsets and viewport are in unzoomed document units, so most methods multiply or divide by zoom
 * and round with +0.5. scrollTo clamps the position and onScrollChanged pushes it back into the
 * editor. Key, zoom, reflow and document changes end by resyncing the view scroll from the
 * editor's offsets. Clicks on a selection become link queries or definition lookups sent to the
 * SuggestionListener.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;
import android.widget.ZoomButtonsController;

import com.fenlerel.layout.FontProvider;
import com.fenlerel.layout.Node;
import com.fenlerel.layout.Rectangle;
import com.fenlerel.layout.TagAttributes;
import com.fenlerel.layout.TextEditor;

public class ArticleView extends View {
	PageRenderer renderer;
	TextEditor docView;
	/**
	 * Document scale factor; zoomTo keeps it between 1 and 3, and setTextSize resets it to 1.
	 */
	float zoom;
	/**
	 * setZoomEnabled creates at most one of these two, chosen by platform version; both are null
	 * while zoom is disabled.
	 */
	ZoomButtonsController zoomButtons;
	PinchZoomDetector pinchZoom;
	private SuggestionListener linkListener;
	private GestureDetector gestureDetector;
	private KeyHandler keyHandler;
	/**
	 * When false, neither selection clicks nor showDefinition report a definition, and keys go to
	 * KeyNavigationHandler.
	 */
	private boolean definitionsEnabled;
	Scroller scroller;
	
	/**
	 * Root of the current article, kept so onMeasure can lay it out again; null until setDocument
	 * and after clearDocument.
	 */
	private Node document;

	public ArticleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The renderer must exist before init, which hands it to the TextEditor.
		this.renderer = new PageRenderer(getContext());
		this.zoom = 1;
		this.zoomButtons = null;
		this.pinchZoom = null;
		this.gestureDetector = new GestureDetector(getContext(), new GestureHandler(this));
		this.definitionsEnabled = true;

		this.document = null;
		init();
	}

	/**
	 * Keeps the document point under (focusX, focusY) fixed on screen. At zoom 1 with scrollX 50,
	 * zooming to 2 around focusX 100 gives dx = 2*100/1 - 100 = 100 and scrollX = 100 + 2*50/1 =
	 * 200, so point (50+100)/1 = 150 is still at (200+100)/2 = 150.
	 */
	protected void zoomTo(float newZoom, float focusX, float focusY) {
		float clampedZoom;
		if (newZoom < 1.0F)
			clampedZoom = 1.0F;
		else if (newZoom > 3.0F)
			clampedZoom = 3.0F;
		else
			clampedZoom = newZoom;
		
		float dx = clampedZoom * focusX / this.zoom - focusX;
		float dy = clampedZoom * focusY / this.zoom - focusY;
		float scrollX = dx + clampedZoom * getScrollX() / this.zoom;
		float scrollY = dy + clampedZoom * getScrollY() / this.zoom;
		
		this.zoom = clampedZoom;
		this.renderer.setScale(this.zoom);
		// The editor viewport is the padded view size in document units; for example, 600 inner
		// pixels at zoom 1.5 give 400.
		this.docView.setViewportSize(
				(int) ((getWidth() - getPaddingLeft() - getPaddingRight())
						/ this.zoom + 0.5), (int) ((getHeight() - getPaddingTop() - getPaddingBottom())
						/ this.zoom + 0.5), false);
		
		scrollTo((int) (scrollX + 0.5), (int) (scrollY + 0.5));
		
		int position = docView.getFirstVisiblePosition();
		this.docView.setCursor(position, false);
		
		postInvalidate();
	}

	void openLink(String link) {
		if (linkListener != null) {
			linkListener.onQuerySubmitted(link);
		}
	}

	void showDefinition(String text, String language) {
		if (definitionsEnabled && linkListener != null) {
			linkListener.onItemSelected(text, language);
		}
	}

	/**
	 * Acts on the start of a non-empty selection. An anchor with a link submits that link as a
	 * query; otherwise, if definitions are enabled, the word there is reported, with the value
	 * under attribute key 3 as its language. Returns false when nothing was reported, including
	 * when no listener is set.
	 */
	boolean handleSelectionClick() {
		boolean handled = false;
		int start;
		if (linkListener != null && docView.selectionLength() != 0) {
			start = docView.selectionStart();
			TagAttributes tagAttributes = docView.getAnchorAt(start);
			if (tagAttributes != null) {
				if (tagAttributes.link != null) {
					linkListener.onQuerySubmitted(tagAttributes.link);
					handled = true;
				}
				else {
					if (definitionsEnabled) {
						TagAttributes defTag = docView.getWordAt(start);
						if (defTag != null) {
							String text = docView.getText(defTag.start, defTag.length, false);
							String language = docView.getAttributeAt(defTag.start, 3);
							linkListener.onItemSelected(text, language);
							handled = true;
						}	
					}
				}
			}
			else {
				if (definitionsEnabled) {
					TagAttributes defTag = docView.getWordAt(start);
					if (defTag != null) {
						String text = docView.getText(defTag.start, defTag.length, false);
						String language = docView.getAttributeAt(defTag.start, 3);
						linkListener.onItemSelected(text, language);
						handled = true;
					}	
				}
			}
		}
		return handled;
	}
	
	/**
	 * The editor moves first, then its unzoomed offsets are converted to view pixels, and scrollTo
	 * clamps them.
	 */
	public void goToPosition(int position)
	{
		docView.scrollToPosition(position);
		int x = (int)(this.docView.getOffsetX() * this.zoom + 0.5);
		int y = (int)(this.docView.getOffsetY() * this.zoom + 0.5);
		scrollTo(x, y);
	}

	/**
	 * Swaps the key handler along with the flag, so key handling follows the same mode as clicks.
	 */
	public void setDefinitionsEnabled(boolean enabled)
	{
		if (enabled) {
			this.keyHandler = new DefinitionKeyHandler();
		} else {
			this.keyHandler = new KeyNavigationHandler();
		}
		this.definitionsEnabled = enabled;
	}

	/**
	 * Runs from the constructor before the view has a size, so the editor starts with zero-sized
	 * bounds and uses the window's visible frame as its viewport; onSizeChanged replaces that once
	 * real dimensions exist.
	 */
	protected void init()
	{
		setFocusableInTouchMode(true);
		Rectangle bounds = new Rectangle();
		bounds.setSize(0, 0);
		this.docView = new TextEditor(this.renderer, bounds, null);
		Rect frame = new Rect();
		getWindowVisibleDisplayFrame(frame);
		this.docView.setViewportSize(frame.width(), frame.height(), true);
		this.scroller = new Scroller(getContext());
		this.keyHandler = new DefinitionKeyHandler();
	}
	
	public void clearDocument()
	{
		this.document = null;
		this.docView.clear();
	}
	
	/**
	 * Scroll metrics are in view pixels: extent is the padded view size, while offset and range
	 * are the editor's unzoomed values times zoom, rounded.
	 */
	protected int computeHorizontalScrollExtent()
	{		
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}
	
	protected int computeHorizontalScrollOffset()
	{
		return (int) (0.5 + this.zoom * this.docView.getOffsetX());
	}
	
	protected int computeHorizontalScrollRange()
	{
		return (int) (0.5 + this.zoom * this.docView.getContentWidth());
	}
	
	protected int computeVerticalScrollExtent()
	{
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}
	
	protected int computeVerticalScrollOffset()
	{
		return (int) (0.5 + this.zoom * this.docView.getOffsetY());
	}
	
	protected int computeVerticalScrollRange()
	{
		return (int) (0.5 + this.zoom * this.docView.getContentHeight());
	}
	
	/**
	 * Reflow can move the editor's offsets, so the view scroll is resynced afterwards.
	 */
	public void relayout()
	{
		this.docView.reflow();
		int x = (int) (0.5 + this.docView.getOffsetX() * this.zoom);
		int y = (int) (0.5 + this.docView.getOffsetY() * this.zoom);
		scrollTo(x, y);
		postInvalidate();
	}
	
	/**
	 * Without a selection this does nothing. Otherwise both ends move to the cursor, and a repaint
	 * is posted only if the renderer asks for one.
	 */
	public void collapseSelection()
	{
		if (this.docView.selectionLength() <= 0) {			
			return;
		}
		
		this.docView.setSelectionRange(this.docView.getCursor(), this.docView.getCursor(), false);
		if (this.renderer.needsRedraw()) {			
			postInvalidate();
		}
	}
	
	public int getFirstVisiblePosition()
	{
		return this.docView.getFirstVisiblePosition();
	}
	
	public TextEditor getDocView()
	{
		return this.docView;
	}
	
	public int getDocumentWidth()
	{
		return this.docView.getContentWidth();
	}
	
	public int getDocumentLength()
	{
		return this.docView.getTotalLength();
	}
	
	/**
	 * Returns null without a selection; otherwise returns the value under attribute key 3 at the
	 * selection start.
	 */
	public String getSelectedLanguage()
	{
		String str;
		if (this.docView.selectionLength() <= 0) {			
			str = null;
		}
		else {
			str = this.docView.getAttributeAt(this.docView.selectionStart(), 3);
		}
		
		return str;
	}
	
	/**
	 * Null both when nothing is selected and when no anchor covers the selection start.
	 */
	public String getSelectedLink()
	{
		String str;
		if (this.docView.selectionLength() <= 0) {			
			str = null;
		}
		else {
			TagAttributes tagAttributes = this.docView.getAnchorAt(this.docView.selectionStart());
			if (tagAttributes == null) {
				str = null;
				return str;
			}
			str = tagAttributes.link;
		}
		
		return str;
	}
	
	public String getSelectedText()
	{
		String str;
		if (docView.selectionLength() <= 0) {			
			str = null;
		}
		else {
			str = this.docView.getText(this.docView.selectionStart(), this.docView.selectionLength(), false);
		}
		
		return str;
	}
	
	public String getText()
	{
		return this.docView.getText(0, this.docView.getTotalLength(), false);
	}
	
	protected void onDetachedFromWindow()
	{
		if (this.zoomButtons != null) {		
			this.zoomButtons.setVisible(false);
		}
		super.onDetachedFromWindow();
	}
	
	/**
	 * Clips to the padded viewport in scrolled canvas coordinates so nothing is painted over the
	 * padding; the focus flag must be set before drawing.
	 */
	protected void onDraw(Canvas canvas)
	{
		int left = getPaddingLeft() + getScrollX();
		int top = getPaddingTop() + getScrollY();
		int right = left + (getWidth() - getPaddingLeft() - getPaddingRight());
		int bottom = top + (getHeight() - getPaddingTop() - getPaddingBottom());
		
		canvas.clipRect(left, top, right, bottom);
		boolean focused = isFocused();
		
		this.renderer.focused = focused;
		this.renderer.draw(canvas);
		this.docView.redraw();
	}
	
	/**
	 * Any fling is stopped first so it cannot override the key handler's position. When the
	 * handler consumes the key, the view scroll is resynced from the editor offsets.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled;
		this.scroller.forceFinished(true);
		
		if (this.keyHandler.handleKey(keyCode, event, this)) {			
			int x = (int) (0.5 + this.docView.getOffsetX() * this.zoom);
			int y = (int) (0.5 + this.docView.getOffsetY() * this.zoom);
			scrollTo(x, y);	
			
			if (this.renderer.needsRedraw()) {			
				postInvalidate();
			}
			
			handled = true;
		}
		else { 			
			handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;
	}
	
	/**
	 * Height comes from laying the document out in a separate TextEditor at the padded width,
	 * which leaves the live editor untouched. With no document or zero width the height is 0;
	 * AT_MOST caps it and EXACTLY replaces it, and an UNSPECIFIED width falls back to the live
	 * editor's content width.
	 */
	protected void onMeasure(int widthSpec, int heightSpec)
	{
		int height = 0;
		int width = MeasureSpec.getSize(widthSpec);
		
		if (MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED) {			
			width = this.docView.getContentWidth();
		}
		
		if (width > 0 && this.document != null) {
			Rectangle bounds = new Rectangle();
			bounds.setSize(width - getPaddingLeft() - getPaddingRight(), 0);
			TextEditor measureEditor = new TextEditor(this.renderer, bounds, null);
			measureEditor.setMode(bounds.getWidth());
			if (this.document != null) {
				measureEditor.setDocument(this.document, false);
			}
			height = measureEditor.getContentHeight();
		}
		
		int mode = MeasureSpec.getMode(heightSpec);
		
		if (mode == MeasureSpec.AT_MOST) {
			if (height > MeasureSpec.getSize(heightSpec)) {
				height = MeasureSpec.getSize(heightSpec);
			}
		}
		
		mode = MeasureSpec.getMode(heightSpec);
		
		if (mode == MeasureSpec.EXACTLY) {
			height = MeasureSpec.getSize(heightSpec);
		}
		
		setMeasuredDimension(width, height);
	}
	
	/**
	 * Converts the view scroll to document units (left 300 at zoom 2 gives 150) and moves the
	 * editor there, with padding added to its origin.
	 */
	protected void onScrollChanged(int left, int top, int oldLeft,
			int oldTop)
	{
		int x = (int) (0.5 + left / this.zoom);
		int y = (int) (0.5 + top / this.zoom);
		
		int originX = getPaddingLeft() + x;
		int originY = getPaddingTop() + y;
		this.docView.scrollTo(originX, originY);
		this.docView.setScrollX(x);
		this.docView.setScrollY(y);
		if (this.renderer.needsRedraw())
		{
			postInvalidate();
		}
			
	}
	
	/**
	 * With a real size, the cursor is anchored at the first visible position if nothing is
	 * selected. The viewport is then reset in document units, and the view scroll follows wherever
	 * the editor ended up.
	 */
	protected void onSizeChanged(int width, int height, int oldWidth,
			int oldHeight) {

		super.onSizeChanged(width, height, oldWidth, oldHeight);
		
		if (height > 0 && width > 0) {
			
			if (this.docView.selectionLength() == 0) {
				int position = getFirstVisiblePosition();
				this.docView.setCursor(position, false);
			}
			
			int innerWidth = width - (getPaddingLeft() + getPaddingRight());
			int innerHeight = height - (getPaddingTop() + getPaddingBottom());
			this.docView.scrollTo(getPaddingLeft(), getPaddingTop());
			
			this.docView.setViewportSize(innerWidth, innerHeight, true);
			
			int zoomedWidth = (int) (innerWidth / this.zoom + 0.5);
			int zoomedHeight = (int) (innerHeight / this.zoom + 0.5);
			this.docView.setViewportSize(zoomedWidth, zoomedHeight, false);
			
			float offsetX = this.docView.getOffsetX();
			float offsetY = this.docView.getOffsetY();
			int x = (int) (offsetX * this.zoom + 0.5);
			int y = (int) (offsetY * this.zoom + 0.5);
			scrollTo(x, y);
			postInvalidate();
		}

	}

	
	/**
	 * ACTION_DOWN takes focus so later key events reach this view; the pinch detector sees each
	 * event before the gesture detector.
	 */
	public boolean onTouchEvent(MotionEvent event) {
    	
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            requestFocus();
        }
        
        if (pinchZoom != null && pinchZoom.handleTouch(event)) {
            return true;
        }

        return gestureDetector.onTouchEvent(event) ? true
                : super.onTouchEvent(event);
    }
	
	/**
	 * The step is measured from the editor's offsets, not from getScrollX/Y.
	 */
	public void scrollBy(int dx, int dy) {

		float offsetX = this.docView.getOffsetX();
		int x = (int) (0.5 + offsetX * this.zoom);
		float offsetY = this.docView.getOffsetY();
		int y = (int) (0.5 + offsetY * this.zoom);
		scrollTo(x + dx, y + dy);

	}
	
	/**
	 * Clamps each axis to [0, range - extent]; for example, range 1000, extent 400 and x 700 give
	 * 600, and content smaller than the view pins to 0.
	 */
	public void scrollTo(int x, int y) {
		int newY;
		
		int newX = x;
		
		if (computeHorizontalScrollExtent() + newX > computeHorizontalScrollRange()) {
			newX = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
		}
		
		if (newX < 0) {
			newX = 0;
		}
		
		if (computeVerticalScrollExtent() + y > computeVerticalScrollRange()) {
			newY = computeVerticalScrollRange() - computeVerticalScrollExtent();
		} else {
			newY = y;
		}
		
		if (newY < 0) {
			newY = 0;
		}
		
		// View.scrollTo skips onScrollChanged when nothing moves, so it is called directly; the
		// editor still gets the position after zoom or reflow has changed its units.
		if (newX == getScrollX() && newY == getScrollY()) {
			onScrollChanged(newX, newY, newX, newY);
		} else {			
			super.scrollTo(newX, newY);
		}
		
	}
	
	/**
	 * Stops any fling, loads the node into the editor, keeps it for onMeasure and returns to the
	 * top.
	 */
	public void setDocument(Node node) {
		this.document = node;
		this.scroller.forceFinished(true);
		this.docView.setDocument(node);
		scrollTo(0, 0);
		postInvalidate();
	}

	public void setImageDrawer(ContentRenderer imageDrawer){
		this.renderer.setImageDrawer(imageDrawer);
	}
	public void setImageLoader(FontProvider imageLoader) {
		this.docView.attachViewport(imageLoader);
	}
	public void setOnLinkListener(SuggestionListener onLinkListener) {
		this.linkListener = onLinkListener;
	}

	/**
	 * Only small, normal or large are accepted; anything else throws. The factor is multiplied by
	 * the system font scale, so large at 1.15 gives 1.61. Only when this differs from the current
	 * scale does zoom return to 1 and the text reflow, keeping the cursor at the first visible
	 * position if nothing is selected.
	 */
	public void setTextSize(String textSize) {
		float sizeFactor;
		if ("small".equals(textSize)) {
			sizeFactor = 0.8F;
		} else if ("large".equals(textSize)) {
			sizeFactor = 1.4F;
		} else if ("normal".equals(textSize)) {
			sizeFactor = 1.0F;
		} else {
			throw new RuntimeException("Unsuported text size");
		}

		float fontScale = getResources().getConfiguration().fontScale;
		float scale = sizeFactor * fontScale;
		if (this.renderer.getTextScale() != scale) {
			this.renderer.setTextScale(scale);
			this.zoom = 1.0F;
			this.renderer.setScale(this.zoom);
			this.docView.setViewportSize(getWidth() - getPaddingLeft() - getPaddingRight(),
					getHeight() - getPaddingTop() - getPaddingBottom(), false);
			if (this.docView.selectionLength() == 0) {
				int position = getFirstVisiblePosition();
				this.docView.setCursor(position, false);
			}
			this.docView.reflow();
			// Zoom is 1 here, so the editor offsets serve as view pixels unchanged.
			scrollTo(this.docView.getOffsetX(), this.docView.getOffsetY());
		}
	}

	/**
	 * Eclair and later get pinch zoom and older versions get zoom buttons; an existing detector is
	 * kept. Disabling hides the buttons and drops both.
	 */
	public void setZoomEnabled(boolean enabled) {
		if (enabled) {
			if (pinchZoom == null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
					pinchZoom = new PinchZoomDetector();
					pinchZoom.setListener(new PinchZoomListener(this));
				} else if (zoomButtons == null) {
					ZoomButtonsListener zoomButtonsListener = new ZoomButtonsListener(
							this);
					zoomButtons = new ZoomButtonsController(this);
					zoomButtons.setOnZoomListener(zoomButtonsListener);
				}
			}
		} else {
			if (zoomButtons != null) {
				zoomButtons.setVisible(false);
			}
			zoomButtons = null;
			pinchZoom = null;
		}
	}
}
