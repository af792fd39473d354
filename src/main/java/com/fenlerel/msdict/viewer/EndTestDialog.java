/*
 * Shows a flashcard test's score as a dialog fragment. newInstance packs the title and the three
 * counts into the fragment's arguments, which the framework keeps when the fragment is recreated.
 * onCreateDialog reads them back, fills the test_results layout with formatted labels and builds
 * an AlertDialog. Its OK button, handled by onClick, finishes the hosting activity.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;

/** The score at the end of a flashcard test; OK ends the test. */
public class EndTestDialog extends SherlockDialogFragment implements DialogInterface.OnClickListener
{
    /**
     * correct and incorrect are counted within total, and whatever is left over is shown as
     * skipped.
     */
    static EndTestDialog newInstance(String title, int total, int correct, int incorrect)
    {
        EndTestDialog d = new EndTestDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt("total", total);
        args.putInt("correct", correct);
        args.putInt("incorrect", incorrect);
        d.setArguments(args);
        return d;
    }

    static void setLabel(View v, int id, String text)
    {
        ((TextView) v.findViewById(id)).setText(text);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        int total = getArguments().getInt("total");
        int correct = getArguments().getInt("correct");
        int incorrect = getArguments().getInt("incorrect");

        Context context = MSDictApp.getDialogContext(this.getActivity());
        View v = View.inflate(context, LayoutIds.test_results, null);
        setLabel(v, ViewIds.answers_correct_lbl, getString(StringIds.answers_correct_lbl, correct));
        setLabel(v, ViewIds.answers_incorrect_lbl, getString(StringIds.answers_incorrect_lbl, incorrect));
        // Skipped is whatever is neither right nor wrong: total 10, correct 6 and incorrect 3 give
        // 1 skipped.
        setLabel(v, ViewIds.answers_skipped_lbl, getString(StringIds.answers_skipped_lbl, total - correct - incorrect));
        // Integer division rounds down, so 2 of 3 correct shows 66; a total of 0 throws
        // ArithmeticException here.
        setLabel(v, ViewIds.answers_percent_lbl, getString(StringIds.answers_percent_lbl, correct * 100 / total));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getArguments().getString("title"));
        builder.setView(v);
        builder.setPositiveButton(StringIds.btn_ok, this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // OK leaves the whole test screen, not just the dialog.
        getActivity().finish();
    }
}
