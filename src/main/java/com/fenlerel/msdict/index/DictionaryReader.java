/*
 * Reads a block-structured dictionary through a BlockSource. open parses block 0 into the
 * DictionaryHeader that other calls rely on, so it runs first and again after reset. Index lookups
 * share one BlockSearcher, reconfigured before each use for the primary, secondary, raw or entry
 * index. Collators and the style table load lazily from blocks the header names. Entry bodies are
 * decompressed with the provider's Decoder and parsed by a ByteSink into a TagHandler that builds
 * a Node tree.
 */
package com.fenlerel.msdict.index;

import com.fenlerel.LongHolder;
import com.fenlerel.layout.ByteSink;
import com.fenlerel.layout.Node;
import com.fenlerel.layout.PropertyMap;
import com.fenlerel.layout.RecordParser;
import com.fenlerel.layout.StyleProps;
import com.fenlerel.msdict.engine.FormatException;
import com.fenlerel.msdict.engine.MsDictException;
import com.fenlerel.msdict.parse.ContentSink;
import com.fenlerel.msdict.parse.HandlerFactory;
import com.fenlerel.msdict.parse.TagHandler;
import com.fenlerel.debug.Assert;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

public class DictionaryReader {
	
	/**
	 * Parsed from block 0 by open; null before that and after reset, which many methods assert
	 * against.
	 */
	private DictionaryHeader header = null;
	private BlockSource source = null;
	/**
	 * Loaded by readVariantRange or searchEntry; methods that configure the searcher earlier pass
	 * it while still null.
	 */
	private Collator primaryCollator = null;
	private Collator secondaryCollator = null;
	/**
	 * Style table keyed by names such as "a.x-variants"; null until initVariantTables first builds
	 * it.
	 */
	private PropertyMap variants = null;
	/**
	 * Keeps the index configure last set, so each method reconfigures it before reading.
	 */
	private BlockSearcher reader = null;
	private DecoderProvider decoderProvider;

	public DictionaryReader(DecoderProvider decoderProvider) {
		this.decoderProvider = decoderProvider;	
	}

	/**
	 * Maps a secondary-index position to a primary entry number stored in high and low parts as
	 * (high << 16) + low, e.g. high 2 and low 5 give 131077.
	 */
	public int readPrimaryEntry(int idx) throws EntryNotFoundException,	MsDictException, IOException {
		Assert.assertTrue(header != null);
		Assert.assertTrue(idx < BlockSearcher.totalCount(header.getSecondaryIndexInfo()));
		
		if (reader == null) {
			reader = new BlockSearcher();
			reader.setReader(source);
		}

		reader.configure(secondaryCollator, header.getSecondaryIndexInfo());
		LongHolder high = new LongHolder();
		LongHolder low = new LongHolder();
		reader.readEntryRange(idx, high, low, null, null);

		return ((int)high.value << 16) + (int)low.value;
	}

	public int readHeaderField(LongHolder field) {   
		return header.readField(field);
	}

	/**
	 * Reads the whole block, decompresses the record at offset and parses it into a Node tree
	 * styled from variants; a true result from parse counts as a format error.
	 */
	public Node readCompressedEntry(int blockNum, int offset, ContentSink content, HandlerFactory handlerFactory) throws EntryNotFoundException, MsDictException, IOException {
		if (variants == null) {
			ensureBlock(header.getStylesBlock());
			initVariantTables();
		}

		ensureBlock(blockNum);
		byte[] blockBuf = new byte[source.getBlockSize(blockNum)];
		source.readBlock(blockNum, 0, blockBuf);
		
		byte[] buffer = decompress(decoderProvider.getDecoder(), blockBuf, offset);
		TagHandler result = handlerFactory.createHandler(variants, content);
		
		ByteSink decomp = new ByteSink();
		decomp.setListener(result);
		
		if (decomp.parse(buffer))
			throw new MsDictException();
		return result.getRoot();
	}

	public Node readIndexBlock(ContentSink content) throws MsDictException {
		if (header.getIndexMarkup().length == 0)
			return null;

		PropertyMap indexStyle = new PropertyMap();
		TagHandler result = new TagHandler(indexStyle, content);
		ByteSink decomp = new ByteSink();
		decomp.setListener(result);
		if (decomp.parse(header.getIndexMarkup()))
			throw new MsDictException();
		return result.getRoot();
	}

