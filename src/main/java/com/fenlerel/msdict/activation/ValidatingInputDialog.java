package com.fenlerel.msdict.activation;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;

public class ValidatingInputDialog extends TextInputDialog {
	protected boolean showErrors;
	public ValidatingInputDialog(Context context, int requestCode,
			TextInputListener listener, InputValidator validator, int titleId,
			int labelId, String text, boolean showErrors) 
	{
		super(context, requestCode, listener, validator, titleId, labelId,
				text);
		
		this.showErrors = showErrors;
	}
	/**
	 * The positive button follows validation even for empty text; only the message is held back
	 * when the field is empty. With no validator everything passes.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		String text = s.toString();
		boolean validated = true;
		String errorMessage = null;
		if (validator != null)
			validated = validator.validate(requestCode, text);
		
		// If the value does not validate, create an appropriate 
		// error message unless the box is empty (as in initial opening)
		if (!validated  && text.length() != 0)
			errorMessage = validator.getErrorMessage();
		
		// Show the error message in the dialog box
		if (showErrors)
			getEditView().setError(errorMessage);
		
		// Enable the continue button if validation succeeded
		getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(validated);
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Runs once after super.onStart so the button state matches the starting text and the
		// dialog's views already exist.
		afterTextChanged(getEditView().getText());
	}
}
