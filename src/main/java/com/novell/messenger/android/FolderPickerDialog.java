/*
 * Shows a dialog listing the contact folders from the service's contact tree so the user can pick
 * one. Position 0 is an entry for no folder. Tapping a row highlights it and enables the Select
 * button. Select writes the chosen name into the fragment's arguments and then calls the hosting
 * activity's DialogListener. The hosting activity must be both a BaseActivity and a
 * DialogListener, since both are obtained by casting getActivity().
 */
package com.novell.messenger.android;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.novell.messenger.android.database.Contact;
import com.novell.messenger.android.preferences.AppPreferences;
import com.novell.messenger.android.service.ContactList;
import com.novell.messenger.android.session.ContactNameComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A simple dialog that allows to choose one option from a list.
 */
public class FolderPickerDialog extends DialogFragment {
    /**
     * Assigned in onCreateDialog after the list's click listener is installed. Clicks can arrive
     * only once the dialog is shown, and by then the field is set.
     */
    private Button positiveButton;    
    private FolderAdapter adapter;    
    private DialogListener listener;    
    private int dialogId;
            
    /**
     * The contact is stored in the arguments beside the dialog ID, but onCreateDialog reads only
     * the ID back.
     */
    public static FolderPickerDialog newInstance(int dialogId, Contact contact) {
        FolderPickerDialog dialog = new FolderPickerDialog();
        
        Bundle args = new Bundle();
        args.putParcelable("contact", contact);
        args.putInt("dialog_id", dialogId);
        
        dialog.setArguments(args);
        return dialog;
    }

    private void loadFolders() {
        BaseActivity activity = (BaseActivity) getActivity();
        ContactList contacts = activity.getService().getContactTree();
        
        // With no folders the adapter stays empty, without even the no-folder entry.
        int count = contacts.getGroupCount();

        if (count > 0) {
            List<String> names = new ArrayList<String>();
            for (int i = 0; i < count; i++) {
                names.add(contacts.getGroup(i).getName());
            }
            if (AppPreferences.getInstance(getActivity()).isSortContacts())
                Collections.sort(names,new ContactNameComparator());
            // The no-folder string is added just before the first name, so it always sits at
            // position 0. Example: folders B and A with sorting on give Outside_Folders, A, B.
            int index = 0;
            for (String name: names) {
                if (index == 0)
                    adapter.add(getActivity().getString(R.string.Outside_Folders));
                adapter.add(name);
                ++index;
            }
        }
    }

    /**
     * Update the width based on the screen width.
     */
    private void setDialogWidth(Dialog dialog) {
        // Caps the width at 450 dp converted to pixels. Example: density 2.0 gives a 900 px cap,
        // so a 720 px wide screen uses 720 and a 1080 px one uses 900.
        int maxWidth = (int) (450 * getResources().getDisplayMetrics().density);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        
        int width = screenWidth >= maxWidth ? maxWidth : screenWidth;
        
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = width;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FrameLayout container;
        int positiveId = R.id.positiveButton;
        int negativeId = R.id.negativeButton;
        
        int titleId = R.id.dialogTitle;
        int layoutId = R.layout.browse_folder_dialog;
        
        dialogId = getArguments().getInt("dialog_id");
        listener = (DialogListener) getActivity();
        
        Dialog dialog = new Dialog(getActivity());
        
        DialogFrameLayout frameLayout = new DialogFrameLayout(getActivity(), null, 600, 600);
        
        TextView dialogTitle = (TextView) frameLayout.findViewById(titleId);
        dialogTitle.setText(getActivity().getString(R.string.Select_Folder));
        
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogContent = inflater.inflate(layoutId, null);
        assert dialogContent != null;
        
        container = (FrameLayout) frameLayout.findViewById(R.id.dialogContentView);
        container.addView(dialogContent);
        
        Button negativeButton = (Button) dialogContent.findViewById(negativeId);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onNegativeClick(FolderPickerDialog.this, dialogId);
            }
        });

        ListView listView = (ListView) dialogContent.findViewById(R.id.folderListView);
        // The adapter must exist before loadFolders fills it.
        adapter = new FolderAdapter(getActivity(), R.layout.browse_folder_item);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSelectedPosition(position);
                adapter.notifyDataSetChanged();
                
                positiveButton.setEnabled(true);
            }
        });
        
        loadFolders();
        
        positiveButton = (Button) frameLayout.findViewById(positiveId);
        positiveButton.setText(R.string.select);
        // Disabled until a row is tapped, so Select cannot fire without a selection.
        positiveButton.setEnabled(false);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	String folderName = null;
            	// Position 0 (no folder) and no selection (-1) both leave the name null.
            	if (adapter.getSelectedPosition() > 0)
            		folderName = adapter.getItem(adapter.getSelectedPosition());
            	// The choice reaches the listener through the arguments bundle under
            	// contactFolderName, not as a callback parameter.
            	getArguments().putString("contactFolderName", folderName);
                listener.onPositiveClick(FolderPickerDialog.this, dialogId);
            }
        });
        
        // requestFeature has to come before setContentView, as Android requires for window
        // features.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(frameLayout);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setDialogWidth(dialog);
        
        return dialog;
    }
}