	public Node readIndexBlockInto(ContentSink content, PropertyMap styles) throws MsDictException {
		if (header.getDefinitionMarkup().length == 0)
			return null;

		if (styles == null) {
			styles = new PropertyMap();
			StyleProps linkStyle = new StyleProps();
			linkStyle.spacingAfter = 255L;
			linkStyle.extraBits = 1;
			linkStyle.flags = 8704;
			styles.put("a", linkStyle);
		}

		TagHandler result = new TagHandler(styles, content);
		ByteSink decomp = new ByteSink();
		decomp.setListener(result);
		if (decomp.parse(header.getDefinitionMarkup()))
			throw new MsDictException();
		return result.getRoot();
	}

	/**
	 * Looks text up in the primary index (with plain false) and the secondary index; null when
	 * neither matches, otherwise one entry body or an element listing one variant per hit.
	 */
	public Node readVariantEntry(byte[] text, boolean plain, ContentSink content, HandlerFactory handlerFactory) throws FormatException, IOException {
		Assert.assertTrue(header != null);

		// Unlike readCompressedEntry, the styles block is checked on every call, not only before
		// the table is built.
		ensureBlock(header.getStylesBlock());
		if (variants == null)
			initVariantTables();

		LongHolder primaryStart = new LongHolder();
		LongHolder primaryCount = new LongHolder();
		readVariantRange(text, false, primaryStart, primaryCount);

		LongHolder secondaryStart = new LongHolder();
		LongHolder secondaryCount = new LongHolder();
		readIndexEntry(text, secondaryStart, secondaryCount);

		if (primaryCount.value == 0 && secondaryCount.value == 0)
			return null;

		LongHolder blockNum = new LongHolder();
		LongHolder offset = new LongHolder();

		// The shortcut needs exactly one hit: 1 primary and 0 secondary, or 0 primary and 1
		// secondary, mapped to a primary number first; counts 1 and 1 fall through to the list.
		if (plain) {
			if (1 == primaryCount.value && secondaryCount.value == 0) {
				seekEntry((int)primaryStart.value, blockNum, offset);
				return readCompressedEntry((int)blockNum.value, (int)offset.value, content, handlerFactory);
			} else if (1 == secondaryCount.value && 0 == primaryCount.value) {
				primaryStart.value = readPrimaryEntry((int)secondaryStart.value);
				seekEntry((int)primaryStart.value, blockNum, offset);
				return readCompressedEntry((int)blockNum.value, (int)offset.value, content, handlerFactory);
			}
		}
		
		TagHandler result = handlerFactory.createHandler(variants, content);
		result.startElement(0);
		final byte xvar[] = "x-variants".getBytes(); 
		result.attribute(0, xvar, 0, xvar.length);
		Node.create(0).setStyle(variants.get("body.x-variants"));
		
		// Primary hits are a run from primaryStart, e.g. start 10 and count 3 append 10, 11 and
		// 12.
		for (long i = primaryStart.value, limit = primaryStart.value + primaryCount.value; i < limit; i++)
			appendVariant((int)i, content, result);
		
		// readPrimaryEntry leaves the searcher on the secondary index; appendVariant switches it
		// back.
		for (long i = secondaryStart.value, limit = secondaryStart.value + secondaryCount.value; i < limit; i++) {
			primaryStart.value = readPrimaryEntry((int)i);
			appendVariant((int)primaryStart.value, content, result);
		}
		
		result.endElement(0);
		return result.getRoot();
	}

	/**
	 * Open must run again afterwards; the decoder provider is kept and the source is not closed.
	 */
	public void reset() {
		reader = null;
		primaryCollator = null;
		secondaryCollator = null;
		header = null;
		variants = null;
		source = null;
	}

	public void seekEntry(int idx, LongHolder blockNum, LongHolder offset) throws EntryNotFoundException, MsDictException, IOException {
		Assert.assertTrue(header != null);

		if (reader == null) {
			reader = new BlockSearcher();
			reader.setReader(source);
		}
		reader.configure(primaryCollator, header.getPrimaryIndexInfo());
		reader.readEntryRange(idx, blockNum, offset, null, null);
	}

