/*
 * Runs the dictionary viewer's main screen: a tabbed category pager and a details pane that shows
 * word articles, tables of contents or bookmarks. Fragment transactions and the back stack decide
 * which pane is visible. Links from fragments, search input and incoming intents all lead into
 * openDictionaryLink or the search fragment. Intents that arrive before the activity is resumed,
 * or before the options menu exists, are parked with intentPending and replayed from
 * onResumeActivity or onPrepareOptionsMenu. On resume with an indexed dictionary it shows the
 * license agreement, tries a bundled activation key and then decides on ads, while
 * showSearchResult chains the branding, download and about prompts.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.Fragment.SavedState;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentManager.BackStackEntry;
import android.support.v4.app.FragmentManager.OnBackStackChangedListener;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.fenlerel.billing.BillingListener;
import com.fenlerel.billing.BillingState;
import com.fenlerel.common.util.Marker;
import com.fenlerel.msdict.activation.ActivationFlow;
import com.fenlerel.msdict.activation.ActivationHost;
import com.fenlerel.msdict.activation.LicenseManager;
import com.fenlerel.msdict.activation.NetworkUtils;
import com.fenlerel.msdict.query.Query;
import com.fenlerel.msdict.query.SimpleUri;
import com.fenlerel.msdict.viewer.catalog.DictionaryManager;
import com.fenlerel.msdict.viewer.catalog.ProductInfo;
import com.fenlerel.msdict.viewer.catalog.RegistrationManager;
import com.fenlerel.msdict.viewer.text.MarkupFormatter;
import com.fenlerel.msdict.viewer.views.CategoryPager;
import com.fenlerel.msdict.viewer.views.SearchView;

import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends SherlockFragmentActivity
					implements ContentListener, CategoryListener, HostActivity, DetailsListener, NavigationListener, ActivationHost, BillingListener
{	
	/**
	 * Read once in onCreate from the multi_pane_layout resource; when true, both panes may be
	 * visible together and pager swipes are turned off in updateLayout.
	 */
	boolean multiPane;

	/**
	 * Last action mode reported through onActionModeStarted; swapDetailsFragment finishes and
	 * clears it before it replaces the details fragment.
	 */
	ActionMode actionMode;

	protected SearchView searchView;
	protected MenuItem searchMenuItem = null;
	/**
	 * Survives recreation through onSaveInstanceState, and is pushed into searchView once the
	 * options menu creates it.
	 */
	protected String searchLanguage;

	/**
	 * Set by onNewIntent only for clear-top view intents on a single-pane layout, and reset by
	 * popToTop.
	 */
	boolean searchResultShown = false;
	boolean unusedFlag = false;

	Marker billingHelper = null;
	AdView adView;
	ImageView adBannerImage;

	/**
	 * These three helpers hold a reference back to this activity; backStackListener is registered
	 * in onCreate and removed in onDestroy, and hideSearchRunnable is removed from searchView's
	 * callbacks in onStop.
	 */
	final OnBackStackChangedListener backStackListener = new BackStackHandler(this);
	final HideSearchTask hideSearchRunnable = new HideSearchTask(this);
	final PendingTask pendingTask = new PendingTask(this);

	TabManager tabManager;

	/**
	 * Non-null while search is active, either as the overlay added under the
	 * msdict_search_fragment tag or as a search tab page reused in place; onCreate reattaches the
	 * overlay by that tag after recreation.
	 */
	SearchFragment searchFragment = null;

	/**
	 * Starts true so the first onResumeActivity handles the launch intent; onCreate clears it when
	 * restoring saved state, so the old intent is not replayed after recreation.
	 */
	boolean intentPending = true;
	boolean resumed = false;
	/**
	 * Caches a negative outcome of promptDownload, so the checks are skipped for the rest of this
	 * instance; it is also saved with the instance state.
	 */
	boolean suppressDownloadPrompt = false;
	/**
	 * Non-null while the download prompt exists; promptDownload then reports a dialog as showing
	 * instead of building a second one, and onPause cancels it.
	 */
	AlertDialog downloadDialog = null;
	
	String subtitle = null;
	Runnable updateSubtitleRunnable = new UpdateSubtitleTask(this);

	/**
	 * aboutShown is reset on every resume, so the about dialog can come back once per resume;
	 * licenseShown stays true once the license dialog has been shown and blocks the prompts in
	 * showSearchResult.
	 */
	boolean aboutShown = false;
	boolean licenseShown = false;

	boolean isMultiPane()
	{
		return multiPane;
	}

	boolean isActivityResumed()
	{
		return resumed;
	}
	
	/**
	 * Replaces the details pane content in one back stack entry. When the requesting fragment is
	 * the one now in the details pane, a copy with the same arguments and saved state is moved
	 * into the category pane, so the previous level stays visible. That entry is then named and
	 * tagged "nesiting-level-mark", which canNavigateUp and popToTop search for. Both replacements
	 * share one transaction, so a single back press undoes both.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	void swapDetailsFragment(Fragment sourceFragment, Fragment fragment)
	{
		String markTag = null;

		// finish any running action mode
		if (actionMode != null)
			actionMode.finish();
		actionMode= null;

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		Fragment oldFragment = fragmentManager.findFragmentById(R.id.details_pane);
		if ((oldFragment != null) && (oldFragment == sourceFragment)) {
			// the fragment that initiated the call in the details pane is about to change its content
			// move it to the category pane instead
			Bundle oldArguments = (Bundle)oldFragment.getArguments().clone();
			// The state must be captured before the transaction replaces the old fragment; the
			// copy gets it through setInitialSavedState, so it comes back where the user left it.
			SavedState oldSavedState = fragmentManager.saveFragmentInstanceState(oldFragment);
			Fragment f = Fragment.instantiate(this, oldFragment.getClass().getName());						
			f.setArguments(oldArguments);
			f.setInitialSavedState(oldSavedState);
			transaction.replace(R.id.category_pane, f);

			markTag = "nesiting-level-mark";
		}

		transaction.replace(R.id.details_pane, fragment, markTag);
		transaction.addToBackStack(markTag);		
		transaction.commit();
}
	
	@Override
	public void openDictionaryLink(Fragment sourceFragment, String url)
	{
		// Links with an msdict scheme lose the "msdict:" prefix, so "msdict:word?q" continues as
		// "word?q"; any other scheme is handed to an ACTION_VIEW intent and never reaches the
		// panes. A link without a scheme is routed in three ways: a query of kind 1 with action 0
		// opens a table of contents, a link accepted by the bookmark lookup opens bookmarks, and
		// everything else goes to word details.
		SimpleUri uri = SimpleUri.parse(url);			
		if (uri.getScheme() != null)
		{
			if (uri.getScheme().equalsIgnoreCase("msdict"))
			{
				url = url.substring("msdict:".length());
				uri = SimpleUri.parse(url);			
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()));
				startActivity(intent);
				return;
			}
		}
		
		// The search overlay is closed first, so its back stack entry is popped before the details
		// pane changes.
		hideSearchFragment();
		
		if (uri.getQuery() != null)
		{			
			Query query = Query.parse(uri.getQuery());
			if ((query != null) && (query.getKind() == 1) && (query.getAction() == 0))
			{
				Fragment fragment = TocFragment.newInstance(url);				
				swapDetailsFragment(sourceFragment, fragment);				
				return;
			}
		}

		// Any exception thrown by the bookmark lookup or by creating the fragment sends the link
		// to word details instead.
		try {
			Fragment fragment = BookmarksFragment.newInstance(BookmarksFragment.lookupLink(url));			
			swapDetailsFragment(sourceFragment, fragment);
		} catch (Exception e) {
			Fragment detailsPaneFragment = getSupportFragmentManager().findFragmentById(R.id.details_pane);
			WordDetailsFragment f;

			// An existing word details fragment is reused, and setQuery changes its content in
			// place without adding a back stack entry.
			if (WordDetailsFragment.class.isInstance(detailsPaneFragment))
				f = (WordDetailsFragment)detailsPaneFragment;
			else {
				f = new WordDetailsFragment();				
				swapDetailsFragment(sourceFragment, f);
			}			
			f.setQuery(url);
		}
	}

	protected void addTab(Class clazz, int labelId)
	{
		addTabWithLabel(clazz, getString(labelId));
	}

	/**
	 * Each tab is registered with the pager's TabManager with no arguments; the order of the calls
	 * in onCreate is the order of the tabs.
	 */
	protected void addTabWithLabel(Class clazz, String label)
	{
		Tab tab = getSupportActionBar().newTab();
		tab.setText(label);
		tabManager.addTab(tab, clazz, null);
	}

	@Override
	public Activity getHostActivity()
	{
		return this;
	}
	
	@Override
	public void setSearchLanguage(String searchLanguage)
	{
		this.searchLanguage = searchLanguage;
		if (searchView != null)
			searchView.setLanguage(searchLanguage);
	}

	/**
	 * Shows the stripped subtitle in the action bar and passes the query to the current tab when
	 * it is a content fragment. It then tries, in order, the branding notice, the download prompt
	 * and the about dialog, stopping at the first that shows something. A null or empty subtitle
	 * clears the action bar subtitle.
	 */
	@Override
	public void showSearchResult(String subtitle, String query, boolean switchToCategoryPage)
	{
		DictionaryManager dictionaryManager = DictionaryManager.getInstance(this);

		// The prompt chain is allowed only while resumed, with no license dialog shown and an
		// indexed dictionary; a query such as "//bookmarks/3" also disables it.
		boolean showBackLink = isActivityResumed() && !licenseShown && dictionaryManager.isIndexed();
		if ((query != null) && query.startsWith("//bookmarks/"))
			showBackLink = false;

		if ((subtitle != null) && (subtitle.length() > 0))
		{
			subtitle = MarkupFormatter.stripTags(subtitle);
			this.subtitle = subtitle;
			// The stored subtitle is applied later by updateSubtitleRunnable, posted to the main
			// view so it runs after the current layout pass.
			if (switchToCategoryPage)
			{
				View view = findViewById(R.id.main_view);
				if (view != null)
					view.post(updateSubtitleRunnable);
			}
		} else
			subtitle = null;
			
		getSupportActionBar().setSubtitle(subtitle);

		// set the query to the current fragment
		if (BaseContentFragment.class.isInstance(tabManager.getCurrentFragment()))
			((BaseContentFragment) tabManager.getCurrentFragment()).setQuery(query);

		// The order matters: isBrandingShown writes its preference and may open a dialog, and
		// because of short-circuit evaluation promptDownload runs only when no branding notice
		// appeared.
		if (	!licenseShown &&
				showBackLink &&
				!isBrandingShown() &&
				!promptDownload())
		{
			maybeShowAboutDialog(false);
		}
	}

	/**
	 * Creates the LicenseManager singleton once, only for an indexed dictionary. The two counts
	 * default to the dictionary count and order, but product and site ids replace them when
	 * product info exists. Later calls return early because the instance already exists.
	 */
	static void initDictionaryKey(Context context, DictionaryManager dictionaryManager)
	{
		if ((dictionaryManager == null) || !dictionaryManager.isIndexed())
			return;

		if (LicenseManager.getInstance() == null)
		{
			// The short casts keep only the low 16 bits, so a count of 40000 becomes -25536.
			short totalCount = (short)dictionaryManager.getDictionaryCount();
			short foundCount = (short)dictionaryManager.getDictionaryOrder();
			ProductInfo productInfo = dictionaryManager.getDictionaryInfo();
			if (productInfo != null)
			{
				totalCount = (short)productInfo.getProductId();
				foundCount = (short)productInfo.getSiteId();
			}

			LicenseManager.init(
					context,
					dictionaryManager.getDownloadState(),
					totalCount,
					foundCount,
					(short)7);
		}
	}

	/**
	 * The flag is stored whatever the activation result, so checkPredefinedKey never retries the
	 * bundled key; updateAds then passes true only when no ad view exists yet.
	 */
	@Override
	public void onActivationChanged(boolean activated)
	{
		/*
		 * Remember that the predefined key has been used.
		 */
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("predefined-key-checked", true);
		editor.commit();

		updateAds(adView == null);
	}

	/**
	 * Launches the purchase flow from the billing pending intent; a failed send is printed and
	 * reported as false.
	 */
	@Override
	public boolean onPurchaseIntent(PendingIntent intent)
	{
		try
		{
			startIntentSender(intent.getIntentSender(), new Intent(), 0, 0, 0);
			return true;
		} catch (IntentSender.SendIntentException e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns true only when an activation run was started with a bundled key, which makes
	 * onResumeActivity stop there and leave ads to onActivationChanged. When no key resource
	 * exists, the flag is saved so the check is never repeated. When a key exists but the device
	 * is offline, nothing is saved and the attempt is repeated on the next resume.
	 */
	boolean checkPredefinedKey(DictionaryManager dictionaryManager)
	{
		if ((dictionaryManager == null) || !dictionaryManager.isIndexed())
			return false;

		initDictionaryKey(this, dictionaryManager);

		LicenseManager licenseManager = LicenseManager.getInstance();
		if (licenseManager.isActivated())
			return false;

		/*
		 * Attempt to activate the program with a predefined key from the resources, if one exists.
		 */
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (! preferences.getBoolean("predefined-key-checked", false))
		{
			String licenseKey = licenseManager.readKeyResource();
			if (licenseKey == null)
			{
				/*
				 * There is no predefined key included in the program. Do not retry activation
				 * using the predefined key in the future.
				 */
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("predefined-key-checked", true);
				editor.commit();
			} else
			{
				/*
				 * Activate only when the Internet connectivity works.
				 */
				if (NetworkUtils.isOnline(this))
				{
					/*
					 * Start with activation.
					 */
					ActivationFlow activator = new ActivationFlow(this);
					activator.startVerification(licenseKey);
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Returns true when the prompt is showing, whether it already existed or was just built, and
	 * false when no prompt applies. Finding every dictionary complete, or the stored user
	 * preference, is cached in suppressDownloadPrompt. A running download, or a trial with the
	 * feature disabled and no licenses, only skips this call. Both dialog buttons share one click
	 * listener.
	 */
	protected boolean promptDownload()
	{
		if (downloadDialog != null)
			return true;

		if (suppressDownloadPrompt)
			return false;

		if (allDictionariesInstalled())
		{
			// don't do this check next time
			suppressDownloadPrompt = true;
			return false;
		}

		if (DownloadService.isRunning())
			return false;

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Same key string as the one used in onSaveInstanceState, so the stored preference and the
		// saved flag have one name.
		if (preferences.getBoolean("suppres-download-prompt", false))
		{
			// don't do this check next time
			suppressDownloadPrompt = true;
			return false;
		}

		DictionaryManager dictionaryManager = DictionaryManager.getInstance(this);
		if (dictionaryManager.isIndexed())
		{
			RegistrationManager registrationManager = RegistrationManager.getInstance(this);
			if (!registrationManager.isFeatureEnabled(dictionaryManager.getDictionaryIndex(), dictionaryManager.getDictionaryOrder()) && (registrationManager.getLicenseCount() <= 0))
				return false;
		}

		DownloadPromptClickListener listener = new DownloadPromptClickListener(
			this);

		Context context = MSDictApp.getDialogContext(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.title_download_whole_dict);
		builder.setView(View.inflate(context, R.layout.download_prompt, null));
		builder.setNegativeButton(R.string.btn_do_not_download, listener);
		builder.setPositiveButton(R.string.btn_download, listener);
		downloadDialog = builder.create();
		downloadDialog.setOnDismissListener(
			new DownloadDialogDismissListener(
				this));
		downloadDialog.show();

		return true;
	}

	/**
	 * Handles the download menu item. When getCacheLocationIndex returns 1, only the no-SD-card
	 * message is shown. Otherwise the download service is started with the RESUME action when the
	 * dictionary is not indexed yet or the feature is enabled. In the remaining case a trial
	 * notice is shown instead.
	 */
	void showDownloadDialog()
	{
		DictionaryManager dictionaryManager = DictionaryManager.getInstance(this);
		if (dictionaryManager.getCacheLocationIndex() == 1)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(MSDictApp.getDialogContext(this));
			builder.setTitle(R.string.title_no_sd_card);
			builder.setMessage(R.string.message_no_sd_card);
			builder.setNeutralButton(android.R.string.ok, null);
			builder.show();
		} else if (!dictionaryManager.isIndexed() || RegistrationManager.getInstance(this).isFeatureEnabled(dictionaryManager.getDictionaryIndex(), dictionaryManager.getDictionaryOrder()))
			startService(new Intent("com.fenlerel.msdict.RESUME", null, this, DownloadService.class));
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(MSDictApp.getDialogContext(this));
			builder.setTitle(R.string.title_disabled_trial_funcitionality);
			builder.setMessage(R.string.msg_disabled_trial_funcitionality);
			builder.setNeutralButton(android.R.string.ok, null);
			TrialDialogDismissListener d = new TrialDialogDismissListener(
				this);
			AlertDialog dialog = builder.create();
			dialog.setOnDismissListener(d);
			dialog.show();
		}
	}

	/**
	 * Called from onResume once the dictionary is indexed. resumed is set before the pending
	 * intent is replayed, because onNewIntent parks intents again while it is false. Each step
	 * that opens a dialog or starts activation ends the method, so the ad update runs only after
	 * the license and bundled-key steps have nothing to do.
	 */
	void onResumeActivity()
	{
		if (adView != null)
			adView.resume();

		aboutShown = false;
		resumed = true;
		
		if (intentPending)
			onNewIntent(getIntent());

		if (showLicenseAgreement())
			return;

		DictionaryManager dictionaryManager = DictionaryManager.getInstance(this);
		if (checkPredefinedKey(dictionaryManager))
			return;

		updateAds(adView == null);
	}

	/**
	 * Does nothing unless the dictionary is indexed and the feature is disabled. With aboutShown
	 * true and two licenses, a call without forceClose returns early; with zero licenses, or with
	 * forceClose, it shows again. In every case the dialog is not duplicated while one tagged
	 * AboutDictionaryFragment already exists.
	 */
	void maybeShowAboutDialog(boolean forceClose)
	{
		DictionaryManager dictionaryManager = DictionaryManager.getInstance(this);
		if (dictionaryManager.isIndexed())
		{
			initDictionaryKey(this, dictionaryManager);

			RegistrationManager registrationManager = RegistrationManager.getInstance(this);
			if (registrationManager.isFeatureEnabled(dictionaryManager.getDictionaryIndex(), dictionaryManager.getDictionaryOrder()))
				return;

			boolean framingEnabled = registrationManager.getLicenseCount() <= 0;
			framingEnabled |= forceClose;

			if (aboutShown && !framingEnabled)
				return;

			ArticleDialogFragment dialog = (ArticleDialogFragment)getSupportFragmentManager().findFragmentByTag("AboutDictionaryFragment");
			if (dialog != null)
				return;

			ArticleDialogFragment fragment = ArticleDialogFragment.createWithArguments(dictionaryManager.getCurrentDictionaryName(), true);
			fragment.show(getSupportFragmentManager(), "AboutDictionaryFragment");
			aboutShown = true;

			return;
		}
	}
	
	@Override
	public void onLicenseChanged()
	{
		updateAds(false);
	}
	
	/**
	 * Ads require an ad unit id and available Play services, and one of two cases must hold.
	 * Outside the embedded package, the trial must have expired. In the embedded package, free
	 * mode must be on. When ads apply, the ad view is built and loaded once and later only made
	 * visible again. A later call with addView true loads a fresh ad into an existing view. When
	 * ads do not apply, both views are hidden, not removed.
	 */
	void updateAds(boolean addView)
	{
		DictionaryManager dictionaryManager = DictionaryManager.getInstance(this);
		String id = dictionaryManager.getAdUnitId();
		if (id == null)
			return;

		if (
			(!isWordnetEmbedded() || BillingState.isFreeMode(this)) &&
			checkPlayServices() &&
			(isWordnetEmbedded() || isTrialExpired()))
		{
			boolean created = false;
			if (adView == null)
			{
				// The view is appended to main_view at full width and loads its first ad
				// immediately, which is why created stops the second load below.
				adView = new AdView(this);
				adView.setAdUnitId(id);
				adView.setAdSize(AdSize.SMART_BANNER);
				adView.setBackgroundColor(Color.parseColor("#b0000000"));
				adView.setAdListener(
						new AdViewListener(
						this));
				ViewGroup layout = (ViewGroup)findViewById(R.id.main_view);
				LinearLayout.LayoutParams layoutParams =
					new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				layout.addView(adView, layoutParams);
				created = true;
				adView.loadAd(new AdRequest.Builder().build());
			} else
				adView.setVisibility(View.VISIBLE);

			if (adBannerImage == null)
			{
				adBannerImage = new ImageView(this);
				if (MSDictApp.isTablet())
					adBannerImage.setImageResource(R.drawable.ad_banner_tablet);
				else
					adBannerImage.setImageResource(R.drawable.ad_banner_phone);
				adBannerImage.setBackgroundColor(Color.parseColor("#b0000000"));
				adBannerImage.setOnClickListener(
					new AdBannerClickListener(
						this));
			} else
				adBannerImage.setVisibility(View.VISIBLE);

			if (addView && (adView != null) && !created)
			{
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
			}
		} else
		{
			if (adView != null)
				adView.setVisibility(View.GONE);
			if (adBannerImage != null)
				adBannerImage.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true only on SUCCESS. For the four listed error codes the library's error dialog is
	 * shown with request code 1, when MSDictApp allows it; other errors just return false.
	 */
	boolean checkPlayServices()
	{
		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (result != ConnectionResult.SUCCESS)
		{
			switch (result)
			{
				case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
				case ConnectionResult.SERVICE_MISSING:
				case ConnectionResult.SERVICE_DISABLED:
				case ConnectionResult.DATE_INVALID:
				{
					if (MSDictApp.canShowPlayServicesDialog())
					{
						Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(result, this, 1);
						if (errorDialog != null)
							errorDialog.show();
					}
					break;
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Starting with new-task or clear-top flags resets billing state. While paused, the intent is
	 * stored and handled on resume. Clear-top pops the whole back stack from its first entry; a
	 * search arriving with it waits for the rebuilt menu. Search intents fill the expanded search
	 * view. View and dictionary-search intents open their data as a link, and LOCATE expands the
	 * search item.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		if ((intent.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)) != 0)
			BillingState.resetState();

		if (!isActivityResumed())
		{
			intentPending = true;
			setIntent(intent);
			return;
		}

		intentPending = false;

		boolean clearTop = false;
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
		{
			clearTop = true;
			FragmentManager fragmentManager = getSupportFragmentManager();
			if (fragmentManager.getBackStackEntryCount() > 0)
			{
				BackStackEntry entry = fragmentManager.getBackStackEntryAt(0);
				fragmentManager.popBackStackImmediate(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
				// Popping fragments changes the menu, so the search intent is parked and the
				// invalidated menu replays it from onPrepareOptionsMenu.
				if (Intent.ACTION_SEARCH.equals(intent.getAction()))
				{
					// the menu is made anew without the popped fragments: the search waits till it is prepared
					intentPending = true;
					setIntent(intent);
					supportInvalidateOptionsMenu();
					return;
				}
			}
		}

		String action = intent.getAction();
		if (action == null)
			return;

		if (action.compareTo(Intent.ACTION_SEARCH) == 0)
		{
			String query = intent.getStringExtra(SearchManager.QUERY);
			if (searchView != null)
			{
				searchMenuItem.expandActionView();
				searchView.setQuery(query, false);
				searchView.requestFocus();
			} else {
				// delayed till the menu item is prepared
				intentPending = true;
				setIntent(intent);
			}
		} else if ((action.compareTo(Intent.ACTION_VIEW) == 0) || (action.compareTo("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH") == 0))
		{
			if (intent.getData() != null)
			{
				searchResultShown = clearTop && !getResources().getBoolean(R.bool.multi_pane_layout);
				String url = intent.getData().toString();
				if (url != null)
				{
					// A link such as "msdict:?q=word" keeps "?q=word" from index 7 on and is
					// joined to the selected dictionary's base URL; without a selection, "?q=word"
					// alone is opened.
					final String schemeHeader = "msdict:?";
					if (url.startsWith(schemeHeader))
					{
						url = url.substring(schemeHeader.length() - 1);
						String baseUrl = MSDictApp.getSelectedDictionary(this);
						if (baseUrl != null)
							url = baseUrl.concat(url);
					}
				}
				openDictionaryLink(null, url);
			}
		} else if (action.compareTo("com.fenlerel.msdict.intent.action.LOCATE") == 0)
		{
			if (searchMenuItem != null)
			{
				// The intent is stored as a view intent before the item is expanded, so anything
				// that reads getIntent afterwards sees ACTION_VIEW.
				intent.setAction(Intent.ACTION_VIEW);
				setIntent(intent);
				searchMenuItem.expandActionView();
			} else {
				// these are delayed till the menu item is prepared
				intentPending = true;
				setIntent(intent);
			}
		}
	}

	/**
	 * Returns true when no dictionary reports itself incomplete, including when the list is null
	 * or empty.
	 */
	boolean allDictionariesInstalled()
	{
		DictionaryManager dictionaryManager = DictionaryManager.getInstance(this);

		DictionaryInfo info[] = dictionaryManager.getDictionaries();
		for (int i = 0; (info != null) && (i < info.length); i++)
		{
			String file = info[i].getPath();
			if (dictionaryManager.isDictionaryIncomplete(file))
				return false;
		}

		return true;
	}

	/**
	 * With the category pane visible, up navigation exists only when a "nesiting-level-mark" entry
	 * is on the stack, searched from the newest entry. With it hidden, any back stack entry
	 * counts.
	 */
	boolean canNavigateUp()
	{
		FragmentManager fm = getSupportFragmentManager();
		int count = fm.getBackStackEntryCount();

		if (findViewById(R.id.category_pane).getVisibility() == View.VISIBLE)
		{
			while (count > 0)
			{
				--count;
				FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(count);
				if ("nesiting-level-mark".equals(entry.getName()))
					return true;
			}

			return false;
		} else
			return count > 0;
	}

	/**
	 * Pops back to just before the newest "nesiting-level-mark" entry. With entries [A, marked B,
	 * C], index 2 is checked, then index 1 matches, and B and C are popped while A stays. Without
	 * a mark everything is popped. popBackStack is asynchronous, so the pop happens after this
	 * method returns.
	 */
	void popToTop()
	{
		FragmentManager fm = getSupportFragmentManager();
		int count = fm.getBackStackEntryCount();

		searchResultShown = false;
		if (count != 0)
		{
			while (count > 0)
			{
				--count;
				BackStackEntry entry = fm.getBackStackEntryAt(count);
				if ("nesiting-level-mark".equals(entry.getName()))
				{
					fm.popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
					return;
				}
			}

			// otherwise pop to first entry
			fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	/**
	 * Needs searchView, so it only works after onCreateOptionsMenu. When the current tab is itself
	 * a search page in a visible category pane, that page is activated in place without a back
	 * stack entry. Otherwise a new overlay is placed over the whole content at the search view's
	 * left offset and named on the back stack, so hideSearchFragment can pop it by name.
	 */
	void showSearchFragment()
	{
		if (searchFragment != null) {
			searchFragment.setActive(true);
		} else {
			FragmentManager fm = getSupportFragmentManager();

			if (SearchFragment.class.isInstance(tabManager.getCurrentFragment()) && (findViewById(R.id.category_pane).getVisibility() == View.VISIBLE))
			{
				searchFragment = (SearchFragment) tabManager.getCurrentFragment();
				searchFragment.setActive(true);
				searchFragment.setQueryText(searchView.getQuery().toString());
				updateLayout();
				return;
			}

			int left = searchView.getLeft();
			
			searchFragment = SearchFragment.newInstance(searchView.getQuery().toString(), left);
			searchFragment.setActive(true);
	
			FragmentTransaction transaction = fm.beginTransaction();
	        transaction.add(android.R.id.content, searchFragment, "msdict_search_fragment");
	        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
	        transaction.addToBackStack("msdict_search_fragment");
	        transaction.commit();
		}
	}

	void hideSearchFragment()
	{
		// The field is cleared before the collapse, so a nested call made while collapsing returns
		// at the null check. An empty back stack means the search was a reused tab page, which
		// only needs a relayout.
		if (searchFragment != null)
		{
			searchFragment.setActive(false);
			searchFragment = null;
			searchMenuItem.collapseActionView();

			FragmentManager fm = getSupportFragmentManager();
			if (fm.getBackStackEntryCount() == 0) {
				updateLayout();
			} else {
				fm.popBackStackImmediate("msdict_search_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		}
	}

	/**
	 * Derives pane visibility from the fragments now present. A fragment in the category pane
	 * replaces the pager. A non-empty details fragment shows the details pane, and also hides the
	 * category pane on single-pane layouts or when extras are listed. The up arrow is refreshed at
	 * the end.
	 */
	void updateLayout()
	{
		CategoryPager pager = (CategoryPager)findViewById(R.id.category_pager);

		if (isMultiPane())
		{
			pager.setSwipesEnabled(false);			
			pager.setPageMargin(0);
		} else
		{
			// On phones swiping between tabs is blocked while the search action view is expanded,
			// so horizontal gestures stay with the search.
			pager.setSwipesEnabled(((searchMenuItem == null) || !searchMenuItem.isActionViewExpanded()));			
			pager.setPageMargin(3);
		}

		View categoryPane = findViewById(R.id.category_pane);
		View detailsPane = findViewById(R.id.details_pane);

		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment detailsFragment = fragmentManager.findFragmentById(R.id.details_pane);

		Fragment categoryFragment = fragmentManager.findFragmentById(R.id.category_pane);
		if (categoryFragment == null)
		{
			categoryFragment = tabManager.getCurrentFragment();
			findViewById(R.id.category_pager).setVisibility(View.VISIBLE);
		} else
			findViewById(R.id.category_pager).setVisibility(View.GONE);

		ActionBar bar = getSupportActionBar();

		if ((detailsFragment != null) &&
			!EmptyFragment.class.isInstance(detailsFragment))
		{
			detailsPane.setVisibility(View.VISIBLE);

			if (!isMultiPane() || ExtrasFragment.class.isInstance(categoryFragment))
			{
				categoryPane.setVisibility(View.GONE);
				tabManager.setContentVisible(false);
			} else {
				if (BaseContentFragment.class.isInstance(categoryFragment))
					updateCategoryBackground((BaseContentFragment)categoryFragment);
				categoryPane.setVisibility(View.VISIBLE);
				tabManager.setContentVisible(true);
			}

			// The details pane grows and fades in over 200 ms when content appears.
			Animation scaleAnim = new ScaleAnimation(
					0, 1,
					0, 1);
			scaleAnim.setDuration(200);
			detailsPane.startAnimation(scaleAnim);

			Animation alphaAnim = new AlphaAnimation(
					0, 1);
			alphaAnim.setDuration(200);
			detailsPane.startAnimation(alphaAnim);
		} else {
			// The tab content stays hidden while the search overlay is active.
			tabManager.setContentVisible(searchFragment == null);

			// The details pane shrinks and fades out over 200 ms before it is set to GONE below.
			Animation scaleAnim = new ScaleAnimation(
					1, 0,
					1, 0);
			scaleAnim.setDuration(200);
			detailsPane.startAnimation(scaleAnim);

			Animation alphaAnim = new AlphaAnimation(
					1, 0);
			alphaAnim.setDuration(200);
			detailsPane.startAnimation(alphaAnim);
			
			float offset = detailsPane.getWidth();
			if ((((float)categoryPane.getWidth()+offset > 0)) && (detailsPane.getVisibility() == View.VISIBLE))
			{
			}
			detailsPane.setVisibility(View.GONE);
			categoryPane.setVisibility(View.VISIBLE);

			if (BaseContentFragment.class.isInstance(categoryFragment))
				updateCategoryBackground((BaseContentFragment)categoryFragment);
		}

		bar.setDisplayHomeAsUpEnabled(canNavigateUp());
	}

	/**
	 * The category fragment gets its framed background and an enabled category only when the
	 * details pane is visible beside it. It is skipped when the fragment has no view or model yet.
	 */
	void updateCategoryBackground(BaseContentFragment fragment)
	{
		if (
				(fragment.getView() != null) &&
				(fragment.getModel() != null))
		{
			if (findViewById(R.id.details_pane).getVisibility() == View.VISIBLE)
			{
				fragment.getView().setBackgroundResource(R.drawable.category_background);
				fragment.getModel().setCategoryEnabled(true);
			} else
			{
				fragment.getView().setBackgroundResource(android.R.color.transparent);
				fragment.getModel().setCategoryEnabled(false);
			}
		}
	}

	/**
	 * The ad view is destroyed before super.onDestroy, then the back stack listener and the cached
	 * views are released.
	 */
	@Override
	public void onDestroy()
	{
		if (adView != null)
			adView.destroy();

		super.onDestroy();

		getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);

		searchMenuItem = null;
		searchFragment = null;
		adView = null;
	}

	/**
	 * The tabs are added in this order: word list and contents when the dictionary has them, then
	 * history, bookmarks and extras. A fresh start places an EmptyFragment in the details pane,
	 * which updateLayout treats as no details. On a restore, the fragment manager brings back the
	 * old panes instead.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		multiPane = getResources().getBoolean(R.bool.multi_pane_layout);

		// Window features must be requested before setContentView, or the call throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.main_activity);

		ViewPager pager = (ViewPager)findViewById(R.id.category_pager);
		tabManager = new TabManager(this, this, pager);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			ColorDrawable drawable = new ColorDrawable(0x80808080);
			pager.setPageMarginDrawable(drawable);
		}

		DictionaryManager dictionaryManager = DictionaryManager.getInstance(this);
		dictionaryManager.setActivity(this);

		if (dictionaryManager.hasWordList())
			addTab(SearchFragment.class, R.string.tab_word_list);
		if (dictionaryManager.hasToc())
			addTab(TocFragment.class, R.string.tab_toc);
		addTab(HistoryFragment.class, R.string.tab_history);
		addTab(BookmarksFragment.class, R.string.tab_bookmarks);
		addTab(ExtrasFragment.class, R.string.tab_extras);

		FragmentManager fm = getSupportFragmentManager();
		fm.addOnBackStackChangedListener(backStackListener);
		searchFragment = (SearchFragment) fm.findFragmentByTag("msdict_search_fragment");

		setProgressBarIndeterminateVisibility(false);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		if (savedInstanceState == null)
		{
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.details_pane, new EmptyFragment());
			transaction.commit();
		} else
			intentPending = false;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Below Honeycomb the search overlay is popped and forgotten on every start.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			FragmentManager fm = getSupportFragmentManager();
			fm.popBackStackImmediate("msdict_search_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			searchFragment = null;
		}

		// Paired with removeListener in onStop, so billing callbacks arrive only while the
		// activity is started.
		BillingState.addListener(this);

		updateLayout();
	}

	@Override
	public void onStop()
	{
		if (searchView != null)
			searchView.removeCallbacks(hideSearchRunnable);
		BillingState.removeListener(this);
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// These values are read back in onRestoreInstanceState after super has restored the
		// fragments.
		outState.putBoolean("suppres-download-prompt", suppressDownloadPrompt);
		outState.putString("MainActivity.SearchLanguage", searchLanguage);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		suppressDownloadPrompt = savedInstanceState.getBoolean("suppres-download-prompt");
		searchLanguage = savedInstanceState.getString("MainActivity.SearchLanguage");
	}

	/**
	 * When the dictionary is not indexed yet, an initialization callback for the selected
	 * dictionary is queued. The resume work is not run directly here in that case.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		DictionaryManager dictionaryManager = DictionaryManager.getInstance(this);
		if (!dictionaryManager.isIndexed())
		{
			dictionaryManager.enqueue(
			new DictionaryInitCallback(
					this,
					MSDictApp.getSelectedDictionary(this)));
		} else
			onResumeActivity();
	}

	/**
	 * resumed is cleared so later intents are parked; the download prompt is cancelled and the
	 * search overlay removed before super.onPause.
	 */
	@Override
	public void onPause()
	{
		if (adView != null)
			adView.pause();

		resumed = false;
		if (downloadDialog != null)
			downloadDialog.cancel();

		hideSearchFragment();

		super.onPause();
	}

	/**
	 * searchView exists only from this point, which is why search and locate intents wait until
	 * the menu is prepared.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.main_activity, menu);

		searchMenuItem = menu.findItem(R.id.menu_search);
		searchMenuItem.setOnActionExpandListener(
			new SearchExpandListener(
				this));

		searchView = (SearchView)searchMenuItem.getActionView();
		setupSearchView();

		return true;
	}

	private void setupSearchView()
	{
		searchView.setSearchActivity(this);
		// The search view has no IME action and is shown expanded rather than as an icon.
		searchView.setImeOptions(EditorInfo.IME_ACTION_NONE);
		searchView.setQueryHint(getString(R.string.search_field_hint));
		searchView.setIconifiedByDefault(false);
		searchView.setLanguage(searchLanguage);
		searchView.setOnCloseListener(
			new SearchCloseListener(
				this));

		searchView.setOnQueryTextListener(
			new SearchQueryListener(
				this));
	}

	@Override
	public void onSearchDismissed()
	{
		hideSearchFragment();
	}

	/**
	 * Returns false so the system search dialog does not open; the action-bar search item is
	 * expanded instead.
	 */
	@Override
	public boolean onSearchRequested()
	{
		if (searchMenuItem != null)
			searchMenuItem.expandActionView();

		return false;
	}

	/**
	 * Typing a character anywhere outside the search view starts a search: pressing "a" expands
	 * the search item and sets the query to "a". Keys without a character, Tab, and keys typed
	 * while the search view already has focus are left alone.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (super.onKeyDown(keyCode, event))
			return true;

		if ((getCurrentFocus() == searchView) || (event.getUnicodeChar() == 0))
			return false;

		if (keyCode == KeyEvent.KEYCODE_TAB)
			return false;

		// start a search with the typed character
		searchMenuItem.expandActionView();
		String text = "" + (char)event.getUnicodeChar();
		searchView.setQuery(text, false);
		searchView.requestFocus();
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The test item, which starts a purchase, is visible only while a debugger is attached.
		MenuItem testItem = menu.findItem(R.id.menu_test);
		testItem.setVisible(Debug.isDebuggerConnected());

		MenuItem downloadDatabase = menu.findItem(R.id.download_database);
		downloadDatabase.setVisible(!allDictionariesInstalled() && !DownloadService.isRunning());

		// after the window has given a menu made anew the state of the old one's search view
		if (intentPending)
			onNewIntent(getIntent());

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Home pops back only when canNavigateUp allows it, which matches the up arrow set in
		// updateLayout.
		if (item.getItemId() == android.R.id.home)
		{
			if (canNavigateUp())
				popToTop();
		} else if (item.getItemId() == R.id.menu_settings)
		{
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
		} else if (item.getItemId() == R.id.download_database)
		{
			showDownloadDialog();
		} else if (item.getItemId() == R.id.menu_test)
		{
			BillingState.requestPurchase(this);
		} else
			return super.onOptionsItemSelected(item);

		return true;
	}

	/**
	 * Returns true while the agreement blocks the rest of the resume work: once the dialog has
	 * been shown, or when it is shown now. The preference defaults to true, so a first run shows
	 * it. A missing asset or a read error returns false and lets startup continue. The text is
	 * read in chunks of 1000 bytes, with CRLF line ends turned into LF.
	 */
	boolean showLicenseAgreement()
	{
		if (licenseShown)
			return true;

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean showLicense = preferences.getBoolean("show_license_agreement", true);
		if (!showLicense)
			return false;

		String text = "";
		{
			try
			{
				InputStream in = getAssets().open("LicenseAgreement.txt");
				if (in == null)
					return false;

				StringBuffer sb = new StringBuffer();
				try
				{
					byte[] buffer = new byte[1000];
					while (true)
					{
						int bytesReaded = in.read(buffer);
						if (bytesReaded < 0)
							break;
						sb.append(new String(buffer, 0, bytesReaded));
					}
				} finally
				{
					in.close();
				}

				text = sb.toString().replace("\r\n", "\n");
			} catch (IOException e)
			{
				return false;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.license_agreement_title);
		builder.setMessage(text);
		builder.setPositiveButton(R.string.btn_accept,
			new LicenseAcceptListener(
				this));
		builder.setNegativeButton(R.string.btn_decline,
			new LicenseDeclineListener(
				this));
		builder.setOnCancelListener(
			new LicenseCancelListener(
				this));
		builder.show();
		licenseShown = true;
		return true;
	}

	/**
	 * Only the package-name prefix decides this; updateAds uses it to tell the two ad cases apart.
	 */
	boolean isWordnetEmbedded()
	{
		String packageName = getPackageName();
		return packageName.startsWith("com.fenlerel.msdict.embedded.wireless.wordnet");
	}

	@Override
	public void onStateChanged()
	{
		updateAds(false);
	}

	/**
	 * An unindexed dictionary never counts as an expired trial.
	 */
	boolean isTrialExpired()
	{
		DictionaryManager dictionaryManager = DictionaryManager.getInstance(this);
		return dictionaryManager.isIndexed() && !RegistrationManager.getInstance(this).isFeatureEnabled(dictionaryManager.getDictionaryIndex(), dictionaryManager.getDictionaryOrder());
	}

	/**
	 * True only on a multi-pane layout, for the current tab's fragment, when the details pane
	 * exists but is not visible.
	 */
	@Override
	public boolean isDetailsPaneHidden(BaseContentFragment fragment)
	{
		return (getResources().getBoolean(R.bool.multi_pane_layout) && fragment.equals(tabManager.getCurrentFragment())) &&
			((findViewById(R.id.details_pane) != null) && (findViewById(R.id.details_pane).getVisibility() != View.VISIBLE));
	}

	/**
	 * Runs once per install: the flag is saved before the brand is checked, so a dictionary
	 * without a notice still uses up the check. Four brand spellings, compared without case, all
	 * give the same display name for the notice. Returns true only when the dialog is shown.
	 */
	boolean isBrandingShown()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

		if (!preferences.getBoolean("barding-notice-checked", false))
		{
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("barding-notice-checked", true);
			editor.commit();

			DictionaryManager dictionaryManager = DictionaryManager.getInstance(this);
			String brand = dictionaryManager.getBrandName();
			String name = null;
			if (brand.equalsIgnoreCase("Pons") || brand.equalsIgnoreCase("pons(hidden)") || brand.equalsIgnoreCase("hidden(pons)"))
				name = "PONS";
			else if (brand.equalsIgnoreCase("Klett"))
				name = "PONS";

			if (name != null)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.title_branding_notice);
				String message = String.format(getResources().getString(R.string.msg_branding_notice), name);
				builder.setMessage(message);
				builder.setNeutralButton(android.R.string.ok, null);
				builder.show();

				return true;
			}
		}

		return false;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onActionModeStarted(ActionMode actionMode)
	{
		this.actionMode = actionMode;
	}

	/**
	 * Back first moves through the word article's own history. On a multi-pane layout with a
	 * single back stack entry left, the activity finishes when the current tab cannot search.
	 * super.onBackPressed still runs in every case that reaches it.
	 */
	@Override
	public void onBackPressed()
	{
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment detailsPaneFragment = fragmentManager.findFragmentById(R.id.details_pane);
		if (WordDetailsFragment.class.isInstance(detailsPaneFragment))
		{
			WordDetailsFragment f = (WordDetailsFragment) detailsPaneFragment;

			if (f.canGoBack())
			{
				f.goBack();
				return;
			}
		}

		// in multi pane mode, finish the activity on the last back step unless the current category fragment can search
		if (isMultiPane() && (fragmentManager.getBackStackEntryCount() == 1))
			if (BaseContentFragment.class.isInstance(tabManager.getCurrentFragment()))
				if (! ((BaseContentFragment)tabManager.getCurrentFragment()).canSearch())
					finish();
		
		super.onBackPressed();
	}
}
