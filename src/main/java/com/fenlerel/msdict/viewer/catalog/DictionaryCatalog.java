/*
 * Adapts the base dictionary viewer to an Android app. It reads the list of dictionaries and the
 * catalog-wide settings from the app package's XML resource named dictionary. It picks a cache
 * directory on external or internal storage. It opens each dictionary either from a cached file
 * or, when no file is cached, from its URL through a download cache. Loader results and errors are
 * reposted to the Handler made in the constructor, so the superclass handlers run on the thread
 * that built the catalog. setCacheLocation or setCacheDirectory must run before createReader,
 * because createReader builds its paths from cachePath.
 */
package com.fenlerel.msdict.viewer.catalog;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.fenlerel.Features;
import com.fenlerel.layout.Node;
import com.fenlerel.msdict.engine.MsDictException;
import com.fenlerel.msdict.download.FileRecordStore;
import com.fenlerel.msdict.download.FileSystemCache;
import com.fenlerel.msdict.download.WirelessDictionary;
import com.fenlerel.msdict.index.BlockSource;
import com.fenlerel.msdict.index.Decoder;
import com.fenlerel.msdict.index.DecoderImpl;
import com.fenlerel.msdict.index.DictionaryException;
import com.fenlerel.msdict.index.EntryNotFoundException;
import com.fenlerel.msdict.parse.CharsetSink;
import com.fenlerel.msdict.parse.ContentSink;
import com.fenlerel.msdict.parse.HandlerFactory;
import com.fenlerel.msdict.parse.TagHandlerFactory;
import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.storage.api.Recorder;
import com.fenlerel.storage.api.SourceFactory;
import com.fenlerel.storage.api.Storage;
import com.fenlerel.storage.impl.AudioRecorder;
import com.fenlerel.storage.impl.FileStorage;
import com.fenlerel.storage.impl.SourceFactoryImpl;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DictionaryCatalog extends DictionaryViewer {

    /**
     * Application context, not the one passed in; it supplies package resources, the package name
     * and the storage directories.
     */
    Context appContext;

    /**
     * Stays null until setCacheDirectory runs; createReader and isDictionaryIncomplete resolve
     * each dictionary path against it.
     */
    String cachePath = null;
    /**
     * Bound to the Looper of the constructing thread; loader callbacks are posted through it.
     */
    Handler mainHandler;
    /**
     * Both flags are cleared only by a disable-toc or disable-index attribute equal to yes,
     * ignoring case, on the root tag, and nothing sets them back to true.
     */
    boolean indexEnabled = true;
    boolean tocEnabled = true;

    String adUnitId = null;
    /**
     * Default of 1, replaced by a trial-days attribute; a non-numeric value aborts the parse with
     * a RuntimeException.
     */
    int trialDays = 1;
    /**
     * Rebuilt on each root tag and left null when product-id is absent or negative.
     */
    ProductInfo productKey = null;
    /**
     * One factory instance, returned by every getHandlerFactory call.
     */
    TagHandlerFactory handlerFactory = new TagHandlerFactory();

    CatalogListener listener;
    AudioRecorder recorder;

    /**
     * Raw word-of-the-day attribute, or null when it is absent.
     */
    String wordOfTheDay = null;

    /**
     * The no-argument Handler constructor binds to the current thread's Looper, so this
     * constructor must run on a thread that has one.
     */
    public DictionaryCatalog(Context context, DictionaryCallback callback, CatalogListener cb) {
        super(callback);
        appContext = context.getApplicationContext();
        mainHandler = new Handler();
        listener = cb;

        // Created once, so createRecorder returns the same recorder every time.
        recorder = new AudioRecorder();
    }

    /**
     * Looks up the XML resource named dictionary in the given package and parses it into list; a
     * failure to get the package's resources is printed and leaves the list unchanged, while parse
     * errors propagate to the caller.
     */
    private void loadDictionariesFromPackage(String packageName, Vector list) throws IOException, XmlPullParserException {
        XmlResourceParser parser = null;
        try {
            Resources res = appContext.getPackageManager().getResourcesForApplication(packageName);

            // getIdentifier returns 0 when the package has no such resource, so parser stays null
            // and nothing is added.
            int resId = res.getIdentifier("dictionary", "xml", packageName);
            if (resId != 0)
                parser = res.getXml(resId);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

        if (parser != null) {
            Log.d(DictionaryCatalog.class.getName(), "Found resource xml in package " + packageName);
            // The finally block closes the parser even when parsing throws.
            try {
                parseDictionaryXml(parser, list);
            } finally {
                parser.close();
            }
        }
    }

    /**
     * Walks the pull events while tracking depth. Level 1 must be the dictionaries root, and its
     * attributes set catalog-wide fields; each dictionary tag at level 2 becomes one
     * DictionaryInfo appended to list; other tags are skipped. Example: a dictionaries root with
     * product-id 5 holding one dictionary tag with name a and url u gives productKey (5, -1) and
     * one entry whose lang is null and product-id is -1.
     */
    private void parseDictionaryXml(XmlPullParser parser, Vector list) throws IOException, XmlPullParserException {
        int event = parser.getEventType();
        // Incremented on every START_TAG before the checks and decremented on every END_TAG, so
        // the checks see each tag's own depth.
        int level = 0;
        while (event != XmlResourceParser.END_DOCUMENT) {
            switch (event) {
                case XmlResourceParser.START_TAG: {
                    ++level;
                    String tagName = parser.getName();
                    if (level == 1) {
                        if (!tagName.equals("dictionaries"))
                            throw new XmlPullParserException("Expected 'dictionaries' tag", parser, null);

                        // read values
                        int productId = -1;
                        int siteId = -1;
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            String attr = parser.getAttributeName(i);
                            String val = parser.getAttributeValue(i);
                            // Integer.valueOf throws NumberFormatException for a non-numeric
                            // product-id or site-id, which ends the parse; unknown attributes fall
                            // through every branch and are ignored.
                            if (attr.equals("product-id"))
                                productId = Integer.valueOf(val);
                            else if (attr.equals("site-id"))
                                siteId = Integer.valueOf(val);
                            else if (attr.equals("disable-toc") && val.equalsIgnoreCase("yes"))
                                tocEnabled = false;
                            else if (attr.equals("disable-index") && val.equalsIgnoreCase("yes"))
                                this.indexEnabled = false;
                            else if (attr.equals("ad-unit-id"))
                                adUnitId = mapAdUnitId(val);
                            else if (attr.equals("advertising-url"))
                                throw new RuntimeException("OPS! Use show-ads='yes'");
                            else if (attr.equals("word-of-the-day"))
                                wordOfTheDay = val;
                            else if (attr.equals("trial-days")) {
                                try {
                                    trialDays = Integer.parseInt(val);
                                } catch (NumberFormatException e) {
                                    throw new RuntimeException("OPS! trial-days must be a number");
                                }
                            }
                            // ignore unknown attributes
                        }

                        // Reset before it is rebuilt, so a root without a usable product-id clears
                        // any key left by an earlier parse.
                        productKey = null;
                        if (productId >= 0)
                            productKey = new ProductInfo(productId, siteId);
                    } else if (level == 2) {
                        // Level-2 tags with other names are ignored, but their children still move
                        // level up and down.
                        if (tagName.equals("dictionary")) {
                            // read values
                            int productId = -1;
                            int siteId = -1;
                            String name = null;
                            String lang = null;
                            String url = null;
                            String audioServerUri = null;
                            String downloadUrl = null;
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                String attr = parser.getAttributeName(i);
                                String val = parser.getAttributeValue(i);
                                if (attr.equals("product-id"))
                                    productId = Integer.valueOf(val);
                                else if (attr.equals("site-id"))
                                    siteId = Integer.valueOf(val);
                                else if (attr.equals("name"))
                                    name = val;
                                else if (attr.equals("lang"))
                                    lang = val;
                                else if (attr.equals("url"))
                                    url = val;
                                else if (attr.equals("audio-server-uri"))
                                    audioServerUri = val;
                                else if (attr.equals("download-url"))
                                    downloadUrl = val;
                            }

                            // A missing name or url aborts the whole parse, and any entries
                            // already added stay in list.
                            if (name == null)
                                throw new XmlPullParserException("Expected 'name' attribute", parser, null);
                            if (url == null)
                                throw new XmlPullParserException("Expected 'url' attribute", parser, null);

                            // add dictionary
                            DictionaryInfo di = new DictionaryInfo(name, lang, productId, siteId, url, audioServerUri, downloadUrl);
                            list.add(di);
                        }
                    }
                    break;
                }
                case XmlResourceParser.END_TAG:
                    --level;
                    break;
            }

            // Advances to the next event; the loop ends at END_DOCUMENT.
            event = parser.next();
        }
    }

    @Override
    protected ContentSink createContentSink(String encoding) {
        // Builds a new sink for the given encoding on each call.
        return new CharsetSink(encoding);
    }

    @Override
    public Decoder getDecoder() {
        return new DecoderImpl();
    }

    @Override
    protected BlockSource createReader(DictionaryInfo info) throws IOException {
        BlockSource r;
        File cachedFile = new File(cachePath + "/" + info.getPath());
        if (cachedFile.isFile()) {
            r = new FileRecordStore(cachedFile);
        } else {
            FileSystemCache fc = new FileSystemCache(info.getPath(), cachePath);
            r = new WirelessDictionary(info.getUrl(), fc, this);
        }

        return r;
    }

    /**
     * Index 0 prefers an existing package-named folder on primary external storage, trying the
     * visible folder before the dot-prefixed one. Failing that it uses a cache subfolder of the
     * app's external files directory, and failing that the current cachePath. Index 1 uses the
     * internal cache directory, and any other value throws IllegalArgumentException.
     */
    public void setCacheLocation(int cacheLocation) {
        switch (cacheLocation) {
            case 0:
                File emulatedStore = new File(Environment.getExternalStorageDirectory() + "/Acme Apps/" + appContext.getPackageName());
                if (!emulatedStore.exists())
                {
                    emulatedStore = new File(Environment.getExternalStorageDirectory() + "/.Acme Apps/" + appContext.getPackageName());
                }

                if (!emulatedStore.exists())
                {
                    File externalStore = appContext.getExternalFilesDir(null);
                    if (externalStore != null)
                        emulatedStore = new File(externalStore, "cache");
                    else {
                        // lets use previous dir
                        String path = getCachePath();
                        // If cachePath is null as well, emulatedStore remains the dot-prefixed
                        // path, which setCacheDirectory then creates.
                        if (path != null)
                            emulatedStore = new File(getCachePath());
                    }
                }
                setCacheDirectory(emulatedStore.getPath());
                break;
            case 1:
                File internalStore = appContext.getCacheDir();
                setCacheDirectory(internalStore.getAbsolutePath());
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void onLoadFinished(BlockSource source, final Throwable error) {
        // Every source passed here is cast to WirelessDictionary before anything is posted.
        final WirelessDictionary loader = (WirelessDictionary) source;
        mainHandler.post(new Runnable() {
            public void run() {
                DictionaryCatalog.super.onLoadFinished(loader, error);
                // The identity check means errors from a reader that has been replaced, or from
                // one built by isDictionaryIncomplete, never close the current dictionary.
                if (loader == reader && error != null) {
                    if (!EntryNotFoundException.class.isInstance(error)) {
                    }

                    if (DictionaryException.class.isInstance(error)) {
                        closeDictionary();
                    }

                }
            }
        });
    }

    @Override
    public void reportError(final Throwable e) {
        // Reposted so the superclass handler runs on the Handler's thread, as in reportFailure.
        mainHandler.post(new Runnable() {
            public void run() {
                DictionaryCatalog.super.reportError(e);
            }
        });
    }
    /**
     * Calls getCachedDictionaries before reading productKey, which is set only by
     * parseDictionaryXml.
     */
    public ProductInfo getProductKey() {
        getCachedDictionaries();
        return productKey;
    }

    @Override
    public void reportFailure(final Throwable e) {
        mainHandler.post(new Runnable() {
            public void run() {
                DictionaryCatalog.super.reportFailure(e);
            }
        });
    }

    /**
     * For the open dictionary it asks the live reader. For any other name it builds a fresh reader
     * through createReader only to query isComplete. Unknown names and reader creation failures
     * are reported as not incomplete.
     */
    public boolean isDictionaryIncomplete(String dictionaryName) {
        // check for status
        boolean incomplete;
        if (getCurrentDictionaryName() != null && getCurrentDictionaryName().equals(dictionaryName)) {
            incomplete = !reader.isComplete();
        } else {
            DictionaryInfo dictionary = findByName(dictionaryName);
            if (dictionary == null) {
                incomplete = false;
            } else {
                try {
                    BlockSource source = createReader(dictionary);
                    incomplete = !source.isComplete();
                } catch (Exception e) {
                    e.printStackTrace();
                    incomplete = false;
                }
            }
        }

        return incomplete;
    }

    @Override
    public Recorder createRecorder() {
        return recorder;
    }

    /**
     * mkdirs also creates any missing parent directories and leaves an existing directory as it
     * is.
     */
    public void setCacheDirectory(String cacheDirectory) {
        cachePath = cacheDirectory;
        new File(getCachePath()).mkdirs();
    }

    @Override
    protected void logError(Throwable e) {
        // getDictionaries routes load and parse failures here, so the listener receives them.
        listener.onError(e);
    }

    // Sony devices get a separate ad unit
    String mapAdUnitId(String adUnitId) {
        // Any other id, or a device from another manufacturer, gets the value from the XML
        // unchanged.
        if (adUnitId.equalsIgnoreCase("YOUR_AD_UNIT_ID"))
            if (Build.MANUFACTURER.equalsIgnoreCase("sony"))
                return "YOUR_SONY_AD_UNIT_ID";

        return adUnitId;
    }

    @Override
    public DictionaryInfo[] getDictionaries() {
        Vector lst = new Vector();
        DictionaryInfo[] dictionaries = null;
        try {
            loadDictionariesFromPackage(appContext.getPackageName(), lst);
            dictionaries = new DictionaryInfo[lst.size()];
            lst.copyInto(dictionaries);
        } catch (Exception e) {
            logError(e);
        }
        return dictionaries;
    }

    @Override
    protected HandlerFactory getHandlerFactory() {
        return handlerFactory;
    }

    public String getStoreId() {
        return dictionary.getDictionaryId();
    }

    public Node getLatestBook() throws MsDictException {
        // Reads the open dictionary's index block into a sink built for that dictionary's
        // encoding.
        return dictionary.readIndexBlock(createContentSink(dictionary.getEncoding()));
    }

    public Node getBookOfDay() throws MsDictException {
        // Same as getLatestBook, but it reads the definition block.
        return dictionary.readDefinition(createContentSink(dictionary.getEncoding()));
    }

    public short getMaxHits() {
        return dictionary.getMaxHits();
    }

    public short getMinHits() {
        return dictionary.getMinHits();
    }

    public short getDefaultHits() {
        short def = dictionary.getDefaultHits();
        // A default of 0 falls back to the maximum; for example, max 50 with default 0 gives 50.
        if (def == 0)
            def = dictionary.getMaxHits();

        return def;
    }

    public String getCachePath() {
        return cachePath;
    }

    public String getCacheRoot() {
        return getCachePath();
    }

    public int getCacheLocationIndex() {
        // Reports 1 only when cachePath matches the internal cache directory exactly, so a null or
        // any other path reports 0, matching the indexes of setCacheLocation.
        return appContext.getCacheDir().getAbsolutePath().equals(cachePath)
                ? 1
                : 0;
    }

    public String getCurrentDictionaryName() {
        // When a dictionary is open, its name is the path of the last query; when none is open it
        // is null, which keeps isDictionaryIncomplete away from reader.
        return isOpen() ? lastQuery.getPath() : null;
    }

    @Override
    public void closeDictionary() {
        // After the base close, the shared instances returned by getStorage and getSourceFactory
        // are reset.
        super.closeDictionary();

        FileStorage.resetInstance();
        SourceFactoryImpl.resetInstance();
    }

    @Override
    public Storage getStorage() {
        return FileStorage.getInstance(this);
    }

    @Override
    public SourceFactory getSourceFactory() {
        return SourceFactoryImpl.getInstance();
    }


    /**
     * Like the other settings getters, it calls getCachedDictionaries first and then returns a
     * field set during parseDictionaryXml.
     */
    public String getAdUnitId() {
        getCachedDictionaries();
        return adUnitId;
    }

    public int getTrialDays() {
        getCachedDictionaries();
        return trialDays;
    }

    public boolean isTocEnabled() {
        getCachedDictionaries();
        return tocEnabled;
    }

    public boolean isIndexEnabled() {
        getCachedDictionaries();
        return indexEnabled;
    }

    @Override
    boolean loadWordList() throws EntryNotFoundException, MsDictException, IOException {
        if (super.loadWordList()) {
            if (!isTocEnabled() && dictionary.isFeatureEnabled(Features.TOC, Features.TOC)) {
                // content disabled by the catalog must not be present
                throw new RuntimeException("WARNING: Disabled content found");
            }
            return true;
        }
        return false;
    }

    public String getWordOfTheDayText()
    {
        // Returns the field as it stands, without calling getCachedDictionaries first.
        return wordOfTheDay;
    }
}
