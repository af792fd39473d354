/*
 * Re-checks whether the bookmark dialog's save button may be enabled each time a folder is
 * selected.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

class BookmarkSelectionListener implements AdapterView.OnItemSelectedListener
{
    final BookmarkDialog dialog;

    BookmarkSelectionListener(BookmarkDialog d)
    {
        dialog = d;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        AlertDialog dlg = (AlertDialog) dialog.getDialog();
        // getDialog can return null while the fragment has no dialog, and the update is skipped
        // then.
        if (dlg != null)
        {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(dialog.canSave());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }
}
