/*
 * Keeps the action bar's tabs and the pages of a ViewPager in step, with the object itself serving
 * as the pager's adapter and the listener of both. Each added tab carries a TabInfo as its tag,
 * and the same object is appended to tabs, so a tab's index in that list is its page position.
 * Choosing a tab moves the pager in onTabSelected, and paging selects the matching tab in
 * onPageSelected; each side checks before acting so the two don't call each other in a loop. The
 * constructor has to run before addTab, because it switches the bar to tab mode and attaches the
 * pager.
 */
package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;

/**
 * 
 * The category tabs: one page of the pager for each tab of the action bar, kept in step both ways.
 * 
 */
public class TabManager extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener
{
	/**
	 * Holds the fragment class and arguments that getItem instantiates for a page. It doesn't
	 * override equals, so indexOf in onTabSelected matches by identity.
	 */
	static final class TabInfo
	{
		final Class<?> clazz;
		final Bundle args;

		TabInfo(Class<?> clazz, Bundle args)
		{
			this.clazz = clazz;
			this.args = args;
		}
	}

	final SherlockFragmentActivity activity;
	final CategoryListener listener;
	final ViewPager pager;
	final ActionBar actionBar;
	final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();

	public TabManager(SherlockFragmentActivity activity, CategoryListener listener, ViewPager pager)
	{
		super(activity.getSupportFragmentManager());
		this.activity = activity;
		this.listener = listener;
		this.pager = pager;
		actionBar = activity.getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		pager.setAdapter(this);
		pager.setOnPageChangeListener(this);
	}

	public void addTab(Tab tab, Class<?> clazz, Bundle args)
	{
		// The tag is read back for the list, so the tab and the list hold one and the same object,
		// which is what lets indexOf find it.
		tab.setTag(new TabInfo(clazz, args));
		tab.setTabListener(this);
		tabs.add((TabInfo)tab.getTag());
		actionBar.addTab(tab);
		// Tells the pager the count has grown, or it would not show the new page.
		notifyDataSetChanged();
	}

	/** The fragment of the selected tab, once the pager has made it. */
	public Fragment getCurrentFragment()
	{
		// Relies on the tag FragmentPagerAdapter gives its fragments, "android:switcher:" plus the
		// pager id and the item id (the position by default), and is null until that page has been
		// created.
		return activity.getSupportFragmentManager().findFragmentByTag(
			"android:switcher:" + pager.getId() + ":" + pager.getCurrentItem());
	}

	/** Shows the tabs while the category content is on the screen, hides them while other content covers it. */
	public void setContentVisible(boolean visible)
	{
		int mode = visible ? ActionBar.NAVIGATION_MODE_TABS : ActionBar.NAVIGATION_MODE_STANDARD;
		if (actionBar.getNavigationMode() != mode)
		{
			// The pager's page is the selection to restore once the tabs show again; the bounds
			// check skips it when the pager is past the tab count, for example with no tabs added.
			int selected = pager.getCurrentItem();
			actionBar.setNavigationMode(mode);
			if (visible && (selected < actionBar.getTabCount()))
				actionBar.setSelectedNavigationItem(selected);
		}
	}

	@Override
	public int getCount()
	{
		return tabs.size();
	}

	@Override
	public Fragment getItem(int position)
	{
		TabInfo info = tabs.get(position);
		return Fragment.instantiate(activity, info.clazz.getName(), info.args);
	}

	@Override
	public void onPageSelected(int position)
	{
		// With the tabs hidden the pager still pages, so only the bar's selection is left alone.
		if (actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS)
			actionBar.setSelectedNavigationItem(position);

		// the newly shown category has nothing to mark while no details are shown beside it
		Fragment fragment = getCurrentFragment();
		// isInstance is false for null, so a page not created yet is skipped.
		if (BaseContentFragment.class.isInstance(fragment))
		{
			BaseContentFragment content = (BaseContentFragment)fragment;
			if (listener.isDetailsPaneHidden(content) && (content.getModel() != null))
				content.getModel().setCategoryEnabled(false);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}

	@Override
	public void onTabSelected(Tab tab, android.support.v4.app.FragmentTransaction ft)
	{
		int position = tabs.indexOf(tab.getTag());
		// The check stops the loop setCurrentItem, onPageSelected, setSelectedNavigationItem,
		// onTabSelected; a tab added elsewhere gives -1 and is ignored.
		if ((position >= 0) && (pager.getCurrentItem() != position))
			pager.setCurrentItem(position);
	}

	@Override
	public void onTabUnselected(Tab tab, android.support.v4.app.FragmentTransaction ft)
	{
	}

	@Override
	public void onTabReselected(Tab tab, android.support.v4.app.FragmentTransaction ft)
	{
	}
}
