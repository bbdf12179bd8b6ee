/*
 * Registers a server function and calls it through callFunctionInBackground, then checks the
 * decoded result and the error path. call collects the result and the error in a Result.
 */
package com.teltavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.teltavo.callback.FunctionCallback;
import com.teltavo.exception.LASException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** J15: LASCloudManager.callFunctionInBackground. */
public class CloudFunctionTest extends SdkTestBase {

    static Result<Object> call(String name, Map<String, ?> params) {
        final Result<Object> r = new Result<>();
        LASCloudManager.callFunctionInBackground(name, params, new FunctionCallback<Object>() {
            @Override
            public void done(Object result, LASException e) {
                r.set(result, e);
            }
        });
        return r;
    }

    @Test
    public void callbackGetsTheDecodedResult() {
        server.registerFunction("greet", params -> {
            Map<String, Object> out = new HashMap<>();
            out.put("greeting", "hi " + params.get("name"));
            // A mixed list: 1 must come back as an integer and 2.5 as a double for the equals
            // below.
            out.put("numbers", Arrays.asList(1, 2.5));
            // The object passed in is returned and must decode back to a LASObject of class
            // "_User" with the same id.
            out.put("owner", params.get("friend"));
            return out;
        });
        Map<String, Object> params = new HashMap<>();
        params.put("name", "ann");
        params.put("friend", LASObject.createWithoutData(LASUser.class, "u2"));

        Map<?, ?> result = (Map<?, ?>) call("greet", params).get();
        assertEquals("hi ann", result.get("greeting"));
        assertEquals(Arrays.asList(1, 2.5), result.get("numbers"));
        LASObject owner = (LASObject) result.get("owner");
        assertEquals("_User", owner.getClassName());
        assertEquals("u2", owner.getObjectId());
    }

    @Test
    public void unregisteredFunctionReachesCallbackAsError() {
        // Calling a name with no registered function gives code 141 and no value.
        Result<Object> missing = call("nothing", Collections.singletonMap("a", 1));
        assertEquals(141, missing.error().getCode());
        assertNull(missing.value);
    }
}
