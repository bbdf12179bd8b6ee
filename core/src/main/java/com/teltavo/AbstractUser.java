/*
 * Declares what a concrete user type must supply beyond LASObject: replacing or merging its state
 * from JSON and saving it, and finding dirty objects.
 */
package com.teltavo;

import org.json.JSONObject;

abstract public class AbstractUser extends LASObject{

    public abstract void replaceAndSaveCurrent(JSONObject json);

    public abstract void mergeAndSaveCurrent(JSONObject json);

    public abstract void findDirtyObjects(boolean data);


}
