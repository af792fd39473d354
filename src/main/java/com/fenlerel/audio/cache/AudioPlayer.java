package com.fenlerel.audio.cache;

import com.fenlerel.storage.api.Listener;
import com.fenlerel.storage.api.Recorder;
import com.fenlerel.storage.api.Source;
import com.fenlerel.storage.api.StorageException;
import com.fenlerel.msdict.viewer.catalog.DictionaryViewer;

/**
 * Listener implementation used to play pronunciation.
 * 
 * The following steps are performed on playing a sound:
 * + the cache is searched for the sound;
 * + if the sound is available it is loaded from the cache and played;
 * + if it is not found in the cache, the server is queried for it. if the server
 *    returns it, then it is cached and played; if not, then a failure is reported. 
 */
public class AudioPlayer implements Listener {
	
	//the recorder that keeps and plays the sound
	protected Recorder recorder = null;

	//the viewer where the dictionary is opened; this is needed to access the navigator, the formatter and for error reporting
	//it is updated on each request
	protected DictionaryViewer viewer;

	/**
	 * The key selects the audio cache directory. It is registered with storage when the player is
	 * constructed.
	 */
	protected String key;
	
	//builds the url to be queried
	protected UrlBuilder urlBuilder;
	
	//indicates if a sound is being loaded from the server; new loads wait until it is cleared
	protected static volatile boolean loading = false;

	//the thread that fetches the sound
	protected Thread thread;

	public AudioPlayer(DictionaryViewer viewer, String key) {
		this.viewer = viewer;
		this.key = key;
		urlBuilder = new LegacyUrlBuilder(key);
		
		register();
	}

	public AudioPlayer(DictionaryViewer viewer, String key,
					   short publisherId, short productId, short siteId, short bundleId, int version, String languageId) {
		this.viewer = viewer;
		this.key = key;
		urlBuilder = new ServiceUrlBuilder(key, languageId, publisherId, productId, siteId, bundleId, version);
		
		register();
	}

	public static AudioPlayer create(DictionaryViewer viewer, String key,
					   short publisherId, short productId, short siteId, short bundleId, int version, String languageId) {
		return new AudioPlayer(viewer, key, publisherId, productId, siteId, bundleId, version, languageId);
	}

	private void register() {
		viewer.getStorage().addAudioKey(key);
	}

	public static AudioPlayer open(DictionaryViewer viewer, String key) {
		return new AudioPlayer(viewer, key);
	}

	@Override
	public void onRecorderChanged(Recorder recorder) {
		this.recorder = recorder;
	}

	void startThread(Source source, String query, String filepath) {
		thread = new Thread(new AudioDownloadTask(this, source, query, filepath));
		// Runs at maximum priority, above the index fetch that AudioLoader starts at minimum
		// priority.
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
	}

	/** 
	 * Loads a sound from the cache or from the server if the cache is empty.
     *
     * @param viewer the viewer that displays the sound
     * @param utf8word the name of the sound to be loaded
	 */
	@Override
	public void load(DictionaryViewer viewer, String utf8word) throws StorageException {
		this.viewer = viewer;
		
		// The recorder arrives through onRecorderChanged. Until then every load fails with code 1.
		if (recorder == null)
			throw new StorageException(1);
		
		// For example, cache dir "d/" and word "cat" give "d/cat.wav".
		String filepath = viewer.getStorage().getAudioCacheDir(key) + utf8word;
		filepath += ".wav";
		// The flag is static, so this waits for the download of any player to finish.
		// AudioDownloadTask clears it in its finally block.
		while (loading == true) {
		}
		if (viewer.getStorage().isCached(filepath)) {
			recorder.play(filepath);
			// A null failure tells the viewer that the cached sound was played.
			if (viewer != null)
				viewer.reportFailure(null);
		} else {
			// Set before the thread starts, so a concurrent load waits here until the download
			// finishes.
			loading = true;
			// The fragment "=wav&" completes "&outFmt" into "&outFmt=wav&wordId=".
			String query = urlBuilder.getPlayUrl("=wav&", utf8word);
			startThread(viewer.getSourceFactory().createSource(), query, filepath);
		}
	}
	
	//called from the finished/failed thread when fetching query has stopped
	void onError(Throwable th) {
		// Runs on the download thread, not the caller's thread.
		thread = null;
        if (viewer != null)
            viewer.reportFailure(th);
	}
}
