/*
 * Shows a dialog describing the currently open dictionary with its registration or trial status
 * and, when created as a registration prompt, Register, Buy and Close buttons. onCreateDialog
 * first checks that the requested dictionary is the open one; if not, it queues a
 * DictionaryLoadListener and returns a loading placeholder. Otherwise loadSettings copies ids and
 * content nodes from DictionaryManager into fields, createArticleView makes the view, and
 * buildDocument assembles a Node tree for it. onActivationChanged later rewrites the status node
 * in place and disables the register and buy buttons, so it depends on buildDocument having run.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.fenlerel.layout.Node;
import com.fenlerel.layout.StyleProps;
import com.fenlerel.msdict.activation.ActivationHost;
import com.fenlerel.msdict.activation.EnterKeyDialog;
import com.fenlerel.msdict.activation.LicenseManager;
import com.fenlerel.msdict.activation.VoucherVerifier;
import com.fenlerel.msdict.engine.MsDictException;
import com.fenlerel.msdict.viewer.catalog.DictionaryManager;
import com.fenlerel.msdict.viewer.catalog.ProductInfo;
import com.fenlerel.msdict.viewer.catalog.RegistrationManager;
import com.fenlerel.msdict.viewer.views.ArticleView;

import java.util.Locale;

public class ArticleDialogFragment extends SherlockDialogFragment implements ActivationHost {

    /**
     * Reads one colour attribute from the context's current theme and falls back to defaultColor
     * when the theme does not define it. The TypedArray is recycled before returning, so it must
     * not be touched afterwards.
     */
    static int getThemeColor(Context context, int id) {
	int defaultColor = 16711680;
	int[] attrs = new int[] { id };
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs);
        int color = ta.getColor(ta.getIndex(0), defaultColor);
        ta.recycle();
        return color;
    }
    
    /**
     * Captured once in onCreate from LicenseManager.getInstance(); showRegistration asks it
     * whether activation has already happened.
     */
    LicenseManager licenseState;
    /**
     * Created on demand by showRegistration and null until then.
     */
    EnterKeyDialog enterKeyDialog;
    VoucherVerifier voucherVerifier;
    android.app.ProgressDialog progressDialog;    
    
    /**
     * Filled by loadSettings; buildProductUrl falls back to productId and dictionaryOrder for PID
     * and SiteID when no ProductInfo exists.
     */
    int productId;
    /**
     * dictionaryIndex and dictionaryOrder are always passed together to
     * RegistrationManager.isFeatureEnabled, and they also seed the ids given to
     * LicenseManager.init.
     */
    int dictionaryIndex; // dictionary index
    int dictionaryOrder; // dictionary order
    /**
     * Narrowed to short and passed as the first id to LicenseManager.init.
     */
    int downloadState;
    String dictionaryId;   

    /**
     * Content subtrees that loadSettings loads and buildDocument attaches; applyTextColor starts
     * its walk at dictionaryNodes.
     */
    Node dictionaryRoot;
    Node dictionaryNodes;

    /**
     * Set by buildDocument and rewritten by onActivationChanged, which fails with a
     * NullPointerException if the document was never built.
     */
    Node trialStatusNode;
    
    ArticleView articleView;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them;
     * per-instance state travels in the arguments Bundle set by createWithArguments.
     */
    public ArticleDialogFragment() {
	enterKeyDialog = null;
	voucherVerifier = null;
	progressDialog = null;
	trialStatusNode = null;
    }

    /**
     * Uses the path of the dictionary at index as its id, with no registration prompt; an index
     * outside the list throws ArrayIndexOutOfBoundsException.
     */
    static ArticleDialogFragment newInstanceForIndex(Context context, int index) {
	DictionaryManager dictMan = DictionaryManager.getInstance(context);
	String id = dictMan.getDictionaries()[index].getPath();
	return createWithArguments(id, false);
    }
    
    /**
     * The arguments Bundle survives fragment recreation; getDictionaryId and isRegistrationPrompt
     * read these two keys back.
     */
    static ArticleDialogFragment createWithArguments(String dictionaryId, boolean registrationPrompt) {
	ArticleDialogFragment fragment = new ArticleDialogFragment();
	Bundle bundle = new Bundle();
	bundle.putString("dictionaryId", dictionaryId);
	bundle.putBoolean("registrationPrompt", registrationPrompt);
	fragment.setArguments(bundle);
	return fragment;
    }
    
    /**
     * Inflates about_dict without attaching it to container, because the AlertDialog builder
     * attaches it through setView. One ImageLoader serves as both loader and drawer, and link taps
     * go to a LinkHandler bound to this fragment.
     */
    ArticleView createArticleView(
	    LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	// create and initialize articleView
	ArticleView articleView = (ArticleView) inflater.inflate(
		LayoutIds.about_dict, container, false);
	articleView.setDefinitionsEnabled(false);
	
        ImageLoader imageLoader = new ImageLoader(getActivity(), 
        	getActivity().getWindowManager().getDefaultDisplay());
        articleView.setImageLoader(imageLoader);
        articleView.setImageDrawer(imageLoader);
        
        articleView.setOnLinkListener(new LinkHandler(this));

	return articleView;
    }
    
    /**
     * Requires arguments set by createWithArguments; otherwise getArguments() returns null.
     */
    String getDictionaryId() {
	return getArguments().getString("dictionaryId");
    }
    
    /**
     * Starts at dictionaryNodes and follows getNextInDocument until it returns null. For each type
     * 7 node that has attribute 1 and a style, it writes the colour into the style's spacingAfter.
     * A null dictionaryNodes changes nothing.
     */
    void applyTextColor(int color) {
	// apply the color to nodes of type 7 that have attribute 1
	Node node = dictionaryNodes;
	while (node != null) {
	    if (node.getType() == 7) {
		Object value = node.getAttribute(1);
		if (value != null) {
		    StyleProps sp = node.getStyle();
		    if (sp != null) {
			sp.spacingAfter = color;
		    }
		}
	    }
	    node = node.getNextInDocument();
	}
    }
    
    /**
     * Appends, in order: a styled header holding a type 13 node with dictionaryId in attribute 4,
     * dictionaryRoot, a type 10 node, the status paragraph, another type 10, dictionaryNodes, and
     * a final type 10. It reads fields filled by loadSettings and createArticleView, so both must
     * run first.
     */
    void buildDocument(Context context) throws MsDictException {
	
	Node document = Node.create(0);
	
	// set header
	Node header = document.appendNewChild(12);
	StyleProps hsp = new StyleProps();
	hsp.numberingLevel = 2;
	hsp.flags = 4;
	header.setStyle(hsp);
	// dictionary title
	Node node = header.appendNewChild(13);
	node.setAttribute(4, dictionaryId);

	// append the dictionary root
	StyleProps dsp = new StyleProps();
	dsp.bits = 2;
	dsp.numberingLevel = 2;
	dsp.leftMargin = 2;
	dsp.rightMargin = 2;
	dsp.topMargin = 2;
	dsp.bottomMargin = 2;
	dsp.flags = 70;
	node = document.appendChild(dictionaryRoot);
	node.setStyle(dsp);

	node = document.appendNewChild(10);

	// add trial status
	StyleProps p = new StyleProps();
	p.numberingLevel = 2;
	p.flags = 4;
	Node aboutNode = document.appendNewChild(2);
	aboutNode.setStyle(p);
	// Keeping this node lets onActivationChanged replace the status text without rebuilding the
	// document.
	trialStatusNode = aboutNode.appendNewChild(1);
	trialStatusNode.setText(getTrialStatus());

	node = document.appendNewChild(10);

	// set dictionary nodes
	StyleProps bksp = new StyleProps();
	bksp.leftMargin = 2;
	bksp.rightMargin = 2;
	bksp.bottomMargin = 2;
	bksp.topMargin = 2;
	bksp.flags = 2;
	node = document.appendChild(dictionaryNodes);
	node.setStyle(bksp);

	node = document.appendNewChild(10);
	
	// initialize default text color
	StyleProps docSp = new StyleProps();
	docSp.spacingAfter = 16777215L;
	docSp.flags = 512;
	document.setStyle(docSp);

	// set text color
	document.getStyle().spacingAfter = getThemeColor(context, android.R.attr.textColorSecondary);
	
	// set document
	articleView.setDocument(document);
	
	// apply anchor color
	applyTextColor(getThemeColor(context, android.R.attr.textColorLink));
    }
    
    /**
     * Acts only when validated is true. It refreshes the status text, relays out the view,
     * disables the positive (register) and neutral (buy) buttons when the dialog has them, and
     * notifies the host, which must be a HostActivity or the cast fails.
     */
    @Override
    public void onActivationChanged(boolean validated) {
        // check if activated
        if (validated) {
            trialStatusNode.setText(getTrialStatus());
            articleView.relayout();

            // The cast holds because onCreateDialog builds its dialogs with AlertDialog.Builder;
            // getDialog() is null when no dialog exists.
            android.app.AlertDialog dialog = (android.app.AlertDialog) getDialog();
            if (dialog != null) {
        	// disable buttons
        	Button btnRegister = dialog.getButton(Dialog.BUTTON_POSITIVE);
        	if (btnRegister != null) {
        	    btnRegister.setEnabled(false);
        	}

        	Button btnBuy = dialog.getButton(Dialog.BUTTON_NEUTRAL);
        	if (btnBuy != null) {
        	    btnBuy.setEnabled(false);
        	}
            } // dialog
            
            ((HostActivity) getActivity()).onLicenseChanged();
        }
    }

    /**
     * Returns null while the fragment is detached from an activity.
     */
    @Override
    public Activity getHostActivity() {
	return getActivity();
    }

    boolean isRegistrationPrompt() {
	return getArguments().getBoolean("registrationPrompt");
    }
    
    /**
     * Locale.US keeps the %d values in ASCII digits on any device locale. ProductInfo, when
     * present, overrides the fallback ids. Example: product 12 and site 3 give a query that starts
     * PID=12&Version=7&SiteID=3&Platform=Android. The explicit 6$ and 7$ indexes match the
     * argument positions.
     */
    protected String buildProductUrl() {

	// read order id and site id from ProductInfo
	int orderId = productId;  // Product ID
	int siteId = dictionaryOrder;
	
	DictionaryManager dictMan = DictionaryManager.getInstance(getActivity());
	ProductInfo info = dictMan.getDictionaryInfo();
	if (info != null) {
	    orderId = info.getProductId();
	    siteId = info.getSiteId();
	}

	return String.format(
	    Locale.US,
	    "http://www.vendor.example/getproductname.asp?" +
	    "PID=%d&Version=%d&SiteID=%d&Platform=%s&IMEI=%s&Device=%6$s&Manufacturer=%7$s",
	    Integer.valueOf(orderId),
	    Byte.valueOf((byte) 7),
	    Integer.valueOf(siteId),
	    "Android",
	    RegistrationManager.getRegistrationId(getActivity()),
	    getDeviceName(),
	    getManufacturerName());
    }

    /**
     * Reads Build.DEVICE by reflection; any Throwable, including a missing field, leaves
     * "Unknown".
     */
    String getDeviceName() {
        String deviceName = "Unknown";
        
	try {
    	    deviceName = (String) Build.class.getField("DEVICE").get(null);
	} catch (Throwable t) {
	    // we'll lose some info, but it shouldn't be critical
	}

	return deviceName;
    }

    /**
     * Reads Build.MANUFACTURER the same way and keeps "Unknown" on any failure.
     */
    String getManufacturerName() {
        String manufacturer = "Unknown";
        
	try {
    	    manufacturer = (String) Build.class.getField("MANUFACTURER").get(null);
	} catch (Throwable t) {
	    // we'll lose some info, but it shouldn't be critical
	}

	return manufacturer;
    }

    /**
     * startActivity throws ActivityNotFoundException if no app can view the URL.
     */
    void openProductPage() {
	startActivity(new Intent(Intent.ACTION_VIEW, Uri
	        .parse(buildProductUrl())));
    }

    /**
     * Shows the key entry dialog only while the licence is not activated, and needs licenseState
     * to be non-null; the key and cancel listeners receive the outcome.
     */
    void showRegistration() {
	if (!licenseState.isActivated()) {
	    enterKeyDialog = new EnterKeyDialog(
		    getActivity(),
		    0,
		    new KeyEnteredListener(this),
		    new KeyDialogCancelListener(this));
	    enterKeyDialog.show();
	}
    }

    /**
     * Chooses one of three strings. It returns registered when the feature is enabled, no-trial
     * when the license count is zero or below, and otherwise the trial text with the count filled
     * in; for example, a count of 5 puts 5 into the label's placeholder.
     */
    String getTrialStatus() {
	String trialStatus;
	
	RegistrationManager man = RegistrationManager.getInstance(getActivity());
	if (man.isFeatureEnabled(dictionaryIndex, dictionaryOrder)) {
	    trialStatus = getString(StringIds.label_about_registered_product);
	}
	else {
	    int licenseCount = man.getLicenseCount();
	    if (licenseCount <= 0) {
		trialStatus = getString(StringIds.label_about_no_trial);
	    }
	    else {
		trialStatus = String.format(
			getString(StringIds.label_about_trial_period),
			Integer.valueOf(licenseCount));
	    }
	}
	
	return trialStatus;
    }
    
    /**
     * Must run before buildDocument. LicenseManager is initialised only when getInstance returns
     * null, so an existing instance keeps its ids. The ids are narrowed to short, so values
     * outside the short range wrap.
     */
    void loadSettings() throws MsDictException {
	// read settings
	DictionaryManager dictMan = DictionaryManager.getInstance(getActivity());

	productId = dictMan.getDictionaryCount();
	dictionaryIndex = dictMan.getDictionaryIndex();
	dictionaryOrder = dictMan.getDictionaryOrder();
	downloadState = dictMan.getDownloadState();

	// get content
	dictionaryRoot = dictMan.getStoragePath2();
	dictionaryNodes = dictMan.getWordList2();
	dictionaryId = dictMan.getDatabasePath();
	
        // init licence state
        if (LicenseManager.getInstance() == null) {
            // read product and site id from ProductInfo
            short appId = (short) dictionaryIndex;
            short defaultSiteId = (short) dictionaryOrder;
	    // As in buildProductUrl, ProductInfo replaces the fallback ids when it exists.
	    ProductInfo info = dictMan.getDictionaryInfo();
	    if (info != null) {
	        appId = (short) info.getProductId();
	        defaultSiteId = (short) info.getSiteId();
	    }

	    LicenseManager.init(
	            getActivity(),
	            (short) downloadState,
	            appId,
	            defaultSiteId, 
	            (short) 7);
        }
    }
    
    //
    // Event handlers
    //

    @Override
    public void onCancel(DialogInterface dialog) {
	// check if evaluation expired
	RegistrationManager mgr = RegistrationManager.getInstance(getActivity());
	// If the dictionary is neither registered nor has any trial licenses left, cancelling the
	// dialog finishes the host activity.
	if (!mgr.isFeatureEnabled(dictionaryIndex, dictionaryOrder) &&
		mgr.getLicenseCount() <= 0 &&
		getActivity() != null) {
	    getActivity().finish(); // close dictionary activity
	}
    }

    /**
     * The captured instance may be null if no LicenseManager has been initialised yet.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	licenseState = LicenseManager.getInstance();
    }

    /**
     * Returns one of three dialogs: a loading placeholder, an about dialog with Close, or a
     * registration prompt with Register, Buy and Close. It returns null if loadSettings or
     * buildDocument throws MsDictException. Register and Buy get no click listener here; the
     * prompt gets a ShowListener instead.
     */
    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
	Context context = MSDictApp.getDialogContext(getActivity());
	android.app.AlertDialog.Builder dialogBuilder = 
		new android.app.AlertDialog.Builder(context);

	// check if the dictionary is currently opened
	DictionaryManager dictMan = DictionaryManager.getInstance(getActivity());
	// When the requested dictionary is not the open one, a DictionaryLoadListener is queued for it
	// and the dialog shows only a title and Close.
	if (!getDictionaryId().equals(dictMan.getCurrentDictionaryName())) {
	    dictMan.enqueue(new DictionaryLoadListener(this, getDictionaryId()));
	    dialogBuilder.setTitle(StringIds.label_loading);
	    dialogBuilder.setNeutralButton(StringIds.btn_close, null);
	    return dialogBuilder.create();
	}
	
	try {
	    // Fills the fields that createArticleView and buildDocument below depend on.
	    loadSettings();
	} catch (MsDictException ex) {
	    ex.printStackTrace();
	    return null;
	}

	// inflate contentView
	LayoutInflater inflater = (LayoutInflater) context.
		getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	articleView = createArticleView(
		inflater, null, savedInstanceState);

	dialogBuilder.setView(articleView);
	
	try {
	    buildDocument(context);
	} catch (MsDictException ex) {
	    ex.printStackTrace();
	    return null;
	}
	
	// check if we are running in registration mode
	if (!isRegistrationPrompt()) {
	    // not in registration mode
	    dialogBuilder.setNeutralButton(StringIds.btn_close, null);
	    return  dialogBuilder.create();
	}
	
	dialogBuilder.setPositiveButton(StringIds.btn_register, null);
	dialogBuilder.setNeutralButton(StringIds.btn_buy, null);
	dialogBuilder.setNegativeButton(StringIds.btn_close, new CloseButtonListener(this));
	
	android.app.AlertDialog dialog = dialogBuilder.create();

	// set show listener
	dialog.setOnShowListener(new ShowListener(this));

	return dialog;
    }
}
