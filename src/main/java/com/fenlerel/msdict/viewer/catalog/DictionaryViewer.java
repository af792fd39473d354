/*
 * Drives dictionary viewing from msdict URIs. lookup resolves a URI against the previous one,
 * opens a reader and DictionaryReader for the named dictionary when needed, loads the word list,
 * and hands the query to executeQuery. executeQuery dispatches on the query kind to entry display,
 * list views, media streams or pronunciation. Results go back through the DictionaryCallback,
 * mostly as onDictionary with a decoded Node tree, onStatus with a list position, or onMessage
 * when nothing matched. The open dictionary, reader, last query and word list are shared fields:
 * closeDictionary clears them, and onLoadFinished replays lastQuery once loading succeeds.
 */
package com.fenlerel.msdict.viewer.catalog;

import com.fenlerel.LongHolder;
import com.fenlerel.debug.Assert;
import com.fenlerel.layout.Node;
import com.fenlerel.layout.StyleProps;
import com.fenlerel.msdict.engine.FormatException;
import com.fenlerel.msdict.engine.MsDictException;
import com.fenlerel.msdict.index.BlockSource;
import com.fenlerel.msdict.index.MediaReader;
import com.fenlerel.msdict.index.DecoderProvider;
import com.fenlerel.msdict.index.DictionaryReader;
import com.fenlerel.msdict.index.EntryNotFoundException;
import com.fenlerel.msdict.index.EntryTree;
import com.fenlerel.msdict.download.LoadListener;
import com.fenlerel.msdict.query.Query;
import com.fenlerel.msdict.query.QueryBuilder;
import com.fenlerel.msdict.query.QueryParser;
import com.fenlerel.msdict.query.SimpleUri;
import com.fenlerel.msdict.parse.ContentSink;
import com.fenlerel.msdict.parse.HandlerFactory;
import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.storage.api.Recorder;
import com.fenlerel.storage.api.ReaderSession;
import com.fenlerel.storage.api.SourceFactory;
import com.fenlerel.storage.api.Storage;
import com.fenlerel.storage.api.StorageException;

import java.io.IOException;

public abstract class DictionaryViewer implements LoadListener, DecoderProvider {
	/**
	 * Null while no dictionary is open; executeQuery and the show/run helpers dereference it
	 * without a check, so they rely on lookup having opened one.
	 */
	DictionaryReader dictionary = null;
	public abstract Storage getStorage();
	protected abstract BlockSource createReader(DictionaryInfo d) throws IOException;
	protected abstract Recorder createRecorder();
	protected abstract HandlerFactory getHandlerFactory();
	public abstract SourceFactory getSourceFactory();
	protected abstract ContentSink createContentSink(String encoding);
	protected abstract void logError(Throwable t);

	/**
	 * Pronunciation session set by loadPronunciation; it is null when no audio path is known,
	 * which makes pronunciation queries throw.
	 */
	ReaderSession speaker = null;
	BlockSource reader;
	DictionaryCallback cb;
	/**
	 * URI of the last lookup; relative lookups resolve against it, and onLoadFinished reissues it.
	 */
	SimpleUri lastQuery;

	/**
	 * Language of the current DictionaryInfo, used as the default pronunciation path.
	 */
	String audioServerUri = null;
	/**
	 * Filled lazily by getCachedDictionaries.
	 */
	DictionaryInfo[] dictionaries = null;

	/**
	 * Set when an entry read hit EntryNotFoundException, so the next successful onLoadFinished
	 * sends cb.onFinish once.
	 */
	boolean pendingNotify = false;
	boolean hasError = false;
	/**
	 * True once loadWordList has run for the open dictionary, even if it found no list; wordList
	 * then stays null.
	 */
	boolean wordListLoaded = false;
	String[] wordList = null;

	public DictionaryViewer(DictionaryCallback cbp) {
		cb = cbp;
	}

