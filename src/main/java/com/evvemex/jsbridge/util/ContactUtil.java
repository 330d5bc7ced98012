package com.evvemex.jsbridge.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contacts as pages get them: a map with the "name" and the "phone" number of a phone row.
 */
public class ContactUtil {
    private static final String[] PROJECTION = {
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER};

    /**
     * The phone row that the contact picker returned; null when it is gone.
     */
    public static Map<String, Object> getContactByUri(Context context, Uri uri) {
        List<Map<String, Object>> contacts = query(context, uri);
        return contacts.isEmpty() ? null : contacts.get(0);
    }

    /**
     * Every contact's phone row: a contact with two numbers comes twice.
     */
    public static List<Map<String, Object>> getContacts(Context context) {
        return query(context, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
    }

    private static List<Map<String, Object>> query(Context context, Uri uri) {
        List<Map<String, Object>> contacts = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(uri, PROJECTION, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Map<String, Object> contact = new HashMap<>();
                contact.put("name", cursor.getString(0));
                contact.put("phone", cursor.getString(1));
                contacts.add(contact);
            }
            cursor.close();
        }
        return contacts;
    }
}
