/*
 * Shows a contact's header and its detail fields in one ListView, with the header added as the
 * list's first row. The host calls setContact and then showContact. showContact binds the header
 * and restarts loader 0, whose ContactLoader fetches SessionInfo through the bound service.
 * onLoadFinished turns that SessionInfo into ContactField rows for the adapter. The add button
 * either opens a folder picker or adds the contact directly.
 */
package com.novell.messenger.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.novell.messenger.android.database.Contact;
import com.novell.messenger.android.service.NMService;
import com.novell.messenger.android.service.SessionInfo;

import java.util.Collections;

public class DetailsWindowFragment
      extends Fragment
      implements LoaderManager.LoaderCallbacks
{
   // the header view of the contact
   private ContactHeaderView headerView;
   // the list view that displays the contact details
   private ListView detailsList;
   private Contact contact;
   private PropertyAdapter propertyAdapter;

   private void setupAddButton(View fragmentView)
   {
      Button addButton = (Button) fragmentView.findViewById(R.id.button);
      addButton.setText(R.string.add_to_my_contacts);
      addButton.setOnClickListener(new View.OnClickListener() {
                      public void onClick(View v) {
                         // Reads the contact field at click time, so it adds whichever contact was
                         // last set.
                         addContact(contact);
                      }
                   }
      );
   }

   private void addContact(Contact contact)
   {
      NMService service=((BaseActivity)getActivity()).getService();
      // With at least one group in the service's contact tree the user picks a folder in
      // FolderPickerDialog; with none the contact goes to the activity with a null folder.
      if(service.getContactTree().getGroupCount()>0) {
         FolderPickerDialog df=FolderPickerDialog.newInstance(2,contact);
         df.show(getActivity().getSupportFragmentManager(), "ChooseContacts");
      }
      else {
         ((BaseActivity) getActivity()).addContact(contact, null);
      }
   }

   private void setupAdapter()
   {
      propertyAdapter =new PropertyAdapter(getActivity());
      detailsList.setAdapter(propertyAdapter);
   }

   private void reloadData()
   {
      getLoaderManager().restartLoader(0, null, this);
   }

   public void showContact()
   {
      // Throws when setContact has not supplied a contact. Restarting rather than initialising the
      // loader makes each call fetch fresh details.
      if(contact==null) {
         throw new IllegalStateException("Contact cannot be null");
      }

      bindHeader();
      reloadData();
   }

   public void showDetails(Loader<SessionInfo> loader, SessionInfo userDetails) {
      propertyAdapter.setItems(ContactField.buildFields(userDetails));
   }

   public void setContact(Contact contact)
   {
      this.contact=contact;
   }

   public void bindHeader()
   {
      headerView.bindContact(contact);
   }

   @Override
   public Loader<SessionInfo> onCreateLoader(int id, Bundle args) {
      NMService service=((BaseActivity)getActivity()).getService();
      return new ContactLoader(getActivity(), service,contact);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View view= inflater.inflate(R.layout.details_window_fragment,container,false);
      assert view != null;

      headerView=new ContactHeaderView(getActivity(), container);

      detailsList=(ListView) view.findViewById(R.id.details);

      // The header is added here, before onViewCreated sets the adapter; older ListView versions
      // reject addHeaderView after setAdapter.
      detailsList.addHeaderView(headerView.getView());

      return view;
   }

   @Override
   public void onLoadFinished(Loader loader, Object data)
   {
      SessionInfo userDetails = (SessionInfo)data;
      showDetails(loader, userDetails);
   }

   @Override
   public void onLoaderReset(Loader loader)
   {
      // Clears the rows when the loader's data is released.
      propertyAdapter.setItems(Collections.<ContactField>emptyList());
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState)
   {
      super.onViewCreated(view, savedInstanceState);
      setupAdapter();
      setupAddButton(view);
   }
}
