/*
 * A mutable bean for one person in a list returned by the server. It is filled through setters and
 * read back through getters. Besides the person's identity fields, it holds the titles and integer
 * codes for that person's contact button, including grant and decline titles. Any field that is
 * never set keeps Java's default: null for strings, 0 for ints.
 */
package com.altanex.altanex.Model;

/**
 * A person in one of the server's lists, with the contact button the list shows for them.
 */
public class WebContact {
    private int id;
    /**
     * userID is kept as a string, which is the form NetService puts in the X-CONTACT-ID header.
     */
    private String photo, name, phone, href, userID, location;
    private String buttonTitle, grantButtonTitle, declineButtonTitle;
    /**
     * Plain integers with no range check here; 0 is what an unset field reads as.
     */
    private int buttonType, buttonRequestType;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getPhoto() { return photo; }
    public void setPhoto(String photo) { this.photo = photo; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }

    public String getHref() { return href; }
    public void setHref(String href) { this.href = href; }

    public String getUserID() { return userID; }
    public void setUserID(String userID) { this.userID = userID; }

    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }

    public String getButtonTitle() { return buttonTitle; }
    public void setButtonTitle(String buttonTitle) { this.buttonTitle = buttonTitle; }

    public String getGrantButtonTitle() { return grantButtonTitle; }
    public void setGrantButtonTitle(String grantButtonTitle) { this.grantButtonTitle = grantButtonTitle; }

    public String getDeclineButtonTitle() { return declineButtonTitle; }
    public void setDeclineButtonTitle(String declineButtonTitle) { this.declineButtonTitle = declineButtonTitle; }

    public int getButtonType() { return buttonType; }
    public void setButtonType(int buttonType) { this.buttonType = buttonType; }

    public int getButtonRequestType() { return buttonRequestType; }
    public void setButtonRequestType(int buttonRequestType) { this.buttonRequestType = buttonRequestType; }
}
