/*
 * Mutable holder for one contact's calendar entry, filled either by the four-argument constructor
 * (id, name, birthday string, image URL) or field by field through setters after the empty
 * constructor. The next-birthday age, date and weekday, the display string and the note are all
 * plain strings stored exactly as given, so any computing or formatting happens in callers. Three
 * flags carry declared defaults: not an anniversary, has a contact card, and not a placeholder.
 * There is no validation: every setter accepts null.
 */
package com.ixbeza.birthdayCalendar.Free.businessobjects;

public class Contact {
    private String contactId;
    private String contactName;
    private String contactBirthday;
    private String contactImageUrl;
    /**
     * Has no initializer, so it starts false whichever constructor is used.
     */
    private boolean isSlideRight;
    private String nextBirthdayAge;
    private String nextBirthdayDate;
    private String nextBirhtdayWeekday;
    private String contactBirhtdayString;
    private String eventNote;
    /**
     * Defaults to false, so an entry counts as a birthday unless setAnniversary(true) is called.
     */
    private boolean isAnniversary = false;
    
    /**
     * Starts true; callers must clear it for entries that have no contact card.
     */
    private boolean hasContactCard = true;
    /**
     * Starts false, so only entries explicitly marked with setPlaceholder(true) report as
     * placeholders.
     */
    private boolean placeholder = false;
    
    /**
     * Sets only the four identity fields; the next-birthday fields, the birthday string and the
     * note stay null until their setters run.
     */
    public Contact(String contactId, String contactName, String contactBirthday, String contactImageUrl) {
        this.contactId = contactId;
        this.contactName = contactName;
        this.contactBirthday = contactBirthday;
        this.contactImageUrl = contactImageUrl;
    }
    
    /**
     * Leaves every string null and every flag at its declared default.
     */
    public Contact(){};

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactBirthday() {
        return contactBirthday;
    }

    public void setContactBirthday(String contactBirthday) {
        this.contactBirthday = contactBirthday;
    }

    public String getContactImageUrl() {
        return contactImageUrl;
    }

    public void setContactImageUrl(String contactImageUrl) {
        this.contactImageUrl = contactImageUrl;
    }

    public boolean isSlideRight() {
        return isSlideRight;
    }

    public void setSlideRight(boolean isSlideRight) {
        this.isSlideRight = isSlideRight;
    }

    public String getNextBirthdayAge() {
        return nextBirthdayAge;
    }

    public void setNextBirthdayAge(String nextBirthdayAge) {
        this.nextBirthdayAge = nextBirthdayAge;
    }

    public String getNextBirthdayDate() {
        return nextBirthdayDate;
    }

    public void setNextBirthdayDate(String nextBirthdayDate) {
        this.nextBirthdayDate = nextBirthdayDate;
    }

    public String getNextBirhtdayWeekday() {
        return nextBirhtdayWeekday;
    }

    public void setNextBirhtdayWeekday(String nextBirhtdayWeekday) {
        this.nextBirhtdayWeekday = nextBirhtdayWeekday;
    }

    public String getContactBirhtdayString() {
        return contactBirhtdayString;
    }

    public void setContactBirhtdayString(String contactBirhtdayString) {
        this.contactBirhtdayString = contactBirhtdayString;
    }
    
    public String getEventNote() {
        return eventNote;
    }

    public void setEventNote(String eventNote) {
        this.eventNote = eventNote;
    }

    public boolean isAnniversary() {
        return isAnniversary;
    }

    public void setAnniversary(boolean isAnniversary) {
        this.isAnniversary = isAnniversary;
    }
    
    public boolean isHasContactCard() {
        return hasContactCard;
    }

    public void setHasContactCard(boolean hasContactCard) {
        this.hasContactCard = hasContactCard;
    }

    public boolean isPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(boolean placeholder) {
        this.placeholder = placeholder;
    }
}
