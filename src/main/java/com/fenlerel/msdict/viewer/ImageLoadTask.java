package com.fenlerel.msdict.viewer;

import com.fenlerel.msdict.viewer.catalog.DictionaryTask;

import java.io.InputStream;

/** Reads one picture of the dictionary for an ImageLoader. */
class ImageLoadTask extends DictionaryTask {
	final ImageLoader loader;

	ImageLoadTask(ImageLoader loader, String name) {
		super(name);
		this.loader = loader;
	}

	@Override
	public void onData(String key, int dataSize, InputStream data) {
		loader.setImage(getName(), data);
	}
}
