/*
 * An immutable value for one row of the local contact table: it is set once through the
 * constructor and read through getters.
 */
package com.altanex.altanex.Model;

/**
 * A contact from the local table: its row id, name, phone, picture and sync status.
 */
public class Contact {
    private int id;
    private String name;
    private String phone;
    private String photo;
    /**
     * Kept as the raw integer from the table; nothing in this class interprets it.
     */
    private int stat;

    public Contact(int id, String name, String phone, String photo, int stat) {
        this.id = id;
        this.name = name;
        this.phone = phone;
        this.photo = photo;
        this.stat = stat;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getPhoto() {
        return photo;
    }

    public int getStat() {
        return stat;
    }
}
