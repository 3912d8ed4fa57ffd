/*
 * Shows the user's custom statuses in a list. Tapping one returns it to the calling activity as a
 * CustomStatus with result code 1 and finishes that activity. Each row can also open a status menu
 * through ContactActionMenu. The list stays empty until setStatuses is called, which needs the
 * adapter built in onViewCreated.
 */
package com.novell.messenger.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.novell.messenger.StatusItem;
import com.novell.messenger.android.service.CustomStatus;

import java.util.ArrayList;
import java.util.List;

public class StatusWindowFragment extends Fragment {

    private StatusListAdapter statusAdapter;

    private ListView statusList;

    private ContactActionMenu actionHandler;

    private void setupList() {
        statusAdapter = new StatusListAdapter(getActivity(), new ConversationActionAdapter() {
            @Override
            public void onStatusAction(View view, StatusItem status) {
                actionHandler.showStatusMenu(view, status);
            }
        });
        statusList.setAdapter(statusAdapter);
    
        // Wraps the tapped StatusItem in a CustomStatus under "custom_status", the same key the
        // edit screen uses.
        statusList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                StatusItem item = (StatusItem)statusAdapter.getItem(position);
                Intent intent = new Intent();
                intent.putExtra("custom_status", new CustomStatus(item));
                getActivity().setResult(1, intent);
                getActivity().finish();
            };
        });
    }

    public void setStatuses(List<StatusItem> items) {
        List<StatusItem> customItems = new ArrayList<StatusItem>();
        // Drops type 1 items, and type 2 items whose text is blank after trimming; every other
        // item is kept. For example, from items of type 1, type 2 with "  ", type 2 with "Lunch"
        // and type 4 with "", only the last two remain.
        for (StatusItem item : items) {
            if (item.getType() == 2 && !TextUtils.isEmpty(item.getText().trim())) {
                customItems.add(item);
            } else if (item.getType() != 1 && item.getType() != 2) {
                customItems.add(item);
            }
        }
        statusAdapter.setItems(customItems);
        statusAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View view = inflater.inflate(R.layout.status_window_fragment, container, false);

        assert view != null;
        statusList = (ListView) view.findViewById(R.id.statusList);

        actionHandler = new ContactActionMenu(getActivity(), 7);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupList();
    }
}
