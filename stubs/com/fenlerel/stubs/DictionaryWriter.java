package com.fenlerel.stubs;

import com.fenlerel.msdict.engine.FormatException;
import com.fenlerel.msdict.index.Collator;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the vendor's dictionary production tool, which is not part of this
 * program: it turns a plain-text source into a dictionary file (.pdb) in the format
 * the engine reads (download.PackFile container, index.DictionaryHeader in record 0,
 * the index records of index.BlockSearcher, the article records of index.DecoderImpl,
 * documents in the tagged stream of layout.ByteSink). The same source always gives
 * the same bytes. Usage: DictionaryWriter source.txt out.pdb, or write(source, out).
 *
 * Source: UTF-8 text; lines starting with '#' and blank lines are skipped. It opens with
 * "key: value" lines: title, description (publisher), copyright (language), encoding
 * (of keys and markup, default Cp1252), product, site, order, version, format, locked (yes/no),
 * id (address of the dictionary's logo, such as ?data&idx=0): the fields of
 * index.DictionaryHeader. Then sections, each
 * opened by a line "[name]" or "[name argument]":
 * <pre>
 * [styles]          "selector: property=value ...", selector "tag" or "tag.class", the
 *                   properties of STYLE_PROPERTIES, values decimal or 0x hex
 * [collation]       "x: c c c": the listed characters sort as x at the first level;
 *                   the second level is the exact spelling
 * [about] [links]   markup of the about text and of the links document
 * [contents]        one item a line, nested by indentation; an item with items under it
 *                   is a heading, any other names an entry ("label = headword" when the
 *                   label differs from the headword)
 * [words]           the word list, one word a line
 * [media name]      an image or sound item in base64; the n-th is ?data&idx=n
 * [entry headword]  an article: "forms: a, b" (other forms that find it) and
 *                   "hidden: key" (its key in the hidden index) lines, then its markup
 * </pre>
 * Markup is HTML-like: the elements of ELEMENTS with the attributes of ATTRIBUTES
 * (values in double quotes), the entities &lt; &gt; &amp; &quot;; lines are
 * joined with a space, and text that is only spaces is dropped. Links are msdict queries
 * relative to the dictionary, such as ?article&open&txt=pear, with text out of ASCII
 * percent-encoded in UTF-8 as query.QueryBuilder writes it.
 */
public class DictionaryWriter {
	/** Records are kept small, so that even a small dictionary spreads over several records of each kind. */
	static final int RECORD_SIZE = 128;
	/** Codes of the tagged stream as parse.TagHandler reads them, by position. */
	static final String[] ELEMENTS = { null, "body", "p", "span", "a", "table", "tr", "td", "ul", "li", "br", null, null, "div", "img" };
	static final String[] ATTRIBUTES = { "class", null, null, null, null, null, null, null, null, null, null, "href", "name", null, null, "lang", "src", "rowspan", "colspan" };
	static final int TEXT = 19;
	/** Style properties as layout.RecordParser reads them, codes 0x42 on (0x4D is the name). */
	static final String[] STYLE_PROPERTIES = { "line-spacing", "numbering-level", "border-top", "border-bottom",
			"border-left", "border-right", "justification", "vertical-align", "spacing-before", "spacing-after",
			"color", null, "shading-color", "fill-color", "pattern-color", "pattern-style", "bits", "indent",
			"page-breaking", "keep-next", "extra-bits", "margin-top", "margin-bottom", "margin-left",
			"margin-right", "column-width", "tab-width", "line-numbers", "table-style", "table-look" };
	static final Pattern ATTRIBUTE = Pattern.compile("([a-z]+)=\"([^\"]*)\"");

	final Map<String, String> settings = new HashMap<String, String>();
	final List<String[]> sections = new ArrayList<String[]>(); // name, argument, lines joined by '\n'
	final List<byte[]> records = new ArrayList<byte[]>();
	String charset;
	ByteArrayOutputStream article;

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: DictionaryWriter source.txt out.pdb");
			System.exit(2);
		}
		write(new File(args[0]), new File(args[1]));
	}

	public static void write(File source, File out) throws IOException {
		Files.write(out.toPath(), new DictionaryWriter().build(Files.readAllLines(source.toPath(), StandardCharsets.UTF_8)));
	}

	/** A tagged stream (layout.ByteSink). */
	static class Stream extends ByteArrayOutputStream {
		void start(int code) {
			write(1);
			write(code);
		}

		void end() {
			write(2);
		}

		void value(int code, byte[] bytes) {
			write(3);
			write(code);
			write(bytes.length >> 8);
			write(bytes.length);
			write(bytes, 0, bytes.length);
		}
	}

	static class Entry {
		String headword, markup;
		String[] forms = {};
		String hidden;
		int number, record, offset;
	}

	static class IndexEntry {
		byte[] key, value;
		int a, b;

		IndexEntry(byte[] key, byte[] value, int a, int b) {
			this.key = key;
			this.value = value;
			this.a = a;
			this.b = b;
		}

		byte[] bytes() {
			if (java.util.Arrays.equals(key, value))
				return key;
			byte[] result = new byte[2 + key.length + value.length];
			result[1] = (byte) key.length;
			System.arraycopy(key, 0, result, 2, key.length);
			System.arraycopy(value, 0, result, 2 + key.length, value.length);
			return result;
		}
	}

	byte[] build(List<String> source) throws IOException {
		String[] section = null;
		for (String line : source) {
			if (line.trim().length() == 0 || line.startsWith("#"))
				continue;
			if (line.startsWith("[")) {
				String head = line.substring(1, line.indexOf(']'));
				int space = head.indexOf(' ');
				section = new String[] { space < 0 ? head : head.substring(0, space), space < 0 ? null : head.substring(space + 1), "" };
				sections.add(section);
			} else if (section == null)
				settings.put(line.substring(0, line.indexOf(':')).trim(), line.substring(line.indexOf(':') + 1).trim());
			else
				section[2] += (section[2].length() == 0 ? "" : "\n") + line;
		}
		charset = setting("encoding", "Cp1252");
		records.add(null);
		records.add(styles());
		records.add(collation());
		final Collator collator;
		try {
			collator = new Collator(records.get(2));
		} catch (FormatException e) {
			throw new IOException(e);
		}

		List<Entry> entries = new ArrayList<Entry>();
		for (String[] s : sections) {
			if (!s[0].equals("entry"))
				continue;
			Entry e = new Entry();
			e.headword = s[1];
			String[] lines = s[2].split("\n");
			int i = 0;
			for (; i < lines.length && lines[i].matches("(forms|hidden):.*"); i++) {
				String value = lines[i].substring(lines[i].indexOf(':') + 1).trim();
				if (lines[i].startsWith("forms"))
					e.forms = value.split("\\s*,\\s*");
				else
					e.hidden = value;
			}
			e.markup = String.join(" ", java.util.Arrays.asList(lines).subList(i, lines.length));
			entries.add(e);
		}
		entries.sort((x, y) -> collator.compare(encode(x.headword), encode(y.headword), true, true));

		for (int i = 0; i < entries.size(); i++) {
			Entry e = entries.get(i);
			e.number = i;
			int[] at = addArticle(document(e.markup));
			e.record = at[0];
			e.offset = at[1];
		}
		int[] contents = section("contents") == null ? new int[2] : addArticle(contents(entries));
		int[] words = section("words") == null ? new int[2] : addArticle(words());
		if (article != null)
			records.add(article.toByteArray());

		ByteArrayOutputStream data = new ByteArrayOutputStream();
		List<IndexEntry> media = new ArrayList<IndexEntry>();
		int firstData = records.size();
		for (String[] s : sections) {
			if (!s[0].equals("media"))
				continue;
			byte[] bytes = Base64.getMimeDecoder().decode(s[2]);
			media.add(new IndexEntry(encode(s[1]), encode(s[1]), firstData + data.size() / RECORD_SIZE, data.size() % RECORD_SIZE));
			data.write(4);
			data.write(int4(bytes.length), 0, 4);
			data.write(bytes, 0, bytes.length);
		}
		byte[] all = data.toByteArray();
		for (int p = 0; p < all.length; p += RECORD_SIZE)
			records.add(java.util.Arrays.copyOfRange(all, p, Math.min(all.length, p + RECORD_SIZE)));

		List<IndexEntry> primary = new ArrayList<IndexEntry>(), secondary = new ArrayList<IndexEntry>(), hidden = new ArrayList<IndexEntry>();
		for (Entry e : entries) {
			primary.add(new IndexEntry(encode(e.headword), encode(e.headword), e.record, e.offset));
			for (String form : e.forms)
				secondary.add(new IndexEntry(encode(form), encode(form), e.number >> 16, e.number & 0xFFFF));
			if (e.hidden != null)
				hidden.add(new IndexEntry(encode(e.hidden), encode(e.headword), e.record, e.offset));
		}
		secondary.sort((x, y) -> collator.compare(x.key, y.key, true, true));
		final Collator raw = new Collator();
		hidden.sort((x, y) -> raw.compare(x.key, y.key, true, true));

		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(header);
		out.writeShort(Integer.parseInt(setting("format", "1")));
		out.writeShort(Integer.parseInt(setting("product", "0")));
		out.writeShort(Integer.parseInt(setting("site", "0")));
		out.writeShort(Integer.parseInt(setting("order", "0")));
		out.writeInt(Integer.parseInt(setting("version", "0")));
		out.writeByte(setting("locked", "no").equals("yes") ? 1 : 0);
		out.writeInt(section("contents") == null ? 0 : com.fenlerel.Features.TOC);
		out.writeShort(2);
		out.writeShort(2);
		out.writeShort(1);
		out.writeShort(contents[0]);
		out.writeShort(contents[1]);
		out.writeShort(words[0]);
		out.writeShort(words[1]);
		for (String key : new String[] { "encoding", "title", "description", "copyright", "id" })
			bytes(out, setting(key, "").getBytes(StandardCharsets.UTF_8));
		bytes(out, new byte[0]);
		bytes(out, section("about") == null ? new byte[0] : document(section("about")));
		bytes(out, section("links") == null ? new byte[0] : document(section("links")));
		index(out, primary);
		index(out, secondary);
		index(out, hidden);
		index(out, media);
		records.set(0, header.toByteArray());
		return pdb();
	}

	String setting(String key, String fallback) {
		return settings.containsKey(key) ? settings.get(key) : fallback;
	}

	String section(String name) {
		for (String[] s : sections)
			if (s[0].equals(name))
				return s[2];
		return null;
	}

	byte[] encode(String text) {
		try {
			return text.getBytes(charset);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	static byte[] int4(int v) {
		return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}

	static void bytes(DataOutputStream out, byte[] bytes) throws IOException {
		out.writeShort(bytes.length);
		out.write(bytes);
	}

	static int code(String[] names, String name) {
		for (int i = 0; i < names.length; i++)
			if (name.equals(names[i]))
				return i;
		throw new IllegalArgumentException("unknown name: " + name);
	}

	/** Record 1: the style sheet. */
	byte[] styles() {
		Stream s = new Stream();
		s.start(0x40);
		String styles = section("styles");
		for (String line : styles == null ? new String[0] : styles.split("\n")) {
			int colon = line.indexOf(':');
			s.start(0x41);
			s.value(0x4D, line.substring(0, colon).trim().getBytes(StandardCharsets.UTF_8));
			for (String property : line.substring(colon + 1).trim().split("\\s+")) {
				int code = 0x42 + code(STYLE_PROPERTIES, property.substring(0, property.indexOf('=')));
				int value = Integer.decode(property.substring(property.indexOf('=') + 1));
				s.value(code, code >= 0x43 && code <= 0x49 ? new byte[] { (byte) value } : int4(value));
			}
			s.end();
		}
		s.end();
		return s.toByteArray();
	}

	/** Record 2: the collation of both indexes, in the tagged form of index.DictParser. */
	byte[] collation() {
		boolean utf8 = charset.equalsIgnoreCase("UTF-8");
		Stream s = new Stream();
		s.start(0);
		if (utf8)
			s.value(1, int4(32));
		s.value(13, int4(1));
		s.start(2);
		String collation = section("collation");
		for (String line : collation == null ? new String[0] : collation.split("\n")) {
			int colon = line.indexOf(':');
			int weight = charCode(line.substring(0, colon).trim(), utf8);
			for (String c : line.substring(colon + 1).trim().split("\\s+")) {
				s.start(9);
				s.value(10, int4(charCode(c, utf8)));
				s.value(11, int4(weight));
				s.end();
			}
		}
		s.end();
		s.start(2);
		s.end();
		s.end();
		return s.toByteArray();
	}

	int charCode(String c, boolean utf8) {
		return utf8 ? c.charAt(0) : encode(c)[0] & 0xFF;
	}

	/** Places a document in the article records: 4 header bytes (mode 0, no table), then documents. */
	int[] addArticle(byte[] document) {
		if (article == null || article.size() > 4 && article.size() + document.length > RECORD_SIZE) {
			if (article != null)
				records.add(article.toByteArray());
			article = new ByteArrayOutputStream();
			article.write(0);
			article.write(0);
			article.write(0);
			article.write(0);
		}
		int[] at = { records.size(), article.size() };
		article.write(document, 0, document.length);
		return at;
	}

	/** A markup document: a body holding the markup. */
	byte[] document(String markup) {
		Stream s = new Stream();
		s.start(code(ELEMENTS, "body"));
		Deque<String> open = new ArrayDeque<String>();
		int i = 0;
		while (i < markup.length()) {
			int lt = markup.indexOf('<', i);
			if (lt < 0)
				lt = markup.length();
			String text = unescape(markup.substring(i, lt));
			if (text.trim().length() > 0)
				s.value(TEXT, encode(text));
			if (lt == markup.length())
				break;
			int gt = markup.indexOf('>', lt);
			String tag = markup.substring(lt + 1, gt);
			i = gt + 1;
			if (tag.startsWith("/")) {
				if (!tag.substring(1).equals(open.poll()))
					throw new IllegalArgumentException("unmatched <" + tag + ">");
				s.end();
				continue;
			}
			boolean empty = tag.endsWith("/");
			String[] parts = (empty ? tag.substring(0, tag.length() - 1) : tag).trim().split("\\s+", 2);
			s.start(code(ELEMENTS, parts[0]));
			Matcher m = ATTRIBUTE.matcher(parts.length > 1 ? parts[1] : "");
			while (m.find())
				s.value(code(ATTRIBUTES, m.group(1)), encode(unescape(m.group(2))));
			if (empty)
				s.end();
			else
				open.push(parts[0]);
		}
		if (!open.isEmpty())
			throw new IllegalArgumentException("unclosed <" + open.peek() + ">");
		s.end();
		return s.toByteArray();
	}

	static String unescape(String text) {
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
	}

	/** The table of contents (index.EntryTree): body > ul > li > (a[href=rec://record?offset] | text ul). */
	byte[] contents(List<Entry> entries) {
		String[] lines = section("contents").split("\n");
		Stream s = new Stream();
		s.start(code(ELEMENTS, "body"));
		contents(lines, 0, entries, s);
		s.end();
		return s.toByteArray();
	}

	int contents(String[] lines, int i, List<Entry> entries, Stream s) {
		int indent = indent(lines[i]);
		s.start(code(ELEMENTS, "ul"));
		while (i < lines.length && indent(lines[i]) == indent) {
			String item = lines[i++].trim();
			s.start(code(ELEMENTS, "li"));
			if (i < lines.length && indent(lines[i]) > indent) {
				s.value(TEXT, encode(item));
				i = contents(lines, i, entries, s);
			} else {
				int eq = item.indexOf(" = ");
				String headword = eq < 0 ? item : item.substring(eq + 3);
				Entry entry = null;
				for (Entry e : entries)
					if (e.headword.equals(headword))
						entry = e;
				if (entry == null)
					throw new IllegalArgumentException("no entry " + headword);
				s.start(code(ELEMENTS, "a"));
				s.value(code(ATTRIBUTES, "href"), encode("rec://" + entry.record + "?" + entry.offset));
				if (eq >= 0)
					s.value(code(ATTRIBUTES, "name"), encode(item.substring(0, eq)));
				s.value(TEXT, encode(headword));
				s.end();
			}
			s.end();
		}
		s.end();
		return i;
	}

	static int indent(String line) {
		int i = 0;
		while (line.charAt(i) == ' ')
			i++;
		return i;
	}

	/** The word list: body > li(text)*. */
	byte[] words() {
		Stream s = new Stream();
		s.start(code(ELEMENTS, "body"));
		for (String word : section("words").split("\n")) {
			s.start(code(ELEMENTS, "li"));
			s.value(TEXT, encode(word.trim()));
			s.end();
		}
		s.end();
		return s.toByteArray();
	}

	/**
	 * Writes the records of an index (index.BlockSearcher: u16 n; n x {u16 a, u16 b, u16 start};
	 * the entries) and its list for the header.
	 */
	void index(DataOutputStream header, List<IndexEntry> entries) throws IOException {
		List<byte[]> infos = new ArrayList<byte[]>();
		for (int i = 0; i < entries.size();) {
			int n = 0, size = 2;
			while (i + n < entries.size() && (n == 0 || size + 6 + entries.get(i + n).bytes().length <= RECORD_SIZE))
				size += 6 + entries.get(i + n++).bytes().length;
			ByteArrayOutputStream record = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(record);
			out.writeShort(n);
			int start = 0;
			for (int j = i; j < i + n; j++) {
				out.writeShort(entries.get(j).a);
				out.writeShort(entries.get(j).b);
				out.writeShort(start);
				start += entries.get(j).bytes().length;
			}
			for (int j = i; j < i + n; j++)
				out.write(entries.get(j).bytes());
			ByteArrayOutputStream info = new ByteArrayOutputStream();
			DataOutputStream infoOut = new DataOutputStream(info);
			byte[] last = entries.get(i + n - 1).key;
			infoOut.writeShort(records.size());
			infoOut.writeShort(n);
			infoOut.writeByte(last.length);
			infoOut.write(last);
			infos.add(info.toByteArray());
			records.add(record.toByteArray());
			i += n;
		}
		header.writeShort(infos.size());
		for (byte[] info : infos)
			header.write(info);
	}

	/** The Palm database: a 78-byte header, the record list, the records. */
	byte[] pdb() throws IOException {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(result);
		byte[] name = new byte[32];
		byte[] title = setting("title", "").getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(title, 0, name, 0, Math.min(31, title.length));
		out.write(name);
		out.write(new byte[2 + 2 + 9 * 4 + 4]);
		out.writeShort(records.size());
		int offset = 78 + 8 * records.size();
		for (int i = 0; i < records.size(); i++) {
			out.writeInt(offset);
			out.writeInt(i);
			offset += records.get(i).length;
		}
		for (byte[] record : records)
			out.write(record);
		return result.toByteArray();
	}
}
