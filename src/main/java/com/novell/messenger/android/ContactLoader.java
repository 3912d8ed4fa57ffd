package com.novell.messenger.android;

import android.content.Context;
import android.util.Log;

import com.novell.messenger.android.database.Contact;
import com.novell.messenger.android.service.NMService;
import com.novell.messenger.android.service.ServiceCallback;
import com.novell.messenger.android.service.SessionInfo;

import java.util.concurrent.CountDownLatch;

/**
 * Loader for loading full contact information from the persisted
 * Contact object's distinguished name.
 */
public class ContactLoader extends android.support.v4.content.AsyncTaskLoader<SessionInfo> {

	/**
	 * loadInBackground() returns the loaded contact; onStartLoading() forces a load and onStopLoading() cancels it.
	 */
	private final static String TAG = ContactLoader.class.getSimpleName();
	private final NMService service;
	/**
	 * A new latch for each load, released by whichever callback of that load fires first.
	 */
	private volatile CountDownLatch loadLatch;
	private SessionInfo contactDetails = null;
	private final Contact contact;

	public ContactLoader(Context context, NMService service, Contact contact) {
		super(context);
		this.service = service;
		this.contact = contact;
	}

	private void loadContact() {
		final CountDownLatch latch = loadLatch;
		service.getContactDetails(contact.getDistinguishedName(),
				new ServiceCallback<SessionInfo>() {
					@Override
					public void onError(int error, Exception e) {
						Log.e(TAG, "Error loading contact " + error, e);
						latch.countDown();
					}

					@Override
					public void onSuccess(SessionInfo result) {
						contactDetails = result;
						latch.countDown();
					}
				});

	}

	private void awaitContact() {
		try {
			loadLatch.await();
		} catch (InterruptedException e) {
			// The interrupt is logged and the flag restored; getContact then returns null.
			Log.e(TAG, "Interrupted while waiting for contact to load.", e);
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public SessionInfo loadInBackground() {
		return getContact();
	}

	public SessionInfo getContact() {
		// Blocks the calling thread until onSuccess or onError releases the latch. The result is
		// null after an error, because only onSuccess sets contactDetails.
		loadLatch = new CountDownLatch(1);
		contactDetails = null;
		loadContact();
		awaitContact();
		return contactDetails;
	}

	@Override
	protected void onStartLoading() {
		forceLoad();
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

}
