/*
 * Writes the sample text from stubs/ into a dictionary file once per class, then reads it back
 * through DictionaryReader: searches, articles, variants, contents, media, the hidden index, and
 * errors from absent or damaged records. Each test gets a reader newly opened on that file and a
 * uri reset to the sample's root; query resolves each link against the previous uri, so links
 * followed within one test build on each other. Tests that need a changed file copy the sample
 * into the temporary folder and open the reader on the copy.
 */
package com.fenlerel.msdict.index;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenlerel.LongHolder;
import com.fenlerel.layout.Node;
import com.fenlerel.msdict.download.FileRecordStore;
import com.fenlerel.msdict.engine.MsDictException;
import com.fenlerel.msdict.parse.CharsetSink;
import com.fenlerel.msdict.parse.HandlerFactory;
import com.fenlerel.msdict.parse.TagHandler;
import com.fenlerel.msdict.query.QueryBuilder;
import com.fenlerel.msdict.query.QueryParser;
import com.fenlerel.msdict.query.SimpleUri;
import com.fenlerel.stubs.DictionaryWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The sample dictionary of stubs/, written by the stand-in writer, read through DictionaryReader. */
public class DictionaryReaderTest {
    /**
     * As a class rule, the folder and the sample written into it outlive each test and are removed
     * after the whole class.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    static final File SAMPLE = new File("stubs/sample/sample.txt");
    static File pdb;
    /**
     * Each entry read is parsed through a new TagHandler made from the rules and content passed
     * in.
     */
    static final HandlerFactory HANDLERS = (rules, content) -> new TagHandler(rules, content);

    DictionaryReader reader;
    SimpleUri uri;

    @BeforeClass
    public static void writeSample() throws Exception {
        pdb = folder.newFile("sample.pdb");
        DictionaryWriter.write(SAMPLE, pdb);
    }

    @Before
    public void open() throws Exception {
        reader = new DictionaryReader(DecoderImpl::new);
        reader.open(new FileRecordStore(pdb));
        uri = SimpleUri.parse("msdict:/sample.pdb");
    }

    /** Resolves a link or query against the last one, as DictionaryViewer.lookup does. */
    QueryParser query(String link) {
        // uri keeps the result, so a relative link given next is resolved against this one.
        uri = SimpleUri.resolve(uri, link);
        QueryParser q = new QueryParser();
        assertTrue(q.parseQuery(uri.getQuery()));
        return q;
    }

    /**
     * Returns only the query part: "?" followed by what QueryBuilder writes for this kind, action
     * and text.
     */
    static String text(int kind, int action, String text) {
        QueryBuilder qb = new QueryBuilder();
        qb.setKind((byte) kind);
        qb.setAction((byte) action);
        qb.setText(text);
        return "?" + qb;
    }

    byte[] bytes(String text) throws Exception {
        // Search keys are compared as bytes in the dictionary's own encoding, not as Java strings.
        return text.getBytes(reader.getEncoding());
    }

    Node open(int record, int offset) throws Exception {
        return reader.readCompressedEntry(record, offset, new CharsetSink(reader.getEncoding()), HANDLERS);
    }

    /** article&open: by txt an exact lookup, by idx the entry; then the article at its place. */
    Node article(String link) throws Exception {
        QueryParser q = query(link);
        LongHolder pos = new LongHolder(q.getIndex()), rec = new LongHolder(), off = new LongHolder();
        // Location type 1 means the query names text: an exact search must find it, and the entry
        // found must read back as that same text; otherwise pos keeps the query's index.
        if (q.getLocationType() == 1) {
            assertTrue(q.getText(), reader.searchEntry(bytes(q.getText()), true, pos));
            assertEquals(q.getText(), reader.readEntryText((int) pos.value));
        }
        // The entry's position becomes a record number and an offset inside that record, which is
        // where open starts decoding.
        reader.seekEntry((int) pos.value, rec, off);
        return open((int) rec.value, (int) off.value);
    }

    static Node find(Node root, int type, int n) {
        for (Node it = root; it != null; it = it.getNextInDocument())
            if (it.getType() == type && n-- == 0)
                return it;
        return null;
    }

