/*
 * Holds read and write grants for users, roles and the public as a JSON map from a key to flags,
 * e.g. {"*":{"read":true}}. Setters change flags through setPermission, getters read them through
 * getPermission, and fromJson and toJson convert from and to that map. A transient, auth-linked
 * user is stored under the placeholder key *unresolved until resolveUnresolvedUser moves its
 * grants to its object id. Static state holds a default ACL and, when asked for, a copy of it that
 * also grants the current user access.
 */
package com.teltavo;

import android.text.TextUtils;

import com.teltavo.exception.LASExceptionHandler;
import com.teltavo.utils.Validator;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Permission
 *
 */
public class LASACL {

    /**
     * Static defaults used across all objects; setDefaultACL replaces them and also discards the
     * cached copy for the current user.
     */
    private static LASACL defaultACL;
    private static boolean useDefaultForCurrentUser;

    private static LASACL currentUserACL;
    private static WeakReference<LASUser> currentUserRef;

    /**
     * Stores a copy, so later edits to acl do not change the default; null clears it. Clearing
     * currentUserACL and currentUserRef makes getCurrentACL rebuild the user copy.
     */
    public static void setDefaultACL(LASACL acl, boolean accessForCurrentUser) {
        currentUserACL = null;
        currentUserRef = null;

        if (acl != null) {
            defaultACL = acl.copy();
            defaultACL.setShared(true);
            useDefaultForCurrentUser = accessForCurrentUser;
        } else {
            defaultACL = null;
        }
    }

    /**
     * The user copy is rebuilt only when the current user differs from the one last recorded. That
     * user is held through a weak reference, so the cached ACL does not keep an old user alive.
     */
    static LASACL getCurrentACL() {
        if (useDefaultForCurrentUser && defaultACL != null) {
            LASUser currentUser = currentUserRef == null ? null : currentUserRef.get();

            // When resolveCurrentUser(false) gives null, the plain default is returned with no
            // user grant added.
            if (LASUser.resolveCurrentUser(false) == null) {
                return defaultACL;
            }

            if (currentUser != LASUser.getCurrentUser()) {
                currentUserACL = defaultACL.copy();
                currentUserACL.setShared(true);

                currentUserACL.setReadAccess(LASUser.getCurrentUser(), true);
                currentUserACL.setWriteAccess(LASUser.getCurrentUser(), true);
                currentUserRef = new WeakReference<LASUser>(LASUser.getCurrentUser());
            }

            return currentUserACL;
        } else {
            return defaultACL;
        }
    }

    /**
     * Set only on the static default and its per-user copies; ACLs made by callers start unshared.
     */
    private boolean shared;

    /**
     * Maps a user id, role:name, * or *unresolved to an object with read and/or write set to true.
     * A key left with no flags is removed, so a missing key means denied.
     */
    private JSONObject permissions;
    private LASUser unresolvedUser;


