/*
 * Roles are read through LASObject's getters; getName reads the "name" field as a string.
 */
package com.teltavo;

/**
 * A named group of users, stored in class "_Role". An ACL grants access to a role under
 * "role:" plus its name.
 */
@LASClassName("_Role")
public class LASRole extends LASObject {

    public LASRole() {
        super();
    }

    public String getName() {
        return getString("name");
    }
}