    @Test
    public void searchesLooselyAndExactly() throws Exception {
        LongHolder pos = new LongHolder();
        // A loose search for "APPL" reports no exact match but leaves pos on the nearest entry,
        // "apple".
        QueryParser q = query(text(0, 0, "APPL"));
        assertFalse(reader.searchEntry(bytes(q.getText()), false, pos));
        assertEquals("apple", reader.readEntryText((int) pos.value));

        assertTrue(reader.searchEntry(bytes("Banana"), true, pos));
        assertEquals("Banana", reader.readEntryText((int) pos.value));
        int banana = (int) pos.value;
        // case counts in an exact lookup; the place is still found
        assertFalse(reader.searchEntry(bytes("banana"), true, pos));
        assertEquals(banana, pos.value);
        // past the last entry (the second index record)
        assertTrue(reader.searchEntry(bytes("plum"), true, pos));
        assertEquals(reader.getCount() - 1, pos.value);
        assertFalse(reader.searchEntry(bytes("zebra"), true, pos));
        assertEquals(reader.getCount(), pos.value);
        assertEquals(14, reader.getCount());
        assertEquals("Fruit and Sweets", reader.getTitle());
    }

    @Test
    public void articleOpensWithStylesAndLinksThatLeadOn() throws Exception {
        Node root = article(text(0, 1, "apple"));
        assertEquals(0, root.getType());
        assertTrue(root.toString(), root.toString().startsWith("<body><p><span>noun</span> A round fruit with red or green skin."));
        Node p = root.getFirstChild();
        assertEquals(12, p.getStyle().indent);
        assertEquals(0x808080, find(root, 3, 0).getStyle().spacingAfter);
        Node link = find(root, 7, 0);
        assertEquals("?article&open&txt=pear", link.getAttribute(1));
        assertEquals(0xC0, link.getStyle().spacingAfter);
        assertEquals("?data&idx=0", find(root, 13, 0).getAttribute(4));

        // Following the link updates uri, so the full URI below names the pear query.
        Node pear = article(link.getAttribute(1));
        assertTrue(pear.toString(), pear.toString().contains("narrow at the top"));
        assertEquals("msdict:/sample.pdb?article&open&txt=pear", uri.toString());
        // a link with an accented headword, percent-encoded as QueryBuilder writes it
        Node crepe = article(find(article(text(0, 1, "\u00e9clair")), 7, 0).getAttribute(1));
        assertTrue(crepe.toString().contains("thin pancake"));
    }

    @Test
    public void variantsListOrOpenTheOnlyOne() throws Exception {
        QueryParser q = query(text(0, 3, "mandarin"));
        // With false, the reader returns a list of the matching entries, one link each, instead of
        // an article.
        Node list = reader.readVariantEntry(bytes(q.getText()), false, new CharsetSink(reader.getEncoding()), HANDLERS);
        assertEquals("<body><li><a>Mandarin</a></li><li><a>mandarin</a></li></body>", list.toString());
        Node second = find(list, 7, 1);
        Node opened = article(second.getAttribute(1));
        assertTrue(opened.toString().contains("small sweet citrus"));
        assertEquals(2, list.getStyle().patternColor);

        // a form of the secondary index opens its entry
        q = query(text(0, 2, "apples"));
        // With true, a single match opens as the article itself, and a word with no match gives
        // null.
        Node apple = reader.readVariantEntry(bytes(q.getText()), true, new CharsetSink(reader.getEncoding()), HANDLERS);
        assertTrue(apple.toString().contains("A round fruit"));
        assertEquals(null, reader.readVariantEntry(bytes("kiwi"), true, new CharsetSink(reader.getEncoding()), HANDLERS));
    }

    @Test
    public void contentsListAndAnItemOpens() throws Exception {
        LongHolder rec = new LongHolder(), off = new LongHolder();
        assertTrue(reader.isFeatureEnabled(com.fenlerel.Features.TOC, com.fenlerel.Features.TOC));
        // hasFirstRange sets rec and off to where the contents are stored; they are read like any
        // entry and wrapped in an EntryTree.
        assertTrue(reader.hasFirstRange(rec, off));
        EntryTree toc = new EntryTree(open((int) rec.value, (int) off.value));
        assertEquals(2, toc.childCount());
        assertEquals("Sweets", toc.labelAt(1));
        EntryTree fruit = toc.subtree(0);
        assertEquals(4, fruit.childCount());
        assertEquals("Yellow fruit", fruit.labelAt(2));
        assertFalse(fruit.isContainer(2));
        assertEquals("orange", fruit.subtree(3).keyAt(2));

        QueryParser q = query(text(1, 1, "Yellow fruit"));
        // One label yields both a record and offset and the key "Banana" it stands for.
        assertTrue(toc.findRecord(q.getText(), rec, off));
        assertEquals("Banana", toc.findByKey(q.getText()));
        assertTrue(open((int) rec.value, (int) off.value).toString().contains("long yellow fruit"));
    }

