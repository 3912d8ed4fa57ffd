/*
 * Turns a SessionInfo profile into an ordered list of key/value rows for display, and maps each
 * key to a localized label. buildFields fills two lists: one holds the email followed by
 * phone-type attributes, and the other holds name fields followed by all other attributes. It then
 * joins them so that contact details come first. Keys that getLabel does not know keep the raw key
 * as their label.
 */
package com.novell.messenger.android;

import android.content.res.Resources;
import android.text.TextUtils;

import com.novell.messenger.android.service.SessionInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ContactField {
    private String key;
    private String value;

    public ContactField(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * A null session yields an immutable empty list. Example: an email is set, the full name is
     * empty, first and last name are both set, and the attributes are mobile→[m1, m2] and L→[x].
     * The result is nm_email, mobile m1, mobile m2, firstName, lastName, L x. Phone rows and other
     * attribute rows each follow the attribute map's key iteration order.
     */
    public static List<ContactField> buildFields(SessionInfo sessionInfo) {
        if (sessionInfo == null)
            return Collections.emptyList();

        ArrayList<ContactField> phoneFields = new ArrayList<ContactField>();
        ArrayList<ContactField> fields = new ArrayList<ContactField>();
        
        // The email row goes into the phone list, so it comes before every phone row. Both calls
        // must run before addAllFields so that the email and the names lead their lists.
        addEmailField(sessionInfo, phoneFields);
        addNameFields(sessionInfo, fields);

        addAllFields(sessionInfo, phoneFields, fields);
        
        ArrayList<ContactField> result = new ArrayList<ContactField>();
        
        result.addAll(phoneFields);
        result.addAll(fields);
        
        return result;
    }

    private static void addNameFields(SessionInfo sessionInfo, List<ContactField> fields) {
        // A non-empty full name wins. Otherwise first and last name are added only when both are
        // non-empty, so a lone first name produces no name rows.
        if (!TextUtils.isEmpty(sessionInfo.getFullName()))
            fields.add(new ContactField("fullName", sessionInfo.getFullName()));
        else if (!TextUtils.isEmpty(sessionInfo.getFirstName()) && !TextUtils.isEmpty(sessionInfo.getLastName())) {
            fields.add(new ContactField("firstName", sessionInfo.getFirstName()));
            fields.add(new ContactField("lastName", sessionInfo.getLastName()));
        }
    }

    private static void addAllFields(SessionInfo sessionInfo, List<ContactField> phoneFields,
            List<ContactField> fields) {
        Map<String, String[]> attributes = sessionInfo.getAttributes();

        for (String key : attributes.keySet()) {
            if (isPhoneAttribute(key))
                addValues(phoneFields, key, attributes.get(key));
            else
                addValues(fields, key, attributes.get(key));
        }
    }

    /**
     * Adds one row per array element, so a multi-valued attribute yields several rows sharing the
     * same key. An empty array adds nothing.
     */
    private static void addValues(List<ContactField> fields, String key, String[] values) {
        for (String value : values)
            fields.add(new ContactField(key, value));
    }

    /**
     * Exact, case-sensitive match on four keys; any other key is treated as a general attribute.
     */
    private static boolean isPhoneAttribute(String key) {
        return key.equals("homePhone") 
            || key.equals("mobile") 
            || key.equals("phone")
            || key.equals("telephoneNumber");
    }

    private static void addEmailField(SessionInfo sessionInfo, List<ContactField> fields) {
        if (!TextUtils.isEmpty(sessionInfo.getEmail()))
            fields.add(new ContactField("nm_email", sessionInfo.getEmail()));
    }
    
    public String getValue() {
        return value;
    }

    /**
     * Falls back to the raw key, so unrecognised attributes still show a label. Matching is
     * case-sensitive: "Title" is mapped but "title" is not.
     */
    public String getLabel(Resources resources) {
        String result = key;

        if (key.equals("nm_email"))
            result = resources.getString(R.string.email);
        else if (key.equals("company"))
            result = resources.getString(R.string.company);
        else if (key.equals("L"))
            result = resources.getString(R.string.location);
        else if (key.equals("OU"))
            result = resources.getString(R.string.OU);
        else if (key.equals("workforceID"))
            result = resources.getString(R.string.workforceId);
        else if (key.equals("personalTitle"))
            result = resources.getString(R.string.personalTitle);
        else if (key.equals("Title"))
            result = resources.getString(R.string.title);
        else if (key.equals("homePhone"))
            result = resources.getString(R.string.homePhone);
        else if (key.equals("mobile")) 
            result = resources.getString(R.string.mobile);
        else if (key.equals("phone"))
            result = resources.getString(R.string.phone);
        else if (key.equals("telephoneNumber")) 
            result = resources.getString(R.string.telephone);
        else if (key.equals("firstName")) 
            result = resources.getString(R.string.first_name);
        else if (key.equals("lastName")) 
            result = resources.getString(R.string.last_name);
        else if (key.equals("fullName")) 
            result = resources.getString(R.string.full_name);
        
        return result;
    }
}
