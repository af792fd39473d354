package com.fenlerel.msdict.index;

import com.fenlerel.LongHolder;
import com.fenlerel.msdict.engine.MsDictException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Record 0 of a dictionary file: where everything else is, and the ids the
 * catalogue, the licence and the audio service use. Big-endian, in this order:
 * <pre>
 * u16 format version       bundle id of the audio service
 * u16 revision             product id
 * u16 locale               site id
 * u16 order id             product id to order; 0 = the product id
 * u32 data version         readField
 * u8  locked               1 = the dictionary is sold with a licence (isCompressed)
 * u32 features             Features bits (TOC = has a table of contents)
 * u16 primary collation record, u16 secondary collation record
 * u16 styles record        0 = none
 * u16 record, u16 offset   table of contents document (record 0 = none)
 * u16 record, u16 offset   word list document (record 0 = none)
 * str encoding             charset of keys and markup; empty = Cp1252
 * str title, str description (publisher), str copyright (language), str dictionary id
 * bin separator            between the prefix and the headword of an index value; empty = none
 * bin index markup         about document (tagged stream)
 * bin definition markup    links document (tagged stream)
 * 4 index lists            primary, secondary (empty = none), hidden, media:
 *                          u16 n, n x { u16 record, u16 entries, u8 length, greatest key }
 * </pre>
 * str = u16 length + UTF-8 bytes, bin = u16 length + bytes.
 */
public class DictionaryHeader {
	private short formatVersion, revision, locale, orderId;
	private int dataVersion, features;
	private boolean locked;
	private int primaryCollatorBlock, secondaryCollatorBlock, stylesBlock;
	private int firstBlock, firstOffset, secondBlock, secondOffset;
	private String encoding, title, description, copyright, dictionaryId;
	private byte[] separator, indexMarkup, definitionMarkup;
	private BlockInfo[] primaryIndex, secondaryIndex, rawIndex, entryIndex;

	public DictionaryHeader(byte[] data) throws MsDictException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try {
			formatVersion = in.readShort();
			revision = in.readShort();
			locale = in.readShort();
			orderId = in.readShort();
			dataVersion = in.readInt();
			locked = in.readUnsignedByte() != 0;
			features = in.readInt();
			primaryCollatorBlock = in.readUnsignedShort();
			secondaryCollatorBlock = in.readUnsignedShort();
			stylesBlock = in.readUnsignedShort();
			firstBlock = in.readUnsignedShort();
			firstOffset = in.readUnsignedShort();
			secondBlock = in.readUnsignedShort();
			secondOffset = in.readUnsignedShort();
			encoding = new String(readBytes(in), "UTF-8");
			if (encoding.length() == 0)
				encoding = "Cp1252";
			title = new String(readBytes(in), "UTF-8");
			description = new String(readBytes(in), "UTF-8");
			copyright = new String(readBytes(in), "UTF-8");
			dictionaryId = new String(readBytes(in), "UTF-8");
			separator = readBytes(in);
			if (separator.length == 0)
				separator = null;
			indexMarkup = readBytes(in);
			definitionMarkup = readBytes(in);
			primaryIndex = readBlocks(in);
			secondaryIndex = readBlocks(in);
			if (secondaryIndex.length == 0)
				secondaryIndex = null;
			rawIndex = readBlocks(in);
			entryIndex = readBlocks(in);
		} catch (IOException e) {
			throw new MsDictException();
		}
	}

	static byte[] readBytes(DataInputStream in) throws IOException {
		byte[] result = new byte[in.readUnsignedShort()];
		in.readFully(result);
		return result;
	}

	static BlockInfo[] readBlocks(DataInputStream in) throws IOException {
		BlockInfo[] result = new BlockInfo[in.readUnsignedShort()];
		for (int i = 0; i < result.length; i++) {
			int block = in.readUnsignedShort();
			int count = in.readUnsignedShort();
			byte[] key = new byte[in.readUnsignedByte()];
			in.readFully(key);
			result[i] = new BlockInfo(block, count, key);
		}
		return result;
	}

	static boolean getRange(int block, int offset, LongHolder rec, LongHolder off) {
		rec.value = block;
		off.value = offset;
		return block != 0;
	}

	public BlockInfo[] getPrimaryIndexInfo() {
		return primaryIndex;
	}

	public BlockInfo[] getSecondaryIndexInfo() {
		return secondaryIndex;
	}

	public BlockInfo[] getRawIndexInfo() {
		return rawIndex;
	}

	public BlockInfo[] getEntryIndexInfo() {
		return entryIndex;
	}

	public int getPrimaryCollatorBlock() {
		return primaryCollatorBlock;
	}

	public int getSecondaryCollatorBlock() {
		return secondaryCollatorBlock;
	}

	public int getStylesBlock() {
		return stylesBlock;
	}

	public boolean getFirstRange(LongHolder rec, LongHolder off) {
		return getRange(firstBlock, firstOffset, rec, off);
	}

	public boolean getSecondRange(LongHolder rec, LongHolder off) {
		return getRange(secondBlock, secondOffset, rec, off);
	}

	public byte[] getIndexMarkup() {
		return indexMarkup;
	}

	public byte[] getDefinitionMarkup() {
		return definitionMarkup;
	}

	public String getEncoding() {
		return encoding;
	}

	public byte[] getSeparator() {
		return separator;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getCopyright() {
		return copyright;
	}

	public String getDictionaryId() {
		return dictionaryId;
	}

	public short getRevision() {
		return revision;
	}

	public short getLocale() {
		return locale;
	}

	public short getOrderId() {
		return orderId;
	}

	public short getFormatVersion() {
		return formatVersion;
	}

	public int readField(LongHolder field) {
		if (field != null)
			field.value = dataVersion;
		return dataVersion;
	}

	public boolean isCompressed() {
		return locked;
	}

	public int getFeatures() {
		return features;
	}
}
