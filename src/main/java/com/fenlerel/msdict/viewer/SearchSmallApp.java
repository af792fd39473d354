/*
 * Runs dictionary search in a small floating window with a search field, an ArticleView driven by
 * an ArticleController, and a back button in the window header. When more than one dictionary is
 * installed, it adds two buttons naming the first two. Input reaches listener objects bound to
 * this instance: editor actions, focus changes, dictionary taps, back clicks and clipboard
 * changes. The clipboard listener is added in onCreate and removed in onDestroy before the fields
 * are cleared.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.catalog.DictionaryManager;
import com.fenlerel.msdict.viewer.catalog.RegistrationManager;
import com.fenlerel.msdict.viewer.views.ArticleView;
import com.sony.smallapp.SmallAppWindow;
import com.sony.smallapp.SmallApplication;

@SuppressLint("NewApi")
public class SearchSmallApp extends SmallApplication {

    /**
     * Minimum window width and height in SmallAppWindow.Attributes units.
     */
    static final int MIN_LENGTH = 420;

    ArticleController _controller;
    ImageButton _btnBack;
    Configuration _config;

    TextView.OnEditorActionListener _onEditorActionListener = new EditorActionListener(
	    this);

    View.OnFocusChangeListener _onFocusChangeListener = new FocusChangeListener(
	    this);

    ClipboardManager.OnPrimaryClipChangedListener _clipChangedListener = new ClipChangeListener(
	    this);

    View.OnClickListener _onBackClick = new BackClickListener(this);

    /**
     * Returns true only when the dictionary is indexed, its feature is not enabled for the current
     * index and order, and the license count is zero or below; an unindexed dictionary always
     * gives false.
     */
    boolean isDisabled() {
	DictionaryManager dictMan = DictionaryManager.getInstance(getApplicationContext());

	if (dictMan.isIndexed()) {
	    // the licence manager as the main screen sets it up
	    MainActivity.initDictionaryKey(this, dictMan);
	    RegistrationManager registrationManager = RegistrationManager.getInstance(this);
	    if (!registrationManager.isFeatureEnabled(dictMan
		    .getDictionaryIndex(), dictMan.getDictionaryOrder())
		    && registrationManager.getLicenseCount() <= 0) {
		return true;
	    }
	}

	return false;
    }

    @Override
    protected void onCreate() {
	super.onCreate();
	// Copied so onSmallAppConfigurationChanged can diff later configurations against the one at
	// creation.
	_config = new Configuration(this.getResources().getConfiguration());

	SmallAppWindow.Attributes attrs = this.getWindow().getAttributes();
	// Each dimension below MIN_LENGTH is raised to it and also becomes the minimum; for example,
	// width 300 becomes 420 with minWidth 420, while height 500 stays unchanged.
	if (attrs.width < MIN_LENGTH) {
	    attrs.width = MIN_LENGTH;
	    attrs.minWidth = MIN_LENGTH;
	}
	if (attrs.height < MIN_LENGTH) {
	    attrs.height = MIN_LENGTH;
	    attrs.minHeight = MIN_LENGTH;
	}
	this.getWindow().setAttributes(attrs);

	// load default screen
	this.setContentView(LayoutIds.search_small_app);

	// retrieve article frame
	ArticleView article = (ArticleView) this
	        .findViewById(ViewIds.article);
	article.setBackgroundColor(Color.WHITE);
	_controller = new ArticleController(this, article, null);

	// create back button
	_btnBack = new ImageButton(this);
	_btnBack.setImageResource(DrawableIds.ic_menu_back);
	_btnBack.setContentDescription(getText(StringIds.btn_back));
	_btnBack.setOnClickListener(_onBackClick);
	// Back starts enabled only if the controller already has history to return to.
	_btnBack.setEnabled(_controller.canGoBack());

	getWindow().setHeaderView(_btnBack);

	// initialize controls
	DictionaryManager dictMan = DictionaryManager
	        .getInstance(getApplicationContext());

	// initialize search field - EditText
	EditText search = (EditText) this.findViewById(ViewIds.search_field);
	search.setOnEditorActionListener(_onEditorActionListener);

	// set focus listener
	if (dictMan.getDictionaries().length > 1) {
	    search.setOnFocusChangeListener(_onFocusChangeListener);

	    // set dictionary names
	    ((Button) this.findViewById(ViewIds.dictionary1)).
	            setText(dictMan.getDictionaries()[0].getName());
	    ((Button) this.findViewById(ViewIds.dictionary2)).
	            setText(dictMan.getDictionaries()[1].getName());

	    // a tap selects the dictionary and looks the word up in it
	    this.findViewById(ViewIds.dictionary1).setOnClickListener(new DictionaryClickListener(this, 0));
	    this.findViewById(ViewIds.dictionary2).setOnClickListener(new DictionaryClickListener(this, 1));
	}

	// set clip changed listener
	ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
	clipboardManager.addPrimaryClipChangedListener(_clipChangedListener);
    }

    @Override
    protected void onDestroy() {
	ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
	clipboardManager
	        .removePrimaryClipChangedListener(_clipChangedListener);

	super.onDestroy();
	_controller = null;
	_btnBack = null;
	_config = null;
    }

    /**
     * Masks out screen-size and orientation bits from the diff and returns true only if nothing
     * else changed; a locale change, for example, gives false. _config is not updated here, so
     * every call compares against the creation-time configuration.
     */
    protected boolean onSmallAppConfigurationChanged(Configuration newConfig) {
	// ignore orientation and screen size changes
	return (_config.diff(newConfig) & ~(ActivityInfo.CONFIG_SCREEN_SIZE | ActivityInfo.CONFIG_ORIENTATION)) == 0;
    }
}
