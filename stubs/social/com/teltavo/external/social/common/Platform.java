/* Small replacement of the bundled social sign-in library: the base of the outside sign-in services. */
package com.teltavo.external.social.common;

import org.json.JSONObject;

/**
 * An outside sign-in service as seen by its provider.
 */
public abstract class Platform {

    /** Answer of a request sent to the service after sign-in. */
    public interface SignRequestCallback {
        void done(JSONObject response, Exception e);
    }

    /** True while the service holds a usable sign-in. */
    public abstract boolean isAuthorized();
}
