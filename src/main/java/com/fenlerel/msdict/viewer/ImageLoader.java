package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Display;

import com.fenlerel.layout.FontProvider;
import com.fenlerel.layout.Glyph;
import com.fenlerel.msdict.query.Query;
import com.fenlerel.msdict.viewer.catalog.DictionaryManager;
import com.fenlerel.msdict.viewer.views.ArticleView;
import com.fenlerel.msdict.viewer.views.ContentRenderer;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Pictures in articles. An image names its picture by a data query of the dictionary
 * (?data&idx=N); its glyph is sized and drawn once the picture has come through the queue.
 */
class ImageLoader implements FontProvider, ContentRenderer {
	final Context context;
	final Display display;
	final HashMap<String, ImageGlyph> images = new HashMap<String, ImageGlyph>();
	ArticleView view; // laid out again when a picture arrives

	ImageLoader(Context context, Display display) {
		this.context = context;
		this.display = display;
	}

	@Override
	public Glyph findGlyph(String name) {
		if (!Query.isData(name))
			return null;

		// One glyph per picture name: later finds of the same name get the same glyph and queue no
		// second load.
		ImageGlyph image = images.get(name);
		if (image == null) {
			image = new ImageGlyph(name);
			images.put(name, image);
			DictionaryManager.getInstance(context).enqueue(new ImageLoadTask(this, name));
		}
		return image;
	}

	void setImage(String name, InputStream data) {
		ImageGlyph image = images.get(name);
		// An unknown name or data that does not decode leaves the glyph without a picture, and
		// draw() then paints nothing for it.
		Bitmap bitmap = BitmapFactory.decodeStream(data);
		if (image == null || bitmap == null)
			return;

		// scaled down to the display width
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Only wider pictures shrink, keeping their aspect: 800x600 on a 480-wide display becomes
		// 480x360. Multiplying before dividing keeps 600/800 from truncating to 0.
		if (width > display.getWidth()) {
			height = height * display.getWidth() / width;
			width = display.getWidth();
		}
		image.togglePayload(bitmap);
		image.setWidth(width);
		image.setHeight(height);
		image.setConsumed(true);

		// The new size changes the layout, so the article is laid out again.
		if (view != null)
			view.relayout();
	}

	@Override
	public void draw(Canvas canvas, Paint p, int x, int y, Glyph glyph) {
		Object bitmap = ((ImageGlyph) glyph).getPayload();
		if (bitmap instanceof Bitmap)
			canvas.drawBitmap((Bitmap) bitmap, null, new Rect(x, y, x + glyph.getWidth(), y + glyph.getHeight()), p);
	}
}
