/*
 * Applies the bookmark dialog's button choice to the bookmark tree and saves the store when
 * something changed.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.fenlerel.msdict.index.BookmarkNode;

class SaveClickListener implements DialogInterface.OnClickListener
{
    final BookmarkDialog dialog;

    SaveClickListener(BookmarkDialog d)
    {
        dialog = d;
    }

    /**
     * Neutral removes the node and saves. Positive in create mode adds a bookmark to the chosen
     * folder or, with no URL, a folder under node. Positive in edit mode renames when the name
     * differs and moves when the chosen position differs from the parent's preorder position. Any
     * other button does nothing.
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // this.dialog is the fragment, because the dialog parameter shadows the field.
        if (which == AlertDialog.BUTTON_NEUTRAL)
        {
            this.dialog.node.remove();
            BookmarkStore.save(this.dialog.getActivity());
        }
        else if (which == AlertDialog.BUTTON_POSITIVE)
        {
            boolean changed = false;

            String name = this.dialog.nameInput.getText().toString();
            if (this.dialog.createMode)
            {
                if (this.dialog.url != null)
                {
                    int folderKey = this.dialog.folderSpinner.getSelectedItemPosition();
                    // The spinner position maps to a folder through the same preorder numbering
                    // that the adapter lists.
                    BookmarkNode folder = this.dialog.folderAdapter.nodeAt(folderKey);
                    folder.addBookmark(name, this.dialog.url);
                    changed = true;
                }
                else
                {
                    this.dialog.node.addFolder(name);
                    changed = true;
                }
            }
            else
            {
                if (!name.equals(this.dialog.node.getName()))
                {
                    this.dialog.node.setName(name);
                    changed = true;
                }
                if (BookmarkDialog.positionInParent(this.dialog.node.getParent()) != this.dialog.folderSpinner.getSelectedItemPosition())
                {
                    changed = true;
                    int folderKey = this.dialog.folderSpinner.getSelectedItemPosition();
                    BookmarkNode folder = this.dialog.folderAdapter.nodeAt(folderKey);
                    this.dialog.node.moveTo(folder);
                }
            }

            if (changed)
            {
                BookmarkStore.save(this.dialog.getActivity());
            }
        }
    }
}
