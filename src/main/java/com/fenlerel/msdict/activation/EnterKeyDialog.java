/*
 * Numeric key-entry dialog built on ValidatingInputDialog with inline errors turned off, so a bad
 * key only disables the positive button. onStart sets a number keyboard, a hint and a 13-character
 * limit.
 */
package com.fenlerel.msdict.activation;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import com.fenlerel.msdict.viewer.StringIds;

public class EnterKeyDialog extends ValidatingInputDialog {

	public EnterKeyDialog(Context context, int requestCode,
			TextInputListener listener, InputValidator validator) 
	{
		super(context, requestCode, listener, validator, StringIds.enter_key, 
				StringIds.reg_enter_key, "", false);
	}

	@Override
	protected void onStart() {
		super.onStart();

		EditText edit = getEditView();
		edit.setInputType(InputType.TYPE_CLASS_NUMBER);
		edit.setHint(StringIds.reg_enter_key_hint);
		InputFilter filters[] = edit.getFilters();
		
		// Appends the length filter after any existing filters instead of replacing them.
		InputFilter newFilters[] = new InputFilter[(filters != null) ? (filters.length + 1) : 1];
		if (filters != null)
			System.arraycopy(filters, 0, newFilters, 0, newFilters.length - 1);
		newFilters[newFilters.length - 1] = new InputFilter.LengthFilter(13);
		
		edit.setFilters(newFilters);
	}
}
