package common;

import java.util.ArrayList;

/**
 * Recipients of one SMS send, as parallel lists: the contact names, their phone numbers and the
 * text for each.
 */
public class SmsBatch {

    private ArrayList<String> contactNames;
    private ArrayList<String> phoneNumbers;
    private ArrayList<String> texts;

    /**
     * The lists are stored, not copied; index i of each belongs to one recipient, so they must
     * stay the same length.
     */
    public SmsBatch(ArrayList<String> contactNames, ArrayList<String> phoneNumbers, ArrayList<String> texts) {
        this.contactNames = contactNames;
        this.phoneNumbers = phoneNumbers;
        this.texts = texts;
    }

    public ArrayList<String> getContactNames() {
        return contactNames;
    }

    public ArrayList<String> getPhoneNumbers() {
        return phoneNumbers;
    }

    public ArrayList<String> getTexts() {
        return texts;
    }
}