    @Test
    public void wordListAboutAndLinksRead() throws Exception {
        LongHolder rec = new LongHolder(), off = new LongHolder();
        assertTrue(reader.hasSecondRange(rec, off));
        Node words = open((int) rec.value, (int) off.value);
        assertEquals("<body><li>apple</li><li>cherry</li><li>\u00e9clair</li><li>plum</li></body>", words.toString());

        CharsetSink sink = new CharsetSink(reader.getEncoding());
        // The same sink is used for the index block and then for the definition, in that order.
        assertTrue(reader.readIndexBlock(sink).toString().contains("a sample dictionary"));
        Node links = reader.readDefinition(sink);
        assertEquals("?special&locate", find(links, 7, 0).getAttribute(1));
        assertEquals("?data&idx=0", reader.getDictionaryId());
        assertEquals(7, reader.getMaxHits());
        assertEquals(2, reader.getMinHits());
    }

    @Test
    public void mediaItemReadsWhole() throws Exception {
        String source = new String(Files.readAllBytes(SAMPLE.toPath()), StandardCharsets.UTF_8);
        int start = source.indexOf("[media chime.wav]\n") + 18;
        // The expected bytes are the Base64 text after the 18-character "[media chime.wav]\n"
        // marker, up to the next blank line; the MIME decoder skips the line breaks inside it.
        byte[] expected = Base64.getMimeDecoder().decode(source.substring(start, source.indexOf("\n\n", start)));

        QueryParser q = query("?data&idx=1");
        MediaReader c = reader.openEntry(q.getIndex());
        assertEquals(expected.length, c.getLength());
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        byte[] buffer = new byte[1000];
        // Reads in 1000-byte chunks until read returns 0 or less, so an item longer than one
        // buffer is joined whole.
        for (int n = c.read(buffer, buffer.length); n > 0; n = c.read(buffer, buffer.length))
            read.write(buffer, 0, n);
        assertArrayEquals(expected, read.toByteArray());
    }

    @Test
    public void hiddenIndexAnswers() throws Exception {
        LongHolder pos = new LongHolder(), rec = new LongHolder(), off = new LongHolder();
        QueryParser q = query("?hidden&open&txt=A011");
        // A prefix match leaves pos on the hidden-index entry, and seekIndexEntry turns that
        // position into the record and offset of its article.
        assertTrue(reader.matchesPrefix(bytes(q.getText()), pos));
        assertEquals("Mandarin", reader.readRawText((int) pos.value));
        reader.seekIndexEntry((int) pos.value, rec, off);
        assertTrue(open((int) rec.value, (int) off.value).toString().contains("official language"));

        assertFalse(reader.matchesPrefix(bytes("A0105"), pos));
        assertFalse(reader.matchesPrefix(bytes("B001"), pos));
    }

    @Test
    public void recordNotAtHandGivesEntryNotFound() throws Exception {
        final FileRecordStore file = new FileRecordStore(pdb);
        // Reads go to the file, but hasBlock reports only blocks 0 to 2, so a search that needs a
        // later block finds it absent; loadBlock fails the test if the reader tries to fetch it.
        reader.open(new BlockSource() {
            public int readBlock(int blk, int offs, byte[] buf) throws java.io.IOException { return file.readBlock(blk, offs, buf); }
            public int getBlockSize(int blk) throws java.io.IOException { return file.getBlockSize(blk); }
            public void close() {}
            public boolean isLoaded() { return true; } // a download is running
            public boolean hasBlock(int blk) { return blk < 3; }
            public void loadBlock(int blk) { fail(); }
            public boolean isComplete() { return false; }
        });
        try {
            // The absent record must surface as EntryNotFoundException.
            reader.searchEntry(bytes("apple"), true, new LongHolder());
            fail();
        } catch (EntryNotFoundException expected) {
        }
    }

