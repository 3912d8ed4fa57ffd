package com.novell.messenger.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * A Fragment around an ExpandableListView, like a list fragment for expandable lists. Subclasses
 * inflate their own layout, which must hold the list as @android:id/list; this fragment listens
 * to the list's clicks, collapses and expansions.
 */
public abstract class BaseFragment extends Fragment implements ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupClickListener, ExpandableListView.OnGroupCollapseListener,
        ExpandableListView.OnGroupExpandListener {

    private ExpandableListView listView;

    /**
     * Finds the list before the subclasses' onViewCreated bodies, which use it right after calling
     * this.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ExpandableListView) view.findViewById(android.R.id.list);
        listView.setOnChildClickListener(this);
        listView.setOnGroupClickListener(this);
        listView.setOnGroupCollapseListener(this);
        listView.setOnGroupExpandListener(this);
    }

    public ExpandableListView getExpandableListView() {
        return listView;
    }

    public ExpandableListView getListView() {
        return listView;
    }

    public ExpandableListView getContactListView() {
        return listView;
    }

    public void setListAdapter(ExpandableListAdapter adapter) {
        listView.setAdapter(adapter);
    }
}