	public int getCount() {
		return dictionary == null ? 0 : dictionary.getCount();
	}

	protected boolean isSpecialEntry() {
		// True only for the six listed revision/locale pairs; convertLinks uses it to prune nested
		// type 8 nodes, and it needs an open dictionary.
		return ((dictionary.getRevision() == 26 && dictionary.getLocale() == 1)
				|| (dictionary.getRevision() == 59 && dictionary.getLocale() == 4)
				|| (dictionary.getRevision() == 59 && dictionary.getLocale() == 5)
				|| (dictionary.getRevision() == 56 && dictionary.getLocale() == 3)
				|| (dictionary.getRevision() == 56 && dictionary.getLocale() == 4)
				|| (dictionary.getRevision() == 56 && dictionary.getLocale() == 5));
	}

	public boolean hasIndex() {
		return dictionary == null ? false : dictionary.isCompressed();
	}

	/** Test if a dictionary is currently open for viewing */
	public boolean isOpen() {
		return dictionary != null;
	}

	public boolean hasWordList() {
		return wordList != null;
	}

	public int getWordCount() {
		return wordList == null ? 0 : wordList.length;
	}

	/** Convert dictionary links to query links. */
	Node convertLinks(Node root) {
		StyleProps link = new StyleProps();
		link.spacingAfter = 0xFF;
		link.extraBits = 1;
		link.flags = 8704;
		StyleProps idiom = new StyleProps();
		idiom.patternStyle = 2;
		idiom.shadingColor = 2;
		idiom.flags = 16384;
		boolean special = isSpecialEntry();

		// Walks every node in document order from root; after a removal, it is moved back to the
		// preceding node, so the next step resumes just after the detached node.
		for (Node it = root; it != null; it = (it != null ? it.getNextInDocument() : null)) {
			// Remove the node if it lies inside two or more nodes of the same type
			if (it.getType() == 8 && special) {
				Node n = it.getParent();
				// Counts every type 8 ancestor up to the root, not just the direct parent.
				int sameTypeAncestors = 0;
				while (n != null) {
					if (n.getType() == 8)
						sameTypeAncestors++;
					n = n.getParent();
				}

				// For example, a type 8 node with two type 8 ancestors is detached, while one with
				// a single type 8 ancestor is kept.
				if (sameTypeAncestors >= 2) {
					n = it;
					it = it.getPreviousInDocument();
					n.detach();
					n = null;
				}
			}
			if (it.getType() == 9) {
				it.setStyle(idiom);
			} else if (it.getType() == 7 && it.getAttribute(1) != null) {
				it.setStyle(link);

				// Rewrites the link target as a kind 1, action 1 text query, which executeQuery
				// answers by searching the EntryTree built from the first range.
				QueryBuilder qb = new QueryBuilder();
				qb.setKind((byte) 1);
				qb.setAction((byte) 1);
				String text = it.getAttribute(2);
				// Without attribute 2, the link text must come from a single type 1 child, which
				// the assertion checks before its characters are read.
				if (text == null) {
					Assert.assertTrue(it.getFirstChild() != null
							&& it.getFirstChild().getType() == 1
							&& it.getFirstChild() == it.getLastChild());
					text = new String(it.getFirstChild().getTextChars());
				}

				qb.setText(text);
				// The leading ? gives the query-only form that executeQuery later reads back
				// through uri.getQuery().
				it.setAttribute(1, "?" + qb.toString());
			}
		}
		return root;
	}

