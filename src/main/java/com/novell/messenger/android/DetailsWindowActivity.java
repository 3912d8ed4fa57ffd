/*
 * Hosts DetailsWindowFragment to show the contact passed as the parcelable "contact" intent extra.
 * The contact is shown once onLoggedIn runs, and onUpdated reloads it from the database when that
 * same contact changes. A missing intent or extra throws IllegalStateException. The home button
 * finishes the activity, and setTitle mirrors the title into a custom title view.
 */
package com.novell.messenger.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.novell.messenger.android.database.Contact;
import com.novell.messenger.android.database.MessengerDatabase;

public class DetailsWindowActivity
      extends DialogActivity
{
   private void showContact(Contact contact)
   {
      DetailsWindowFragment fragment = getDetailsFragment();
      fragment.setContact(contact);
      fragment.showContact();
   }

   private void setUpActionBar() {
      android.support.v7.app.ActionBar ab = getSupportActionBar();
      if(ab != null) {
         ab.setDisplayHomeAsUpEnabled(true);
      }
   }

   /**
    * Read from the intent on every call, so onUpdated compares against the contact the activity
    * was started with, not the latest reload.
    */
   private Contact getContactExtra() {
      Intent intent = getRequiredIntent();
      Contact contact = intent.getParcelableExtra("contact");
      if(contact == null) {
         throw new IllegalStateException("Contact must be passed in the intent");
      }

      return contact;
   }
   private Intent getRequiredIntent() {
      Intent intent = super.getIntent();
      if(intent == null) {
         throw new IllegalStateException("Intent cannot be null");
      }
      return intent;
   }

   private DetailsWindowFragment getDetailsFragment() {
      return (DetailsWindowFragment)getSupportFragmentManager().findFragmentById(R.id.detailsWindowFragment);

   }

   private TextView getTitleView() {
      return (TextView)findViewById(R.id.abConversationTitle);
   }

   /**
    * Updates for other contacts are ignored. For the shown id the fresh database row replaces the
    * fragment's contact and the view is rebound.
    */
   @Override
   public void onUpdated(long contactId) {
      long shownContactId = getContactExtra().getId();
      Contact contact = shownContactId == contactId ?MessengerDatabase.getInstance(this).getContactById(contactId):null;
      if(shownContactId == contactId) {
         DetailsWindowFragment detailsFragment = getDetailsFragment();
         detailsFragment.setContact(contact);
         detailsFragment.showContact();
      }
   }

   @Override
   protected void onLoggedIn() {
      super.onLoggedIn();
      Contact contact = getContactExtra();
      showContact(contact);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.details_window_activity);
      setUpActionBar();
      applyWindowFlags();
      this.setTitle(R.string.view_details);
   }


   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean retValue = false;

      if (item.getItemId() == android.R.id.home) {
         finish();
         retValue = true;
      }
      else {
         retValue = super.onOptionsItemSelected(item);
      }

      return retValue;
   }


   @Override
   public void setTitle(CharSequence title)
   {
      // Also copies the title into abConversationTitle when the layout has it. onCreate calls
      // setTitle after setContentView, so the view can be found then.
      super.setTitle(title);
      TextView titleView = getTitleView();
      if(titleView != null) {
         titleView.setText(title);
      }
   }
}