    /** A copy of the sample with bytes of a record overwritten. */
    static File damage(int record, int at, byte[] bytes) throws Exception {
        File damaged = folder.newFile();
        Files.copy(pdb.toPath(), damaged.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        try (RandomAccessFile f = new RandomAccessFile(damaged, "rw")) {
            // The int at 78 + 8 × record is taken as the record's start in the file, and at is
            // counted from there.
            f.seek(78 + 8 * record);
            f.seek(f.readInt() + at);
            f.write(bytes);
        }
        return damaged;
    }

    @Test
    public void damagedFileGivesFormatError() throws Exception {
        byte[] ones = new byte[300];
        java.util.Arrays.fill(ones, (byte) -1);
        try {
            // Writing 300 bytes of 0xFF from byte 40 of record 0 makes the file fail to open.
            reader.open(new FileRecordStore(damage(0, 40, ones)));
            fail();
        } catch (MsDictException expected) {
        }
        LongHolder rec = new LongHolder(), off = new LongHolder();
        reader.seekEntry(1, rec, off);
        // Only the first byte at entry 1's place changes, so the file opens and the error comes
        // when that entry is decoded.
        reader.open(new FileRecordStore(damage((int) rec.value, (int) off.value, new byte[] { 0x7F })));
        try {
            open((int) rec.value, (int) off.value);
            fail();
        } catch (MsDictException expected) {
        }
    }

    @Test
    public void recordListInTwoPartsReads() throws Exception {
        // a copy of the sample whose record list goes on in a second part, right after the first
        byte[] in = Files.readAllBytes(pdb.toPath());
        java.nio.ByteBuffer src = java.nio.ByteBuffer.wrap(in), out = java.nio.ByteBuffer.allocate(in.length + 6);
        // n is the record count kept at byte 76, and the first part keeps k = n / 2 entries; with
        // n = 10, k = 5, and the second part's 6-byte header lands at 78 + 8 × 5 = 118.
        int n = src.getShort(76), k = n / 2;
        // Byte 72 gets the second part's position and byte 76 the first part's count.
        out.put(in, 0, 72).putInt(78 + 8 * k).putShort((short) k);
        for (int i = 0; i < n; i++) {
            if (i == k)
                out.putInt(0).putShort((short) (n - k));
            // Each record's start moves 6 bytes later, the size of the inserted header.
            out.putInt(src.getInt(78 + 8 * i) + 6).putInt(src.getInt(82 + 8 * i));
        }
        out.put(in, 78 + 8 * n, in.length - 78 - 8 * n);
        File parts = folder.newFile();
        Files.write(parts.toPath(), out.array());

        reader.open(new FileRecordStore(parts));
        assertTrue(article(text(0, 1, "apple")).toString().contains("A round fruit"));
        assertTrue(article(text(0, 1, "plum")).toString().contains("A soft round fruit"));
    }

    @Test
    public void decoderGetsTheWholeTableSize() throws Exception {
        final int[] size = new int[1];
        // The subclass only records tLen before passing every argument on.
        reader.decompress(new DecoderImpl() {
            @Override
            public void init(byte[] table, int tOff, int tLen, byte mode, byte[] data, int offset) throws MsDictException {
                size[0] = tLen;
                super.init(table, tOff, tLen, mode, data, offset);
            }
        }, new byte[] { 0, 1, 2, 0, 9 }, 4);
        assertEquals(0x102, size[0]);
    }

    @Test
    public void tagStreamFedInPiecesEndsWithItsItem() {
        byte[] styles = { 1, 0x40, 1, 0x41, 3, 0x4D, 0, 1, 'P', 3, 0x53, 0, 4, 0, 0, 0, 12, 2, 2, 1, 0x41 };
        com.fenlerel.layout.PropertyMap map = new com.fenlerel.layout.PropertyMap();
        com.fenlerel.layout.ByteSink sink = new com.fenlerel.layout.ByteSink();
        sink.setListener(new com.fenlerel.layout.RecordParser(map));
        // The first 18 bytes go in one at a time and each write returns true; the last three,
        // written together, return false, and afterwards the map's p style has indent 12.
        for (int i = 0; i < 18; i++)
            assertTrue(sink.write(new byte[] { styles[i] }, 1));
        assertFalse(sink.write(java.util.Arrays.copyOfRange(styles, 18, 21), 3));
        assertEquals(12, map.get("p").indent);
    }

    @Test
    public void matchingFoldsEveryCapital() {
        // Covers both an ASCII capital and an accented Latin capital.
        assertTrue(TextMatcher.matches("Zebra", "zebra"));
        assertTrue(TextMatcher.matches("\u00c9lan", "\u00e9lan"));
    }
}
