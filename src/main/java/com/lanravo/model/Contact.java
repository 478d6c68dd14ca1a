package com.lanravo.model;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.List;

/**
 * A contact from the device's address book, as it is sent to the JS side.
 */
public class Contact {

    private String id;
    private String displayName;
    private String firstName;
    private String lastName;
    private String[] phones;
    private String[] emails;

    /**
     * Phones and emails may be null when the contact has none.
     */
    public static Contact createContact(String displayName, String firstName, String lastName,
                                        String[] phones, String[] emails, String id) {
        // Phones and emails are kept as given, null included.
        Contact contact = new Contact();
        contact.displayName = displayName;
        contact.firstName = firstName;
        contact.lastName = lastName;
        contact.phones = phones;
        contact.emails = emails;
        contact.id = id;
        return contact;
    }

    /**
     * The list must not be null; contacts keep their order.
     */
    public static WritableArray asWritableArray(List<Contact> contacts) {
        WritableArray array = Arguments.createArray();
        for (Contact contact : contacts) {
            array.pushMap(contact.asWritableMap());
        }
        return array;
    }

    private WritableMap asWritableMap() {
        WritableMap map = Arguments.createMap();
        // Snake-case keys, as the JS side reads them.
        map.putString("id", id);
        map.putString("display_name", displayName);
        map.putString("first_name", firstName);
        map.putString("last_name", lastName);
        map.putArray("phones", asWritableArray(phones));
        map.putArray("emails", asWritableArray(emails));
        return map;
    }

    // A missing list goes out as an empty array, so JS need not test for null.
    private static WritableArray asWritableArray(String[] values) {
        WritableArray array = Arguments.createArray();
        if (values != null) {
            // Values keep their order.
            for (String value : values) {
                array.pushString(value);
            }
        }
        return array;
    }
}