	/**
	 * Appends element 9 wrapping element 7, both with attribute 0 set to x-variants; element 7
	 * also gets attribute 1 such as "?idx=42" and the entry's primary-index string as text.
	 */
	protected void appendVariant(int idx, ContentSink content, TagHandler result) throws EntryNotFoundException, MsDictException, IOException {
		result.startElement(9);
		
		final byte XVAR[] = "x-variants".getBytes(); 
		result.attribute(0, XVAR, 0, XVAR.length);

		result.startElement(7);
		result.attribute(0, XVAR, 0, XVAR.length);
		
		byte[] term = ("?idx=" + idx).getBytes(header.getEncoding());
		result.attribute(1, term, 0, term.length);
		
		// Reconfigured because the caller's secondary loop moves the searcher to the secondary
		// index between calls.
		reader.configure(primaryCollator, header.getPrimaryIndexInfo());
		result.appendText(reader.readString(idx, getEncoding()));

		result.endElement(7);
		result.endElement(9);
	}

	public void open(BlockSource source) throws EntryNotFoundException, MsDictException, IOException {
		this.source = source;
		ensureBlock(0);
		byte[] buf = new byte[this.source.getBlockSize(0)];
		this.source.readBlock(0, 0, buf);
		header = new DictionaryHeader(buf);
	}

	/**
	 * Finds the run of secondary-index positions matching term as start idx and count len, both 0
	 * when the header has no secondary index; the collator loads on first use.
	 */
	public void readIndexEntry(byte[] term, LongHolder idx, LongHolder len) throws FormatException, IOException {
		Assert.assertTrue(header != null);
		
		if (header.getSecondaryIndexInfo() == null) {
			len.value = 0;
			idx.value = 0;
		} else {
		
			if (secondaryCollator == null) {
				int index = header.getSecondaryCollatorBlock();
				ensureBlock(index);
				byte[] buf = new byte[source.getBlockSize(index)];
				source.readBlock(index, 0, buf);
				secondaryCollator = new Collator(buf);
			}
			if (reader == null) {
				reader = new BlockSearcher();
				reader.setReader(source);
			}
			reader.configure(secondaryCollator, header.getSecondaryIndexInfo());
			reader.scanMatches(term, true, idx, len);
		}
	}

	/**
	 * Primary-index counterpart of readIndexEntry, passing plain through to scanMatches where
	 * readIndexEntry passes true.
	 */
	public void readVariantRange(byte[] term, boolean plain, LongHolder idx, LongHolder len) throws FormatException, IOException {
		Assert.assertTrue(header != null);

		if (primaryCollator == null) {
			int index = header.getPrimaryCollatorBlock();
			ensureBlock(index);
			byte[] buf = new byte[source.getBlockSize(index)];
			source.readBlock(index, 0, buf);
			primaryCollator = new Collator(buf);
		}

		if (reader == null) {
			reader = new BlockSearcher();
			reader.setReader(source);
		}
		reader.configure(primaryCollator, header.getPrimaryIndexInfo());
		reader.scanMatches(term, plain, idx, len);
	}

	public boolean hasFirstRange(LongHolder blockNum, LongHolder offset) {
		return header.getFirstRange(blockNum, offset);
	}

	/**
	 * Uses a fresh default Collator on the raw index rather than a loaded one.
	 */
	public boolean matchesPrefix(byte[] term, LongHolder firstMatch) throws EntryNotFoundException, MsDictException, IOException {
		Assert.assertTrue(header != null);

		Collator collator = new Collator();
		if (reader == null) {
			reader = new BlockSearcher();
			reader.setReader(source);
		}
		reader.configure(collator, header.getRawIndexInfo());
		return reader.binarySearch(term, true, firstMatch);
	}

	public boolean searchEntry(byte[] term, boolean plain, LongHolder idx) throws FormatException, IOException {
		Assert.assertTrue(header != null);

		if (primaryCollator == null) {
			int index = header.getPrimaryCollatorBlock();
			ensureBlock(index);
			byte[] buf = new byte[source.getBlockSize(index)];
			source.readBlock(index, 0, buf);
			primaryCollator = new Collator(buf);
		}

		if (reader == null) {
			reader = new BlockSearcher();
			reader.setReader(source);
		}
		reader.configure(primaryCollator, header.getPrimaryIndexInfo());
		return reader.binarySearch(term, plain, idx);
	}

