package com.fenlerel.msdict.viewer;

import android.support.v4.app.FragmentManager;

import com.fenlerel.msdict.viewer.catalog.DictionaryManager;
import com.fenlerel.msdict.viewer.catalog.DictionaryTask;

/** Opens the dictionary the About dialog is for, then shows the dialog again with its document. */
class DictionaryLoadListener extends DictionaryTask {
	final ArticleDialogFragment fragment;

	DictionaryLoadListener(ArticleDialogFragment fragment, String dictionaryId) {
		super(dictionaryId);
		this.fragment = fragment;
	}

	@Override
	public void onComplete() {
		FragmentManager fm = fragment.getFragmentManager();
		// getFragmentManager is null once the dialog is detached. A name other than the current
		// dictionary means the open failed.
		if (fm == null || !getName().equals(DictionaryManager.getInstance(fragment.getActivity()).getCurrentDictionaryName()))
			return; // dialog gone, or the dictionary did not open

		// Dismissed and shown again under the same tag, so the new dialog takes the old one's
		// place.
		fragment.dismiss();
		ArticleDialogFragment.createWithArguments(getName(), fragment.isRegistrationPrompt()).show(fm, fragment.getTag());
	}
}
