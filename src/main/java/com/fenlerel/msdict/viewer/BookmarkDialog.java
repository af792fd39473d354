/*
 * Dialog that creates a bookmark, creates a folder, or edits, moves or removes an existing
 * bookmark node, chosen by its arguments. The target node is passed as a path of child indexes and
 * resolved against the stored root when the dialog is built. Folders are numbered in preorder with
 * the root as 0 by countNodes and positionInParent, the same numbering the folder spinner uses.
 * The save button stays enabled only while canSave holds, and SaveClickListener applies the
 * change.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.fenlerel.msdict.index.BookmarkNode;

public class BookmarkDialog extends SherlockDialogFragment
{
    BookmarkNode node;
    boolean createMode;
    String url;
    Spinner folderSpinner;
    EditText nameInput;
    String originalName;
    int originalFolder;
    FolderAdapter folderAdapter;

    public BookmarkDialog()
    {
        node = null;
        createMode = false;
        url = null;

        originalName = null;
        originalFolder = -1;
    }

    static BookmarkDialog newInstance(BookmarkNode node)
    {
        BookmarkDialog d = new BookmarkDialog();
        Bundle args = new Bundle();
        args.putIntArray("bookmark-path", toPath(node));
        d.setArguments(args);
        return d;
    }

    static BookmarkDialog newBookmarkInstance(BookmarkNode node, String url)
    {
        BookmarkDialog d = new BookmarkDialog();
        Bundle args = new Bundle();
        args.putIntArray("bookmark-path", toPath(node));
        args.putBoolean("create-bookmark", true);
        if (url != null)
        {
            args.putString("bookmark-url", url);
        }
        d.setArguments(args);
        return d;
    }

    /**
     * Builds the child-index path from the root down to node. The first loop counts ancestors to
     * size the array, and the second fills it from the end while climbing. Example: the first
     * child of the root's third child gives [2, 0]; the root itself gives an empty array.
     */
    static int[] toPath(BookmarkNode node)
    {
        BookmarkNode r = node.getParent();
        int length = 0;
        while (r != null)
        {
            length++;
            r = r.getParent();
        }

        int[] path = new int[length];

        for (int i = length - 1; i >= 0; --i)
        {
            BookmarkNode p = node.getParent();
            int j = 0;
            while (p.getChild(j) != node)
                j++;
            path[i] = j;
            node = p;
        }

        return path;
    }

    /**
     * Counts the folders in b's subtree, b included; a node with a URL is a bookmark and counts 0.
     * Example: a folder holding one subfolder and two bookmarks gives 2.
     */
    static int countNodes(BookmarkNode b)
    {
        if (b.getUrl() != null)
            return 0;
        int n = 1;
        int i = 0;
        while (i < b.getChildCount())
        {
            n += countNodes(b.getChild(i));
            i++;
        }
        return n;
    }

    /**
     * Returns folder b's preorder index among all folders, with the root as 0: one for b, plus the
     * folders under earlier siblings, plus the parent's index. Example: under root [A holding A1,
     * a bookmark, B], B gives 1 + 2 + 0 + 0 = 3.
     */
    static int positionInParent(BookmarkNode b)
    {
        if (b.getParent() == null)
            return 0;
        int n = 1;
        int i = 0;
        while (b.getParent().getChild(i) != b)
        {
            n += countNodes(b.getParent().getChild(i));
            i++;
        }
        return n + positionInParent(b.getParent());
    }

    /**
     * A non-empty name is required. If the folder is unchanged, or there is no spinner, the name
     * must also differ from the original. With no original name, as in create mode, any non-empty
     * name passes.
     */
    boolean canSave()
    {
        String name = nameInput.getText().toString();
        if (name == null || name.length() == 0)
        {
            return false;
        }
        else if (folderSpinner == null ||
                        folderSpinner.getSelectedItemPosition() == originalFolder)
        {
            return !name.equals(originalName);
        }
        else
        {
            return true;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        int[] path = getArguments().getIntArray("bookmark-path");

        createMode = getArguments().getBoolean("create-bookmark", false);
        url = getArguments().getString("bookmark-url");

        // Each path entry picks a child, so node ends at the node the path was built from,
        // provided the tree has not changed since.
        node = BookmarkStore.getRoot(getActivity());
        for (int i = 0; i < path.length; i++)
        {
            node = node.getChild(path[i]);
        }
        folderAdapter = new FolderAdapter(this);

        Context context = MSDictApp.getDialogContext(this.getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setNegativeButton(android.R.string.cancel, null);
        if (!createMode)
        {
            // Remove is offered only when editing an existing node.
            builder.setNeutralButton(StringIds.btn_remove_bookmark, new SaveClickListener(this));
        }
        builder.setPositiveButton(StringIds.btn_save_bookmark, new SaveClickListener(this));
        View v = View.inflate(context, LayoutIds.edit_bookmark, null);
        nameInput = (EditText) v.findViewById(ViewIds.name);
        nameInput.addTextChangedListener(new BookmarkNameWatcher(this));
        if (createMode)
        {
            // A null URL in create mode means a new folder is added under node, so the location
            // row is hidden.
            if (url == null)
            {
                builder.setTitle(StringIds.title_new_folder);
                v.findViewById(ViewIds.location).setVisibility(View.GONE);
            }
            else
            {
                builder.setTitle(StringIds.title_edit_bookmark);
                folderSpinner = (Spinner) v.findViewById(ViewIds.folder);
                folderSpinner.setAdapter(folderAdapter);
                // New bookmarks start in the root folder, position 0.
                originalFolder = 0;
                folderSpinner.setSelection(originalFolder);
            }
        }
        else
        {
            builder.setTitle(StringIds.title_edit_bookmark);
            originalName = node.getName();
            nameInput.setText(originalName);
            folderSpinner = (Spinner) v.findViewById(ViewIds.folder);
            folderSpinner.setAdapter(folderAdapter);
            // The spinner starts at the preorder position of the node's current parent;
            // SaveClickListener compares against the same value to detect a move.
            originalFolder = positionInParent(node.getParent());
            folderSpinner.setSelection(originalFolder);
            folderSpinner.setOnItemSelectedListener(new BookmarkSelectionListener(this));
            if (node.getUrl() == null)
            {
                v.findViewById(ViewIds.location).setVisibility(View.GONE);
            }
        }
        builder.setView(v);

        return builder.create();
    }

    @Override
    public void onDestroyView()
    {
        nameInput = null;
        folderSpinner = null;
        super.onDestroyView();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        AlertDialog dlg = (AlertDialog) getDialog();
        // This runs after super.onStart, which shows the dialog, so the positive button exists
        // here.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(canSave());
    }
}
