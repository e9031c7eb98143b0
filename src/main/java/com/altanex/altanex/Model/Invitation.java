/*
 * Carries exactly Contact's fields and adds nothing. The separate type marks the contact as one to
 * invite, with its stat read as the invite status.
 */
package com.altanex.altanex.Model;

/**
 * A non-member contact that can be invited; its stat is the invite status.
 */
public class Invitation extends Contact {

    public Invitation(int id, String name, String phone, String photo, int stat) {
        super(id, name, phone, photo, stat);
    }
}
