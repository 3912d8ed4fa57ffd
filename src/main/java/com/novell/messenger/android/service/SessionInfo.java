/*
 * Copies a Contact's server, port, username and password values and its attributes into fields at
 * construction, so the getters return that snapshot.
 */
package com.novell.messenger.android.service;

import com.novell.messenger.Contact;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Takes the contact's names, e-mail address and attributes once, at construction.
 */
public class SessionInfo
{
	private String firstName;
	private String lastName;
	private String fullName;
	private String email;
	private Map<String, String[]> attributes;
	
	public SessionInfo(Contact contact)
	{
		firstName = contact.getServer();
		lastName = contact.getPort();
		fullName = contact.getUsername();
		email = contact.getPassword();
		attributes = new HashMap<String, String[]>();
		
		// A null enumeration is treated as having no attributes.
		Enumeration<?> it = contact.getAttributeNames();
		while (it != null && it.hasMoreElements())
		{
			String name = (String) it.nextElement();
			
			if (!isSkippedAttribute(name))
			{
				String[] value = contact.getAttributeValues(name);
				attributes.put(name, value);
			}
		}
	}
	
	/**
	 * Only the "Internet EMail Address" attribute is left out of the map, and the match is exact
	 * and case-sensitive.
	 */
	private boolean isSkippedAttribute(String name)
	{
		return name.equals("Internet EMail Address");
	}
	
	public String getFirstName()
	{
		return firstName;
	}
	
	public String getLastName()
	{
		return lastName;
	}
	
	public String getFullName()
	{
		return fullName;
	}
	
	public String getEmail()
	{
		return email;
	}
	
	/**
	 * Returns the internal map itself, so changes made by callers show up in later calls.
	 */
	public Map<String, String[]> getAttributes()
	{
		return attributes;
	}
}
