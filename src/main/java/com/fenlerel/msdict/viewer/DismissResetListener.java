/*
 * Clears DialogHelper's showing flag when an alert is dismissed, so the next alert can appear.
 */
package com.fenlerel.msdict.viewer;

import android.content.DialogInterface;

final class DismissResetListener implements DialogInterface.OnDismissListener
{
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        DialogHelper.dialogShowing = false;
    }
}
