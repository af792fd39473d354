/*
 * A dialog with one label and one text field that reports its outcome to a TextInputListener,
 * tagged with requestCode. onCreate installs the view and buttons before calling super so
 * AlertDialog builds them. onStart fills in the label and text and keeps OK disabled while the
 * field is empty, and the text watcher keeps it in step. OK runs the validator: a pass calls
 * onConfirmed, a failure calls onCancelled.
 */
package com.fenlerel.msdict.activation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.LayoutIds;
import com.fenlerel.msdict.viewer.StringIds;
import com.fenlerel.msdict.viewer.ViewIds;

public class TextInputDialog extends AlertDialog implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, TextWatcher
{
    private TextInputListener listener;
    /**
     * Must be set before onCreate; 0 means no neutral button.
     */
    int neutralTextId;

    protected InputValidator validator;

    private int titleId;
    private int labelId;
    private String text;
    protected int requestCode;

    private View dialogView;

    public TextInputDialog(Context context, int requestCode, TextInputListener listener, InputValidator validator, int titleId, int labelId, String text)
    {
        super(context);
        this.listener = listener;
        this.validator = validator;
        this.titleId = titleId;
        this.labelId = labelId;
        this.text = text;
        this.requestCode = requestCode;
    }

    protected TextView getLabelView()
    {
        return (TextView) findViewById(ViewIds.text_input_label);
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // Only called after onStart registers the watcher, when the buttons already exist.
        Button okButton = getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setEnabled(s.toString().length() != 0);
    }

    protected EditText getEditView()
    {
        return (EditText) findViewById(ViewIds.text_input_edit);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        if (listener != null)
        {
            listener.onCancelled(requestCode);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (which == BUTTON_POSITIVE)
        {
            // text keeps what was submitted, even if invalid, so showing the dialog again restores
            // it.
            text = getEditView().getText().toString();
            if (validator.validate(requestCode, text))
            {
                listener.onConfirmed(requestCode, text);
                dismiss();
            }
            else
            {
                // if validation fails, consider this operation cancelled
                listener.onCancelled(requestCode);
            }
        }
        else if (which == BUTTON_NEGATIVE)
        {
            listener.onCancelled(requestCode);
        }
        else if (which == BUTTON_NEUTRAL)
        {
            listener.onNeutral(requestCode);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Context context = getContext();

        dialogView = LayoutInflater.from(context).inflate(LayoutIds.text_input_dialog, null);
        setView(dialogView);

        setTitle(titleId);

        setButton(BUTTON_POSITIVE, context.getString(StringIds.btn_ok), this);
        setButton(BUTTON_NEGATIVE, context.getString(StringIds.btn_cancel), this);
        if (neutralTextId != 0)
            setButton(BUTTON_NEUTRAL, getContext().getString(neutralTextId), this);

        setOnCancelListener(this);

        // setView and setButton must come before super.onCreate, which builds the content from
        // them.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        TextView label = getLabelView();
        label.setText(labelId);
        EditText etext = getEditView();
        etext.setText(text);
        etext.addTextChangedListener(this);

        if (text.length() == 0)
        {
            getButton(BUTTON_POSITIVE).setEnabled(false);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // After stopping, a cancel no longer reaches the listener.
        setOnCancelListener(null);
        dialogView = null;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }
}
