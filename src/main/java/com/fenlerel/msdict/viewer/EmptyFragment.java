/*
 * Supplies a fragment whose whole content is a bare View with no layout or children.
 */
package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * 
 * An empty fragment with nothing really on the screen.
 * 
 */
public class EmptyFragment extends SherlockFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return new View(this.getActivity());
    }
}
