/*
 * Holds a flat list of contacts plus named groups, each group with its own contact list and an
 * enabled flag, and carries both through Android Parcels. writeToParcel and the Parcel
 * constructors must keep the same field order, or reading back misaligns every field. sortAll
 * orders contacts by presence rank then by name, and orders groups by name. pruneAll drops offline
 * contacts from the flat list and from every group. copy gives independent lists that still share
 * the Contact objects.
 */
package com.novell.messenger.android.service;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.novell.messenger.android.database.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ContactList implements Parcelable
{
	public static final Parcelable.Creator <ContactList> CREATOR = new Parcelable.Creator <ContactList>()
	{
		public ContactList createFromParcel(Parcel in)
		{
			return new ContactList(in);
		}
		
		public ContactList[] newArray(int size)
		{
			return new ContactList[size];
		}
	};
	
	public static class ContactGroup implements Parcelable
	{
		public static final Parcelable.Creator <ContactGroup> CREATOR = new Parcelable.Creator <ContactGroup>()
		{
			public ContactGroup createFromParcel(Parcel in)
			{
				return new ContactGroup(in);
			}
			
			public ContactGroup[] newArray(int size)
			{
				return new ContactGroup[size];
			}
		};
		
		String name = "";
		boolean enabled = true;
		List<Contact> contacts = new ArrayList<Contact>();
		
		public ContactGroup() {}
		
		/**
		 * Reads fields in the order writeToParcel writes them: name, then enabled as an int, then
		 * contacts.
		 */
		private ContactGroup(Parcel in)
		{
			name = in.readString();
			// Only 1 reads as true; writeToParcel stores 1 or 0.
			enabled = in.readInt() == 1;
			contacts = new ArrayList<Contact>();
			in.readList(contacts, Contact.class.getClassLoader());
		}
		
		/**
		 * The new group gets its own list, so adding or removing contacts leaves src unchanged,
		 * but the Contact objects are shared.
		 */
		public ContactGroup(ContactGroup src)
		{
			name = src.name;
			enabled = src.enabled;
			contacts = new ArrayList<Contact>(src.contacts);
		}
		
		public Contact getContact(int index)
		{
			return contacts.get(index);
		}
		
		public String getName()
		{
			return name;
		}
		
		public void addContact(Contact contact)
		{
			contacts.add(contact);
		}
		
		public void setName(String value)
		{
			name = value;
		}
		
		public void setEnabled(boolean value)
		{
			enabled = value;
		}
		
		public int getContactCount()
		{
			return contacts.size();
		}
		
		/**
		 * Returns the live list so the outer class can sort it and remove from it in place.
		 */
		protected List<Contact> getContactList()
		{
			return contacts;
		}
		
		public boolean isEnabled()
		{
			return enabled;
		}

		public int describeContents()
		{
			return 0;
		}
		
		/**
		 * Offline contacts are gathered into a separate list first, so the list is not changed
		 * while it is being iterated.
		 */
		public void pruneOffline()
		{
			contacts.removeAll(selectOffline(contacts));
		}
		
		public void writeToParcel(Parcel out, int flags)
		{
			out.writeString(name);
			out.writeInt(enabled ? 1 : 0);
			out.writeList(contacts);
		}
	}
	
	private List<Contact> contacts = new ArrayList<Contact>();
	private List<ContactGroup> groups = new ArrayList<ContactGroup>();
	
	public ContactList() {}
	
	private ContactList(Parcel in)
	{
		contacts = new ArrayList<Contact>();
		groups = new ArrayList<ContactGroup>();
		in.readList(contacts, Contact.class.getClassLoader());
		in.readList(groups, ContactGroup.class.getClassLoader());
	}
	
	/**
	 * Matches names exactly and case-sensitively. With duplicate names the first group wins, and a
	 * null result means no match.
	 */
	private ContactGroup findGroup(String name)
	{
		Iterator <ContactGroup> it = groups.iterator();

		while (it.hasNext()) {
			ContactGroup group = it.next();
			
			if (group.getName().equals(name))
			{
				return group;
			}
		}
		
		return null;
	}
	
	private void sortContacts(List<Contact> list)
	{
		Collections.sort(list, new Comparator<Contact>()
		{
			public int compare(Contact left, Contact right)
			{
				int lhsRank = contactRank(left);
				int rhsRank = contactRank(right);
				// Lower rank sorts first. Equal ranks fall back to a case-insensitive display
				// name, so an available "zed" comes before an away "amy".
				return lhsRank == rhsRank ? left.getDisplayName().compareToIgnoreCase(right.getDisplayName())
						: (lhsRank < rhsRank ? -1 : 1);
			}
		});
	}
	
	/**
	 * Presence code 2 ranks 0, codes 4 and 5 rank 1, and code 3 ranks 2. Any other code, such as
	 * 1, ranks 3 and sorts last.
	 */
	public static int statusRank(int status)
	{
		int rank = 3;
		
		switch (status)
		{
		case 2: // available
			rank = 0;
			break;
		case 4: // away
		case 5:
			rank = 1;
			break;
		case 3: // busy
			rank = 2;
			break;
		}
		
		return rank;
	}
	
	private static int contactRank(Contact contact)
	{
		return statusRank(contact.getPresence());
	}
	
	private static List<Contact> selectOffline(List<Contact> contactList)
	{
		List<Contact> filtered = new ArrayList<Contact>();
		
		for (Contact contact : contactList)
		{
			if (contact.isOffline())
			{
				filtered.add(contact);
			}
		}
        return filtered;
	}
	
	private void removeOfflineContacts()
	{
		contacts.removeAll(selectOffline(contacts));
	}
	
	private void pruneGroups()
	{
        for (ContactGroup group : groups)
        {
            group.pruneOffline();
        }
	}
	
	public int getContactCount()
	{
		return contacts.size();
	}
	
	public Contact getContact(int index)
	{
		return contacts.get(index);
	}
	
	public void addContact(Contact contact)
	{
		contacts.add(contact);
	}

	/**
	 * A null or empty groupName removes from the flat list. Otherwise only the first group with
	 * that exact name is touched, and nothing happens if none matches. List.remove drops only the
	 * first occurrence.
	 */
	public void removeContact(Contact contact, String groupName)
	{
		if (!TextUtils.isEmpty(groupName))
		{
			for (ContactGroup contactGroup : groups)
			{
				if (contactGroup.getName().equals(groupName))
				{
					contactGroup.getContactList().remove(contact);
					break;
				}
			}
		}
		else
		{
			contacts.remove(contact);
		}
	}
	
	public void addGroup(ContactGroup group)
	{
		groups.add(group);
	}
	
	/**
	 * Unknown names are ignored silently.
	 */
	public void setGroupEnabled(String name, boolean enabled)
	{
		ContactGroup group = findGroup(name);
		
		if (group != null)
		{
			group.setEnabled(enabled);
		}
	}
	
	public int getGroupCount()
	{
		return groups.size();
	}
	
	public ContactGroup getGroup(int index)
	{
		return groups.get(index);
	}
	
	public void sortAll()
	{
		sortContacts(contacts);
		
		for (ContactGroup group : groups)
		{
			sortContacts(group.getContactList());
		}
		
		// Groups sort case-insensitively by name, whatever their contents.
		Collections.sort(groups, new Comparator<ContactGroup>()
		{
			public int compare(ContactGroup left, ContactGroup right)
			{
				return left.getName().compareToIgnoreCase(right.getName());
			}
		});
	}
	
	public ContactList copy()
	{
		ContactList list = new ContactList();
		list.contacts = new ArrayList<Contact>(contacts);
		list.groups = new ArrayList<ContactGroup>();
		
		for (ContactGroup group : groups)
		{
			// Each group goes through the copy constructor, so the copy's group lists can be
			// pruned or sorted without affecting this list.
			list.groups.add(new ContactGroup(group));
		}
		
		return list;
	}

	public int describeContents()
	{
		return 0;
	}


	public void pruneAll()
	{
		removeOfflineContacts();
		pruneGroups();
	}

	/**
	 * The order must match ContactList(Parcel): contacts first, then groups.
	 */
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeList(contacts);
		out.writeList(groups);
	}
}
