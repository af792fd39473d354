/*
 * Shows alert dialogs for errors, with at most one alert from here up at a time. A static flag is
 * set when an alert is shown and cleared by the shared dismiss listener, and any request made
 * while it is set is dropped. showExceptionWithListener picks the message by exception type:
 * storage error codes, dictionary errors (which also clear dictionary data), network or storage
 * state for I/O errors, or else the exception's own text. A non-null listener turns the buttons
 * into Retry and Cancel.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.fenlerel.debug.Assert;
import com.fenlerel.msdict.index.DictionaryException;
import com.fenlerel.msdict.viewer.catalog.DictionaryManager;
import com.fenlerel.storage.api.StorageException;

import java.io.IOException;

public class DialogHelper
{
    static boolean dialogShowing = false;
    static DialogInterface.OnDismissListener dismissListener = new DismissResetListener();

    /**
     * Maps a storage error code to a string resource. Codes 1 to 8 all share one message; any
     * other code trips the assertion and yields 0.
     */
    static int errorStringId(int code)
    {
        switch (code)
        {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
            return StringIds.msg_audio_error;
        default:
            Assert.assertTrue(false);
            return 0;
        }
    }

    public static String getErrorMessage(Context context, StorageException e)
    {
        int id = errorStringId(e.getCode());
        return context.getString(id);
    }

    public static void showErrorMessage(Context context, String message,
                    DialogInterface.OnClickListener retry)
    {
        showAlert(context, context.getString(StringIds.error_title), message, retry);
    }

    public static void showAlert(Context context, String title, String message,
                    DialogInterface.OnClickListener retry)
    {
        if (context == null)
            return;
        // Drops the request while another alert from here is showing.
        if (dialogShowing)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        if (retry != null)
        {
            builder.setPositiveButton(StringIds.btn_retry, retry);
            builder.setNegativeButton(android.R.string.cancel, null);
        }
        else
        {
            builder.setPositiveButton(android.R.string.ok, null);
        }
        AlertDialog dlg = builder.create();
        dlg.setOnDismissListener(DialogHelper.dismissListener);
        // The flag is set only after show returns, so a failed show still lets later alerts
        // through.
        try
        {
            dlg.show();
            dialogShowing = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void showException(Context context, Throwable error)
    {
        showExceptionWithListener(context, error, null);
    }

    public static void showExceptionWithListener(Context context, Throwable error,
                    DialogInterface.OnClickListener listener)
    {
        if (context == null)
            return;
        // The order of checks matters: an error reaches checkConnectivity only when it is an I/O
        // error that is neither a storage nor a dictionary error.
        if (StorageException.class.isInstance(error))
        {
            StorageException e = (StorageException) error;
            String message = getErrorMessage(context, e);
            showErrorMessage(context, message, listener);
        }
        else if (DictionaryException.class.isInstance(error))
        {
            if (context != null)
            {
                DictionaryManager.clearData(context);
                showErrorMessage(context,
                                context.getString(StringIds.message_dictionary_changed), listener);
            }
        }
        else if (IOException.class.isInstance(error) && checkConnectivity(context, listener))
        {
            // checkConnectivity has already shown a message
        }
        else
        {
            // An I/O error with a connected network and usable storage also ends up here.
            String message = error.getMessage();
            if (message == null)
                message = error.toString();
            showErrorMessage(context, message, listener);
        }
    }

    /**
     * Returns true after showing an alert when there is no connected active network, or when the
     * cache location index is 0 and external storage is shared or not mounted. False means no
     * alert was shown. The retry listener is passed to whichever alert is shown.
     */
    static boolean checkConnectivity(Context context, DialogInterface.OnClickListener onRetry)
    {
        ConnectivityManager conn = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conn.getActiveNetworkInfo();
        if (info == null || info.getState() != NetworkInfo.State.CONNECTED)
        {
            showErrorMessage(context, context.getString(StringIds.msg_network_unavailable), onRetry);
            return true;
        }
        if (DictionaryManager.getInstance(context).getCacheLocationIndex() == 0)
        {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED))
            {
                showAlert(context, context.getString(StringIds.title_sdcard_not_available),
                                context.getString(StringIds.msg_sdcard_shared), onRetry);
                return true;
            }
            else if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                showAlert(context, context.getString(StringIds.title_sdcard_not_available),
                                context.getString(StringIds.msg_sdcard_not_mounted), onRetry);
                return true;
            }
        }
        return false;
    }
}
