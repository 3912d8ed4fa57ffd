/*
 * Reads and writes the app's settings through the default SharedPreferences, and each getter
 * supplies a default when its key is absent. VibrateMode and HistoryPolicy turn stored integer
 * codes into enum values and label string resources. The vibrate and history settings are kept as
 * strings and parsed with Integer.parseInt, so a non-numeric stored value throws
 * NumberFormatException. getDefaultStatus reads back the three keys that saveDefaultStatus writes.
 * The static helpers getStatusLabel and getLocaleTag need only a Context, not an instance.
 */
package com.novell.messenger.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.novell.messenger.StatusItem;
import com.novell.messenger.android.R;

import java.util.Locale;

public class AppPreferences
{
	public enum VibrateMode
	{
		ALWAYS(0),
		ONLY_WHEN_SILENT(1),
		NEVER(2);
		
		/**
		 * Falls back to prefs_never, so NEVER needs no case of its own. A null mode throws
		 * NullPointerException at the switch.
		 */
		public static int getLabelResource(VibrateMode mode)
		{
			int labelResource = R.string.prefs_never;
			
			switch (mode)
			{
				case ALWAYS:
					labelResource = R.string.prefs_always;
					break;
				case ONLY_WHEN_SILENT:
					labelResource = R.string.prefs_only_when_silent;
					break;
			}
			
			return labelResource;
		}
		
		/**
		 * Any code outside 0 to 2, such as 7, yields NEVER rather than failing.
		 */
		public static VibrateMode fromValue(int value)
		{
			VibrateMode mode = NEVER;
			
			switch (value)
			{
				case 0:
					mode = ALWAYS;
					break;
				case 1:
					mode = ONLY_WHEN_SILENT;
					break;
				case 2:
					mode = NEVER;
					break;
			}
			
			return mode;
		}
		
		/**
		 * Code the mode is stored as. The constructor arguments line up with the cases in
		 * fromValue.
		 */
		private final int value;
		private VibrateMode(int value)
		{
			this.value = value;
		}
	};
	public enum HistoryPolicy
	{
		ALWAYS(0),
		DAILY(1),
		MONTHLY(2),
		YEARLY(3),
		/**
		 * NEVER is 5, which leaves 4 unused. fromValue(4) still returns NEVER through its
		 * fallback.
		 */
		NEVER(5);
		
		public static int getLabelResource(HistoryPolicy mode)
		{
			int labelResource = R.string.prefs_never;
			
			switch (mode)
			{
				case ALWAYS:
					labelResource = R.string.prefs_history_always;
					break;
				case DAILY:
					labelResource = R.string.prefs_daily;
					break;
				case MONTHLY:
					labelResource = R.string.prefs_monthly;
					break;
				case YEARLY:
					labelResource = R.string.prefs_yearly;
					break;
			}
			
			return labelResource;
		}
		
		public static HistoryPolicy fromValue(int value)
		{
			HistoryPolicy mode = NEVER;
			
			switch (value)
			{
				case 0:
					mode = ALWAYS;
					break;
				case 1:
					mode = DAILY;
					break;
				case 2:
					mode = MONTHLY;
					break;
				case 3:
					mode = YEARLY;
					break;
				case 5:
					mode = NEVER;
					break;
			}
			
			return mode; 
		}
		
		private final int value;
		private HistoryPolicy(int value)
		{
			this.value = value;
		}
	}
	
	private SharedPreferences prefs;
	/**
	 * Created on the first getInstance call. The Context passed then decides which preferences are
	 * used, and contexts passed later are ignored.
	 */
	private static AppPreferences instance = null;
	
	public AppPreferences(Context context)
	{
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public static AppPreferences getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new AppPreferences(context);
		}
		