    /**
     * Deep-copies permissions by reparsing their text; the unresolved user reference is shared
     * with the copy, and the shared flag is not copied.
     */
    LASACL copy() {
        LASACL acl = new LASACL();

        try {
            acl.permissions = new JSONObject(permissions.toString());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        acl.unresolvedUser = unresolvedUser;
        return acl;
    }

    private void setShared(boolean shared) {
        this.shared = shared;
    }

    boolean isShared() {
        return shared;
    }

    public LASACL() {
        permissions = new JSONObject();
    }

    public LASACL(LASUser owner) {
        this();
        setReadAccess(owner, true);
        setWriteAccess(owner, true);
    }

    /**
     * Returns a separate copy, so edits to the result do not change this ACL.
     */
    public JSONObject toJson() {
        try {
            return new JSONObject(this.permissions.toString());
        } catch (JSONException e) {
            throw LASExceptionHandler.encodeJsonError("Permission", e);
        }
    }

    public void setWriteAccess(String userObjectId, boolean allowed) {
        if (TextUtils.isEmpty(userObjectId)) {
            throw new IllegalArgumentException("cannot setWriteAccess for null userId");
        }
        setPermission("write", userObjectId, allowed);
    }

    /**
     * A transient, auth-linked user is recorded under *unresolved and becomes the tracked
     * unresolvedUser; any other user needs a non-empty object id.
     */
    public void setWriteAccess(LASUser user, boolean allowed) {
        if (user.isTransient() && user.isAuthDataLinked()){
            setUnresolvedWriteAccess(user, allowed);
        } else {
            if (TextUtils.isEmpty(user.getObjectId())) {
                throw new IllegalArgumentException("cannot setWriteAccess for a user with null id");
            }

            setWriteAccess(user.getObjectId(), allowed);
        }

    }

    /**
     * A transient auth-linked user other than the tracked unresolved one reads as having no
     * access; a saved user is looked up by its id, as the setter stores it.
     */
    public boolean getWriteAccess(LASUser user) {
        // A transient, auth-linked user other than the tracked unresolved one reads as having no
        // access; a saved user is looked up by its id.
        if (user == unresolvedUser) {
            return getWriteAccess("*unresolved");
        }

        if (user.isTransient() && user.isAuthDataLinked()){
            return false;
        } else {
            if (TextUtils.isEmpty(user.getObjectId())) {
                throw new IllegalArgumentException("cannot getWriteAccess for a user with null id");
            }

            return getWriteAccess(user.getObjectId());
        }

    }


    public void setReadAccess(String userObjectId, boolean allowed) {
        if (TextUtils.isEmpty(userObjectId)) {
            throw new IllegalArgumentException("cannot setReadAccess for null userId");
        }
        setPermission("read", userObjectId, allowed);
    }


    public void setReadAccess(LASUser user, boolean allowed) {
        if (user.isTransient() && user.isAuthDataLinked()){
            setUnresolvedReadAccess(user, allowed);
        } else {
            if (TextUtils.isEmpty(user.getObjectId())) {
                throw new IllegalArgumentException("cannot setReadAccess for a user with null id");
            }

            setReadAccess(user.getObjectId(), allowed);
        }


    }

    private void setUnresolvedReadAccess(LASUser user, boolean allowed) {
        setUnresolvedUser(user);
        setReadAccess("*unresolved", allowed);
    }

    private void setUnresolvedWriteAccess(LASUser user, boolean allowed) {
        setUnresolvedUser(user);
        setWriteAccess("*unresolved", allowed);
    }

    /**
     * Only one unresolved user is tracked, so switching to a different one drops the grants
     * recorded for the previous one.
     */
    private void setUnresolvedUser(LASUser user) {
        if (unresolvedUser != user) {
            permissions.remove("*unresolved");
            unresolvedUser = user;
        }
    }

    /**
     * Moves the *unresolved grants to the user's current object id and stops tracking the user; a
     * call for any other user does nothing.
     */
    void resolveUnresolvedUser(LASUser user) {
        if (user != unresolvedUser) {
            return;
        }

        try {
            if (permissions.has("*unresolved")) {
                permissions.put(user.getObjectId(), permissions.get("*unresolved"));
                permissions.remove("*unresolved");
            }
            unresolvedUser = null;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    boolean hasUnresolvedUser() {
        return unresolvedUser != null;
    }


    public boolean getReadAccess(LASUser user) {
        if (user == unresolvedUser) {
            return getReadAccess("*unresolved");
        }

        if (user.isTransient() && user.isAuthDataLinked()){
            return false;
        } else {
            if (TextUtils.isEmpty(user.getObjectId())) {
                throw new IllegalArgumentException("cannot getReadAccess for a user with null id");
            }

            return getReadAccess(user.getObjectId());
        }

    }

    public boolean getReadAccess(String userObjectId) {
        if (TextUtils.isEmpty(userObjectId)) {
            throw new IllegalArgumentException("cannot getReadAccess for null id");
        }
        return getPermission("read", userObjectId);
    }

    public boolean getWriteAccess(String userObjectId) {
        if (TextUtils.isEmpty(userObjectId)) {
            throw new IllegalArgumentException("cannot getWriteAccess for null id");
        }
        return getPermission("write", userObjectId);
    }

    /**
     * Role grants are kept under role:<name>, e.g. role Admin is looked up at key role:Admin.
     */
    public boolean getRoleReadAccess(String role) {
        return getReadAccess("role:" + role);
    }

    public boolean getRoleReadAccess(LASRole role) {
        validateRole(role);
        return getRoleReadAccess(role.getName());
    }


    public boolean getRoleWriteAccess(LASRole role) {
        validateRole(role);
        return getRoleWriteAccess(role.getName());
    }

    public void setRoleReadAccess(String role, boolean allowed) {
        Validator.assertNotNull(role, "Role name", false);
        setReadAccess("role:" + role, allowed);
    }

    public boolean getRoleWriteAccess(String role) {
        return getWriteAccess("role:" + role);
    }

    /**
     * A role must have an object id before it can be used, even though the grant itself is keyed
     * by the role's name.
     */
    private static void validateRole(LASRole role) {
        if (TextUtils.isEmpty(role.getObjectId())) {
            throw new IllegalArgumentException("Roles must be saved to the server before they can be used in an ACL.");
        }
    }

    public void setRoleReadAccess(LASRole role, boolean allowed) {
        validateRole(role);
        setRoleReadAccess(role.getName(), allowed);
    }

    public void setRoleWriteAccess(LASRole role, boolean allowed) {
        validateRole(role);
        setRoleWriteAccess(role.getName(), allowed);
    }


    public void setRoleWriteAccess(String role, boolean allowed) {
        Validator.assertNotNull(role, "Role name", false);
        setWriteAccess("role:" + role, allowed);
    }

    public void setPublicReadAccess(boolean allowed) {
        setReadAccess("*", allowed);
    }

    public boolean getPublicReadAccess() {
        return getReadAccess("*");
    }

    public void setPublicWriteAccess(boolean allowed) {
        setWriteAccess("*", allowed);
    }

    public boolean getPublicWriteAccess() {
        return getWriteAccess("*");
    }

    /**
     * Revoking a flag the key does not have changes nothing. Revoking the last flag removes the
     * key, e.g. {"u1":{"read":true}} with read revoked becomes {}.
     */
    private void setPermission(String permissionName, String userObjectId, boolean allowed) {
        try {
            JSONObject data = this.permissions.optJSONObject(userObjectId);
            if (data == null) {
                if (!allowed) {
                    return;
                }
                data = new JSONObject();
                this.permissions.put(userObjectId, data);
            }

            if (allowed) {
                data.put(permissionName, true);
            } else {
                data.remove(permissionName);
                if (data.length() == 0) {
                    this.permissions.remove(userObjectId);
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException("JSON failure with ACL: " + e.getMessage());
        }
    }


    /**
     * A missing key or a missing flag reads as false.
     */
    private boolean getPermission(String permissionName, String userObjectId) {
        try {
            JSONObject data = this.permissions.optJSONObject(userObjectId);
            if (data == null) {
                return false;
            }
            return data.has(permissionName) && data.getBoolean(permissionName);
        } catch (JSONException e) {
            throw new RuntimeException("JSON failure with ACL: " + e.getMessage());
        }
    }

    /**
     * Each key must map to an object whose keys are only read or write, or an exception is thrown.
     * Each flag found is stored as true, whatever its value.
     */
    static LASACL fromJson(JSONObject json) {
        LASACL acl = new LASACL();

        @SuppressWarnings("unchecked") // org.json does not do generics.
        Iterator<String> userIt = json.keys();

        while (userIt.hasNext()) {
            String userOrRole = userIt.next();
            JSONObject data;
            try {
                data = json.getJSONObject(userOrRole);
            } catch (JSONException e) {
                throw LASExceptionHandler.encodeJsonError("ACL", e);
            }

            @SuppressWarnings("unchecked") // org.json does not do generics.
            Iterator<String> permIt = data.keys();

            while (permIt.hasNext()) {
                String name = permIt.next();
                if ("read".equals(name) || "write".equals(name)) {
                    acl.setPermission(name, userOrRole, true);
                } else {
                    throw new RuntimeException("Tried to create an ACL with an invalid permission type.");
                }
            }
        }

        return acl;
    }

}
