/*
 * Keeps the bookmark dialog's positive button enabled only while BookmarkDialog.canSave allows it,
 * checking again after every edit of the watched text; the two other callbacks do nothing.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;

class BookmarkNameWatcher implements TextWatcher
{
    final BookmarkDialog dialog;

    BookmarkNameWatcher(BookmarkDialog d)
    {
        dialog = d;
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        AlertDialog dlg = (AlertDialog) dialog.getDialog();
        // With no dialog yet there is no button to update, so the edit is ignored.
        if (dlg != null)
        {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(dialog.canSave());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }
}