	/**
	 * Unpacks the record at offset into a new array, or returns null when the decoder yields no
	 * bytes.
	 */
	protected byte[] decompress(Decoder decoder, byte[] buffer, int offset) throws MsDictException {
		Assert.assertTrue(offset >= 4 && offset < buffer.length);

		// block header: mode in the top bits of the first byte, followed by the size of the record's table
		ByteArrayInputStream stream = new ByteArrayInputStream(buffer);
		// stream.read gives 0..255, so mode is 0..7; at end of stream -1 >> 5 stays -1, which the
		// check catches.
		byte mode = (byte)(stream.read() >> 5);
		Assert.assertTrue(mode != -1);
		
		int high = stream.read();
		int low = stream.read(); 
		// Big-endian, e.g. bytes 0x01 and 0x2C give 300; the table then starts at byte 3, after
		// these three header bytes.
		int tableSize = ((high & 0xff) << 8) | (low & 0xff);
		decoder.init(buffer, 3, tableSize, mode, buffer, offset);
		byte[] buf = null;
		
		Vector blocks = new Vector();
		int total;
		// Reads 256-byte chunks until one comes back short, so every chunk but the last is full; a
		// negative final count is taken as 0.
		do {
			buf = new byte[0x100];
			total = decoder.read(buf);
			blocks.addElement(buf);
		} while (total >= 0x100);
		
		if (total < 0)
			total = 0;
		
		// E.g. reads of 256, 256 and 40 give 3 chunks and 2 * 256 + 40 = 552 bytes.
		int length = (blocks.size() - 1) * 0x100 + total;
		if (length == 0)
			return null;
		
		buf = new byte[length];
		int p = 0;
		
		for (int i = 0; i < blocks.size() - 1; i++) {
			System.arraycopy((byte[])blocks.elementAt(i), 0, buf, p, 0x100);
			p += 0x100;
		}
		System.arraycopy((byte[])blocks.elementAt(blocks.size() - 1), 0, buf, p, total);
		
		return buf;
	}

	public Node readDefinition(ContentSink content) throws MsDictException {
		return readIndexBlockInto(content, null);
	}

	public String getEncoding() {
		String result = header.getEncoding();
		return (result == null) ? "Cp1252" : result;
	}

	/**
	 * With a header separator, drops everything through its first occurrence; e.g. with "|",
	 * "abc|def" gives "def", and text without it comes back whole.
	 */
	public String readHeadword(int idx) throws EntryNotFoundException, MsDictException, IOException {
		Assert.assertTrue(header != null);

		if (reader == null) {
			reader = new BlockSearcher();
			reader.setReader(source);
		}
		reader.configure(primaryCollator, header.getPrimaryIndexInfo());
		String text = reader.readString(idx, getEncoding());
		if (header.getSeparator() != null) {
			String separator = new String(header.getSeparator(), header.getEncoding());
			int offset = text.indexOf(separator);
			if (offset >= 0)
				text = text.substring(offset + separator.length());
		}
		return text;
	}

	public void seekIndexEntry(int index, LongHolder blockNum, LongHolder offset) throws EntryNotFoundException, MsDictException, IOException {
		Assert.assertTrue(header != null);

		if (reader == null) {
			reader = new BlockSearcher();
			reader.setReader(source);
		}
		reader.configure(null, header.getRawIndexInfo());
		reader.readEntryRange(index, blockNum, offset, null, null);
	}

	public boolean hasSecondRange(LongHolder blockNum, LongHolder offset) {
		return header.getSecondRange(blockNum, offset);
	}

	public String getTitle() {
		return header.getTitle();
	}

	public String readEntryText(int idx) throws EntryNotFoundException, MsDictException, IOException {
		Assert.assertTrue(header != null);

		if (reader == null) {
			reader = new BlockSearcher();
			reader.setReader(source);
		}
		reader.configure(primaryCollator, header.getPrimaryIndexInfo());
		return reader.readEntryText(idx, getEncoding());
	}

	public String getDescription() {
		return header.getDescription();
	}

	/**
	 * Loading is asked for only while the source reports not fully loaded, so a loaded source
	 * missing the block fails at once with EntryNotFoundException.
	 */
	protected void ensureBlock(int num) throws EntryNotFoundException {
		if (!source.hasBlock(num)) {
			if (!source.isLoaded())
				source.loadBlock(num);
			if (!source.hasBlock(num))
				throw new EntryNotFoundException();
		}
	}

