package com.novell.messenger.android.service;

import com.novell.messenger.Contact;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Takes the contact's connection details and attributes once, at construction.
 */
public class SessionInfo
{
	private String server;
	private String port;
	private String username;
	private String password;
	private Map<String, String[]> attributes;
	
	public SessionInfo(Contact contact)
	{
		server = contact.getServer();
		port = contact.getPort();
		username = contact.getUsername();
		password = contact.getPassword();
		attributes = new HashMap<String, String[]>();
		
		Enumeration<?> it = contact.getAttributeNames();
		// A null enumeration is treated as no attributes, which leaves the map empty.
		while (it != null && it.hasMoreElements())
		{
			String name = (String) it.nextElement();
			
			// The "Internet EMail Address" attribute is never copied into the map.
			if (!isSkippedAttribute(name))
			{
				String[] value = contact.getAttributeValues(name);
				attributes.put(name, value);
			}
		}
	}
	
	private boolean isSkippedAttribute(String name)
	{
		return name.equals("Internet EMail Address");
	}
	
	public String getServer()
	{
		return server;
	}
	
	public String getPort()
	{
		return port;
	}
	
	public String getUsername()
	{
		return username;
	}
	
	public String getPassword()
	{
		return password;
	}
	
	/**
	 * Returns the live map, so changes made by the caller show up in this object.
	 */
	public Map<String, String[]> getAttributes()
	{
		return attributes;
	}
}