		return instance;
	}
	
	/**
	 * Maps availability 2, 3 and 4 to the online, busy and away strings, and any other code to
	 * appear_offline, then appends non-empty text in parentheses. For example, (3, "In a meeting")
	 * gives the busy string followed by " (In a meeting)".
	 */
	public static String getStatusLabel(Context context, int nAvailability, String text)
	{
		String label;
		
		switch (nAvailability) 
		{ 
			case 2:
				label = context.getResources().getString(R.string.online);
				break; 
			case 3:
				label = context.getResources().getString(R.string.busy);
				break; 
			case 4:
				label = context.getResources().getString(R.string.away);
				break;
			default:
				label = context.getResources().getString(R.string.appear_offline);
				break;
		}
		
		if (!TextUtils.isEmpty(text))
		{
			label += " (" + text + ")";
		}
		
		return label;
	}
	
	/**
	 * Builds language-country from the configuration locale, such as "fr-CA" for French in Canada.
	 * A null locale, or one missing either part such as language "de" alone, gives "en-US".
	 */
	public static String getLocaleTag(Context context)
	{
		Configuration configuration = context.getResources().getConfiguration();
		Locale locale = configuration.locale;
		String tag = "en-US";
		
		if (locale != null)
		{
			String lang = locale.getLanguage();
			String country = locale.getCountry();
			
			if (!TextUtils.isEmpty(lang) && !TextUtils.isEmpty(country))
			{
				tag = lang + "-" + country;
			}
		}
		
		return tag;
	}
	
	/**
	 * commit writes synchronously, so a getDefaultStatus call made right after sees all three
	 * values.
	 */
	public void saveDefaultStatus(int nAvailability, String mTitle, String mAutoReply)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("default_status", nAvailability);
		editor.putString("default_status_title", mTitle);
		editor.putString("default_status_auto_reply", mAutoReply);
		editor.commit();
	}
	
	public void setSavePassword(boolean value)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("save_password", value);
		editor.commit();
	}
	
	public boolean isShowTimestamp()
	{
		return prefs.getBoolean("prefs_show_timestamp", true);
	}
	
	public boolean isShowAuthorsName()
	{
		return prefs.getBoolean("prefs_show_authors_name", true);
	}
	
	public boolean isOnlineContactsOnly()
	{
		return prefs.getBoolean("prefs_online_contacts_only", false);
	}
	
	public boolean isSortContacts()
	{
		return prefs.getBoolean("prefs_sort_contacts", true);
	}
	
	public boolean isDisplayEmoticons()
	{
		return prefs.getBoolean("prefs_displayEmoticons", true);
	}
	
	public boolean isSoundMessageReceived()
	{
		return prefs.getBoolean("prefs_sound_message_received", true);
	}
	
	public boolean isSoundMessageSubsequent()
	{
		return prefs.getBoolean("prefs_sound_message_subsequent", true);
	}
	
	public boolean isSoundMessageSent()
	{
		return prefs.getBoolean("prefs_sound_message_sent", true);
	}
	
	public boolean isSoundOnStatusAvail()
	{
		return prefs.getBoolean("prefs_sound_onStatusAvail", true);
	}
	
	public VibrateMode getVibrateMode()
	{
		// Stored as a string; the default "2" maps to NEVER.
		String value = prefs.getString("prefs_list_event_vibrate", "2");
		
		return VibrateMode.fromValue(Integer.parseInt(value));
	}
	
	public HistoryPolicy getHistoryPolicy()
	{
		// The default "5" maps to NEVER.
		String value = prefs.getString("prefs_list_event_history", "5");
		
		return HistoryPolicy.fromValue(Integer.parseInt(value));
	}
	
	public boolean isAcceptInvitations()
	{
		return prefs.getBoolean("prefs_accept_invitations", false);
	}
	
	public boolean isSoundBroadcastReceived()
	{
		return prefs.getBoolean("prefs_sound_broadcast_received", true);
	}
	
	public boolean isSoundSystemBroadcastReceived()
	{
		return prefs.getBoolean("prefs_sound_system_broadcast_received", true);
	}
		
	public boolean isEnterSends()
	{
		return prefs.getBoolean("prefs_enter_sends", false);
	}
	
	/**
	 * Reads the same key that setSavePassword writes, and is false until it has been set.
	 */
	public boolean isSavePassword()
	{
		return prefs.getBoolean("save_password", false);
	}
	
	public StatusItem getDefaultStatus()
	{
		// With nothing saved, availability is 2, which getStatusLabel shows as online, and the
		// title and auto-reply are empty.
		int nAvailability = prefs.getInt("default_status", 2);
		String mTitle = prefs.getString("default_status_title", "");
		String mAutoReply = prefs.getString("default_status_auto_reply", "");
		
		return new StatusItem(nAvailability, mTitle, mAutoReply);
	}
}