	/**
	 * Looks idx up in the entry index, with the primary collator as it stands, and returns a
	 * reader starting at that block and offset.
	 */
	public MediaReader openEntry(int idx) throws EntryNotFoundException,
			MsDictException, IOException {
		Assert.assertTrue(header != null);
		if (reader == null) {
			reader = new BlockSearcher();
			reader.setReader(source);
		}
		reader.configure(primaryCollator, header.getEntryIndexInfo());
		LongHolder blockNum = new LongHolder();
		LongHolder offset = new LongHolder();
		reader.readEntryRange(idx, blockNum, offset, null, null);
		return new ChunkedByteSource(source, (int)blockNum.value, (int)offset.value);
	}

	public String getCopyright() {
		return header.getCopyright();
	}

	/**
	 * Null when the header has no separator, the text lacks it, or it is at position 0; e.g.
	 * "abc|def" gives "abc" and "|def" gives null.
	 */
	public String readTextBefore(int idx) throws EntryNotFoundException, MsDictException, IOException {
		Assert.assertTrue(header != null);

		if (header.getSeparator() == null)
			return null;

		String result = null;
		if (reader == null) {
			reader = new BlockSearcher();
			reader.setReader(source);
		}
		reader.configure(primaryCollator, header.getPrimaryIndexInfo());
		String text = reader.readString(idx, header.getEncoding());
		String separator = new String(header.getSeparator(), header.getEncoding());
		int offset = text.indexOf(separator);
		if (offset > 0)
			result = text.substring(0, offset);
		return result;
	}

	public short getFormatVersion() {
		return header.getFormatVersion();
	}

	public String readRawText(int idx) throws EntryNotFoundException, MsDictException, IOException {
		Assert.assertTrue(header != null);
		if (reader == null) {
			reader = new BlockSearcher();
			reader.setReader(source);
		}
		reader.configure(null, header.getRawIndexInfo());
		return reader.readString(idx, header.getEncoding());
	}

	public short getRevision() {
		return header.getRevision();
	}

	public short getLocale() {
		return header.getLocale();
	}

	public String getDictionaryId() {
		return header.getDictionaryId();
	}

	public short getMaxHits() {
		return header.getRevision();
	}

	public short getMinHits() {
		return header.getLocale();
	}

	public short getDefaultHits() {
		return header.getOrderId();
	}

	/**
	 * E.g. features 6, mask 4, value 4 gives true; value 0 tests that the masked bits are clear.
	 */
	public boolean isFeatureEnabled(int mask, int value) {
		return (header.getFeatures() & mask) == value;
	}

	public boolean isCompressed() {
		return header.isCompressed();
	}

	public int getCount() {
		Assert.assertTrue(header != null);
		return BlockSearcher.totalCount(header.getPrimaryIndexInfo());
	}

	/**
	 * Fills variants from the styles block, then adds fixed a.x-variants, li.x-variants and
	 * body.x-variants styles; with styles block 0 the map stays empty.
	 */
	protected void initVariantTables() throws IOException {
		int offs = 0;
		variants = new PropertyMap();
		if (header.getStylesBlock() == 0)
			return;
		if (!(source.hasBlock(header.getStylesBlock())))
			Assert.assertTrue(false);
		byte[] resources = new byte[0x3e8];
		ByteSink decomp = new ByteSink();
		decomp.setListener(new RecordParser(variants));
		// Parses in 1000-byte windows from offs, advancing by what each read returned, until parse
		// returns false.
		while (true) {
			int size = source.readBlock(header.getStylesBlock(), offs, resources);
			if (!decomp.parse(resources))
				break;
			offs += size;
		}
		StyleProps style = new StyleProps();
		style.justification = 2;
		style.bits = 2;
		style.extraBits = 1;
		style.spacingAfter = 3563409L;
		style.flags = 8784;
		variants.put("a.x-variants", style);

		style = new StyleProps();
		style.shadingColor = 2;
		style.patternStyle = 2;
		style.flags = 16384;
		variants.put("li.x-variants", style);
		style = new StyleProps();
		style.shadingColor = 2;
		style.patternStyle = 2;
		style.fillColor = 2;
		style.patternColor = 2;
		style.flags = 16384;
		variants.put("body.x-variants", style);
	}
}