	/**
	 * Process a query: a lookup request, resolve a link, or retrieve media
	 * content.
	 */
	protected Query executeQuery(SimpleUri uri) {
		// Every failure, checked or not, is rethrown unchanged through sneakyThrow, so callers see
		// the original exception type; lookup relies on this to catch EntryNotFoundException
		// separately.
		try {
			QueryParser query = new QueryParser();
			if (!query.parseQuery(uri.getQuery()))
				throw new Exception("Invalid query");
			// Kinds: 0 entry lookup by index or text (actions 2 and 3 run runQuery with plain true
			// or false), 1 the first-range list, 2 media data, 3 pronunciation, 4 entries reached
			// through seekIndexEntry.
			switch (query.getKind()) {
			case 0:
				// Action 0 only moves the list position, either by a non-exact text search or by
				// an explicit index.
				if (query.getAction() == 0) {
					if (query.getLocationType() == 1) {
						LongHolder prefixPos = new LongHolder();
						dictionary.searchEntry(query.getText().getBytes(dictionary.getEncoding()), false, prefixPos);
						int fixPos = (int) prefixPos.value;
						// searchEntry can report a position equal to getCount(), one past the last
						// entry; with 100 entries, 100 becomes 99 so onStatus names a real row,
						// and an empty dictionary keeps 0.
						if (fixPos == getCount() && fixPos > 0)
							fixPos--;
						cb.onStatus(fixPos);
					} else {
						Assert.assertTrue(query.getLocationType() == 2);
						cb.onStatus(query.getIndex());
					}
				} else if (query.getAction() == 1) {
					if (query.getLocationType() == 2) {
						// When the request has no fragment, a '#' part in the stored headword is
						// carried over; a headword ending in #sense2 makes the shown URI end in
						// #sense2.
						if (uri.getFragment() == null) {
							String href = dictionary.readHeadword(query.getIndex());
							int pos = href.indexOf('#');
							if (pos >= 0) {
								uri = SimpleUri.resolve(uri, href.substring(pos));
							}
						}
						showEntry(query.getIndex(), uri.toString());
					} else if (query.getLocationType() == 1) {
						LongHolder outPos = new LongHolder();
						// Exact search here; the list is moved to the clamped position either way,
						// and without a match onMessage reports the URI instead of showing an
						// entry.
						boolean match = dictionary.searchEntry(query.getText().getBytes(dictionary.getEncoding()), true, outPos);
						int fixPos = (int) outPos.value;
						if (fixPos == getCount() && fixPos > 0)
							fixPos--;
						cb.onProgress(dictionary.readEntryText(fixPos));
						cb.onStatus(fixPos);
						if (!match) {
							cb.onMessage(uri.toString());
						} else
							showEntry((int) outPos.value, uri.toString());
					} else
						throw new Exception("Not Implemented");
				} else if (query.getAction() == 2)
					runQuery(query.getText(), uri, true);
				else if (query.getAction() == 3)
					runQuery(query.getText(), uri, false);
				else
					throw new Exception("MSDict Query: Invalid operation");
				break;
			case 1: {
				LongHolder start = new LongHolder();
				LongHolder size = new LongHolder();
				// Kind 1 works on the document stored in the first range; if there is none, only
				// onMessage is sent.
				if (!dictionary.hasFirstRange(start, size)) {
					cb.onMessage(uri.toString());
					break;
				}
				ContentSink decoder = createContentSink(dictionary.getEncoding());
				Node entries = dictionary.readCompressedEntry((int) start.value, (int) size.value, decoder, getHandlerFactory());
				if (query.getAction() == 1) {
					if (query.getLocationType() != 1)
						throw new Exception("Not Implemented");
					// start and size are passed to findRecord, and their values afterwards give
					// the range handed to showResults.
					EntryTree t = new EntryTree(entries);
					if (t.findRecord(query.getText(), start, size))
						showResults(t.findByKey(query.getText()), (int) start.value, (int) size.value, uri.toString());
					else
						cb.onMessage(uri.toString());
				} else if (query.getAction() == 0) {
					// Action 0 shows the whole list with its links rewritten and no headword.
					Node listDoc = convertLinks(entries);
					cb.onDictionary(null, listDoc, uri.toString());
				} else
					throw new Exception("MSDict Query: Invalid operation");
				break;
			}
			case 2: // media data
				if (query.getLocationType() != 2)
					throw new Exception("Not Implemented");
				MediaReader c = dictionary.openEntry(query.getIndex());
				// While the reader lacks complete data, the entry is read to its end once and
				// discarded; openEntry is then called again, so the stream wraps a new MediaReader
				// rather than the drained one.
				if (!reader.isComplete()) {
					// Read the entry through once before streaming it
					byte[] tmp = new byte[1000];
					int ln = 0;
					for (ln = c.read(tmp, tmp.length); ln > 0; ln = c.read(tmp, tmp.length))
						;
				}

				c = dictionary.openEntry(query.getIndex());
				// Closing this stream closes c, so whoever closes the stream passed to onData also
				// releases the entry.
				DictionaryInputStream s = new DictionaryInputStream(c);
				cb.onData("?" + uri.getQuery(), c.getLength(), s);
				break;
			case 3: // pronunciation
				if (query.getLocationType() != 1)
					throw new Exception("Not Implemented");
				// With a lang parameter, the audio path is the language of the dictionary chosen
				// by findDictionary; otherwise it is the current dictionary's language.
				if (query.getLang() != null) {
					DictionaryInfo d = findDictionary(uri.getPath(), query.getLang());
					if (d == null || d.getLanguage() == null)
						throw new Exception("Missing dictionary");
					loadPronunciation(d.getLanguage(), true);
				} else
					loadPronunciation(audioServerUri, true);
				// A missing or empty audio path leaves speaker null, which is reported as
				// StorageException(2).
				if (speaker == null) {
					throw new StorageException(2);
				}
				// onStart marks the start of playback work, which speaker.load then carries out
				// with this viewer as listener.
				cb.onStart();
				speaker.load(this, query.getText());
				break;
			case 4: {
				if (query.getAction() != 1)
					throw new Exception("Invalid operation");

				// Action 1 shows the entry by explicit index, or at the position found by
				// matchesPrefix; without a prefix match, onMessage is sent.
				if (query.getLocationType() == 2) {
					showEntryAt(query.getIndex(), uri.toString());
				} else if (query.getLocationType() == 1) {
					LongHolder outPos = new LongHolder();
					boolean match = dictionary.matchesPrefix(query.getText().getBytes(dictionary.getEncoding()), outPos);
					if (match)
						showEntryAt((int) outPos.value, uri.toString());
					else
						cb.onMessage(uri.toString());
				} else
					throw new Exception("Invalid query");
				break;
			}
			default:
				throw new Exception("Unexpected");
			}
			// The parsed query is returned so lookup can tell a pronunciation request by its kind.
			return query;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Search order: first the alternate of the current file, by full description and then by its
	 * part before the first '-'; then the list by full description; then list entries whose part
	 * before '-' matches; finally the same search with lang cut at its first '-'. For example,
	 * lang "en-US" with only an "en-GB" dictionary fails every step, then the recursive call with
	 * "en" matches it by prefix.
	 */
	public DictionaryInfo findDictionary(String currentLocation, String lang) {
		DictionaryInfo info = findAlternate(currentLocation);
		if (info != null) {
			String desc = info.getDescription();
			if (desc != null) {
				if (desc.equalsIgnoreCase(lang))
					return info;

				int pos = desc.indexOf('-');
				if (pos >= 0)
					desc = desc.substring(0, pos);

				if (desc.equalsIgnoreCase(lang))
					return info;
			}
		}

		// look into current dictionary list
		int i = 0;
		// dictionaries is already filled here, because findAlternate went through findByName and
		// getCachedDictionaries.
		for (; i < dictionaries.length; i++) {
			info = dictionaries[i];
			String desc = info.getDescription();
			if (desc != null && desc.equalsIgnoreCase(lang))
				return info;
		}

		// look into current dictionary list (generic language match)
		for (i = 0; i < dictionaries.length; i++) {
			info = dictionaries[i];
			String desc = info.getDescription();
			if (desc != null) {
				int pos = desc.indexOf('-');
				if (pos >= 0 && desc.substring(0, pos).equalsIgnoreCase(lang))
					return info;
			}
		}

		// Recursion ends because each call drops the first '-' and everything after it, so lang
		// shrinks until it has none.
		int pos = lang.indexOf('-');
		if (pos >= 0)
			return findDictionary(currentLocation, lang.substring(0, pos));
		return null;
	}

	/**
	 * Looks up the entry's compressed range with seekEntry and shows it with its entry text as the
	 * headword.
	 */
	protected void showEntry(int index, String uri) throws EntryNotFoundException, MsDictException, IOException {
		LongHolder startRange = new LongHolder();
		LongHolder startLen = new LongHolder();
		dictionary.seekEntry(index, startRange, startLen);
		showResults(dictionary.readEntryText(index), (int) startRange.value, (int) startLen.value, uri);
	}

	@Override
	public void onLoadFinished(BlockSource reader, Throwable err) {
		// Cleared first, so onComplete is skipped only if something sets hasError again during
		// logError.
		hasError = false;
		cb.onStop();
		if (err != null) {
			pendingNotify = false;
			logError(err);
			// a retry (DictionaryTask.handleError) may wait for data again
			if (!hasError)
				cb.onComplete();
		} else {
			// On success, send the onFinish owed by an earlier EntryNotFoundException, then replay
			// the last lookup; lastQuery must be set by then.
			if (pendingNotify) {
				pendingNotify = false;
				cb.onFinish();
			}
			lookup(lastQuery.toString());
		}
	}

	/**
	 * Decodes the range with a fresh ContentSink in the dictionary's encoding and passes the
	 * resulting tree to onDictionary.
	 */
	void showResults(String headword, int startRange, int startLen, String uri) throws EntryNotFoundException, MsDictException, IOException {
		ContentSink decoder = createContentSink(dictionary.getEncoding());
		Node root = dictionary.readCompressedEntry(startRange, startLen, decoder, getHandlerFactory());
		cb.onDictionary(headword, root, uri);
	}

	/**
	 * Moves the list to the nearest entry, clamped as in executeQuery, then builds the result with
	 * readVariantEntry, passing plain through; a null result becomes onMessage.
	 */
	void runQuery(String text, SimpleUri uri, boolean plain) throws FormatException, IOException {
		byte[] t = text.getBytes(dictionary.getEncoding());
		int fixPos = 0;

		LongHolder prefixPos = new LongHolder();
		dictionary.searchEntry(t, true, prefixPos);
		fixPos = (int) prefixPos.value;
		if (fixPos == getCount() && fixPos > 0)
			fixPos--;

		cb.onProgress(text);
		cb.onStatus(fixPos);
		ContentSink decoder = createContentSink(dictionary.getEncoding());
		Node doc = dictionary.readVariantEntry(t, plain, decoder, getHandlerFactory());
		if (doc == null)
			cb.onMessage(uri.toString());
		else
			cb.onDictionary(text, doc, uri.toString());
	}

	/**
	 * Creates a new session on each call. With reuse, it switches the session to path; otherwise
	 * it opens the session with the current dictionary's metadata and a guid chosen from its
	 * description (cambridge 3, collins 4, anything else 0), which needs an open dictionary. In
	 * both cases a new recorder is attached.
	 */
	public void loadPronunciation(String path, boolean reuse) {
		if (path == null || path.length() <= 0)
			speaker = null;
		else {
			speaker = new ReaderSession();
			if (reuse)
				speaker.switchDictionary(this, path);
			else {
				short guid = 0;
				if (dictionary.getDescription().equalsIgnoreCase("oxford"))
					guid = 0;
				else if (dictionary.getDescription().equalsIgnoreCase("cambridge"))
					guid = 3;
				else if (dictionary.getDescription().equalsIgnoreCase("collins"))
					guid = 4;

				speaker.openDictionary(this, path, guid, dictionary.getRevision(), dictionary.getLocale(),
						dictionary.getFormatVersion(), dictionary.readHeaderField(null), dictionary.getCopyright()
						);
			}
			speaker.onRecorderChanged(createRecorder());
		}
	}

	/**
	 * Unlike reportFailure, it ends with onFinish and sends neither onStop nor onComplete.
	 */
	public void reportError(Throwable err) {
		if (err != null)
			logError(err);
		if (cb != null)
			cb.onFinish();
	}

	/**
	 * Returns null when nothing is open or the read fails; a missing entry also sets pendingNotify
	 * and hasError and calls onStart, so a later onLoadFinished can finish the request.
	 */
	public String getEntryText(int pos) {
		String result = null;
		if (dictionary == null)
			return result;
		try {
			result = dictionary.readEntryText(pos);
		} catch (EntryNotFoundException e) {
			pendingNotify = true;
			hasError = true;
			cb.onStart();
		} catch (Exception err) {
			logError(err);
		}
		return result;
	}

	/**
	 * Show a dictionary entry located at a specific position.
	 */
	protected void showEntryAt(int position, String uri) throws EntryNotFoundException, MsDictException, IOException {
		LongHolder outOffset = new LongHolder();
		LongHolder outSize = new LongHolder();
		dictionary.seekIndexEntry(position, outOffset, outSize);
		showResults(dictionary.readRawText(position), (int) outOffset.value, (int) outSize.value, uri);
	}

	public void reportFailure(Throwable err) {
		if (err != null)
			logError(err);
		if (cb != null) {
			cb.onStop();
			cb.onComplete();
		}
	}

	/**
	 * Same handling as getEntryText, but reads through readTextBefore.
	 */
	public String getHeadword(int position) {
		String result = null;
		if (dictionary == null)
			return result;
		try {
			result = dictionary.readTextBefore(position);
		} catch (EntryNotFoundException e) {
			pendingNotify = true;
			hasError = true;
			cb.onStart();
		} catch (Exception err) {
			logError(err);
		}
		return result;
	}

	/**
	 * Valid only after loadWordList has filled the list, with 0 <= offset < getWordCount().
	 */
	public String getWord(int offset) {
		return wordList[offset];
	}

	public abstract DictionaryInfo[] getDictionaries();

	/**
	 * Case-insensitive path match over the cached list; returns null when none matches, including
	 * for a null path.
	 */
	DictionaryInfo findByName(String path) {
		DictionaryInfo[] list = getCachedDictionaries();
		for (int i = 0; i < list.length; i++) {
			if (list[i].getPath().equalsIgnoreCase(path))
				return list[i];
		}
		return null;
	}

	/**
	 * A new reader is opened only when none is open or the resolved path differs from the last
	 * one, and the DictionaryReader is created only while dictionary is null. The first call after
	 * opening loads the word list and sends onCancel. On EntryNotFoundException the URI stays in
	 * lastQuery with hasError set, so onLoadFinished can replay it; other failures are logged and
	 * end with onComplete.
	 */
	public void lookup(String with) {
		SimpleUri uri = SimpleUri.resolve(lastQuery, with);

		String scheme = uri.getScheme();
		Assert.assertTrue(scheme == null || scheme.equalsIgnoreCase("msdict"));

		String path = uri.getPath();
		Assert.assertTrue(path != null || dictionary != null);

		try {
			if (reader == null || (path != null && !path.equals(lastQuery.getPath()))) {
				DictionaryInfo info = findByName(path);
				if (info == null)
					throw new Exception("Dictionary not found");

				// closeDictionary nulls dictionary, so the block below opens a new
				// DictionaryReader on the new reader.
				closeDictionary();
				reader = createReader(info);

				audioServerUri = info.getLanguage();
			}

			// Stored before the dictionary is opened, so a failure below still leaves this URI
			// available to replay.
			lastQuery = uri;
			if (dictionary == null) {
				DictionaryReader dictionary = new DictionaryReader(this);
				dictionary.open(reader);
				this.dictionary = dictionary;
				// Pronunciation defaults to the new dictionary's language.
				loadPronunciation(audioServerUri, true);
			}

			if (loadWordList())
				cb.onCancel();
			// Pronunciation queries complete asynchronously
			if (uri.getQuery() == null || executeQuery(uri).getKind() != 3)
				cb.onComplete();
		} catch (EntryNotFoundException e) {
			hasError = true;
			cb.onStart();
			lastQuery = uri;
		} catch (Exception err) {
			logError(err);
			cb.onComplete();
		}
	}

	/**
	 * Returns another listed dictionary with the same file size and version but a different path,
	 * or null if filePath is not listed or none matches.
	 */
	public DictionaryInfo findAlternate(String filePath) {
		DictionaryInfo current = findByName(filePath);
		if (current != null) {
			for (int i = 0; i < dictionaries.length; i++) {
				DictionaryInfo info = dictionaries[i];
				if (current.getFileSize() == info.getFileSize() && current.getVersion() == info.getVersion()
						&& !filePath.equals(info.getPath()))
					return info;
			}
		}
		return null;
	}

	/**
	 * Close the currently open dictionary.
	 */
	public void closeDictionary() {
		// The reader is dropped before its source is closed; a close failure is only logged, so
		// all state is still cleared.
		if (dictionary != null)
			dictionary.reset();
		dictionary = null;

		if (reader != null) {
			try {
				reader.close();
			} catch (Exception err) {
				logError(err);
			}
			reader = null;
		}

		// Clearing these makes the next lookup reload the word list.
		wordListLoaded = false;
		wordList = null;
		cb.onCancel();
	}

	/**
	 * Returns true only on the call that loads the list or finds there is none, and false once it
	 * is already loaded. The root's children are walked twice: once to count them and size the
	 * array, then again to copy each one's text. A child that is not type 9 with a leading type 1
	 * child aborts with RuntimeException and leaves wordListLoaded false.
	 */
	boolean loadWordList() throws EntryNotFoundException, MsDictException, IOException {
		if (!wordListLoaded) {
			LongHolder range = new LongHolder();

			LongHolder length = new LongHolder();

			if (!dictionary.hasSecondRange(range, length)) {
				wordListLoaded = true;
				return true;
			} else {
				ContentSink decoder = createContentSink(dictionary.getEncoding());
				Node root = dictionary.readCompressedEntry((int) range.value, (int) length.value, decoder, getHandlerFactory());
				// Walk the list and fill in the word array
				int n = 0;
				Node li;
				for (li = root.getFirstChild(); li != null; li = li.getNextSibling())
					n++;
				wordList = new String[n];
				n = 0;
				for (li = root.getFirstChild(); li != null; li = li.getNextSibling()) {
					// Read the headword
					if (li.getType() != 9 || li.getFirstChild() == null
							|| li.getFirstChild().getType() != 1)
						throw new RuntimeException("Expected list item");
					wordList[n++] = new String(li.getFirstChild().getTextChars());
				}
				wordListLoaded = true;
				return true;
			}
		}
		return false;
	}

	public DictionaryInfo[] getCachedDictionaries() {
		// Fetched once and not refetched, so later changes seen by getDictionaries do not reach
		// the cached array.
		if (dictionaries == null) {
			dictionaries = getDictionaries();
		}
		return dictionaries;
	}

	public String getDictionaryName() {
		return dictionary != null ? dictionary.getTitle() : null;
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original Throwable leaves unchanged; the
		// RuntimeException return type is never produced and only lets callers write throw
		// sneakyThrow(t).
		throw (T) thrown;
	}
}
