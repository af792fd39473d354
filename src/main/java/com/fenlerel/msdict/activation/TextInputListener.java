/*
 * Callbacks from TextInputDialog, each carrying the dialog's requestCode.
 */
package com.fenlerel.msdict.activation;

public interface TextInputListener
{
    void onConfirmed(int requestCode, String input);
    void onCancelled(int requestCode);
    void onNeutral(int requestCode);
}
