/*
 * Routes dictionary lookups and audio actions. An AudioLoader answers word status queries. An
 * optional Listener handles load and recorder changes; it is set from an AudioPlayer when a
 * dictionary is opened or switched. With no listener set, load and onRecorderChanged do nothing.
 */
package com.fenlerel.storage.api;

import com.fenlerel.msdict.viewer.catalog.DictionaryViewer;
import com.fenlerel.audio.cache.AudioLoader;
import com.fenlerel.audio.cache.AudioPlayer;

public class ReaderSession {
	protected AudioLoader index;
	protected Listener delegate;
	
	public ReaderSession() {
		index = new AudioLoader();
	}
	
	public int findIndex(String word) {
		// index is set in the constructor, so 1 is returned only if it has since been cleared.
		return index != null ? index.getStatus(word) : 1;
	}
	
	public void onRecorderChanged(Recorder recorder) {
		if(delegate != null) {
			delegate.onRecorderChanged(recorder);
		}
	}
	
	public void load(DictionaryViewer dv, String utf8word) { 
		if(delegate != null) {
		    try {
		        delegate.load(dv, utf8word);
		    } catch(StorageException e) {
		        // Storage failures are reported to the viewer instead of being thrown to the
		        // caller.
		        dv.reportFailure(e);
		    }
		}
	}
	
	public void openDictionary(DictionaryViewer dv, String key, short publisherId, short productId, short siteId, short bundleId, int version, String languageId) {
		// Cleared first, so the listener stays null when AudioPlayer.create returns null.
		delegate = null;
	    AudioPlayer player = AudioPlayer.create(dv, key, publisherId, productId, siteId, bundleId, version, languageId);
		if(player != null) {
			delegate = player;
		}
		index.loadWithIds(dv, key, publisherId, productId, siteId, bundleId, version, languageId);
	}

	public void switchDictionary(DictionaryViewer dv, String key) {
		// Checked before the listener is replaced, so it reflects the previously open dictionary;
		// the findIndex result below is discarded.
		boolean isAudioNeeded = (delegate != null);
		delegate = AudioPlayer.open(dv, key);
		index.loadWord(dv, key);		
		if(isAudioNeeded) {
			findIndex("absurdalny");		
		}		
	}

}
