/*
 * Checks LASParamManager's parameter lookup against rows seeded into the server's _Parameter class
 * before each test. Each row has a key, a value, a version and an optional locale. The tests
 * observe parameters for a version and locale, then read the kept values through LASParam.getValue
 * and getCurrentLASParams, including after the SDK is initialised again with the server stopped.
 */
package com.teltavo;

import static org.junit.Assert.assertEquals;

import com.teltavo.callback.ObserveCallback;
import com.teltavo.exception.LASException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

/** J17: LASParamManager.observeLASParamInBackground, LASParam.getValue and getCurrentLASParams. */
public class ParamTest extends SdkTestBase {

    @Before
    public void seedParams() {
        // The seeded locales differ in case (US, us, fr) and the expectations treat them
        // case-insensitively; color has no locale and is returned for both us and fr at version
        // 1.0.
        param("greeting", "hello", "1.0", "US");
        param("color", "red", "1.0", null);
        param("greeting", "bonjour", "1.0", "fr");
        param("old", "yes", "0.9", "us");
    }

    void param(String key, String value, String version, String locale) {
        Map<String, Object> row = new HashMap<>();
        row.put("key", key);
        row.put("value", value);
        row.put("version", version);
        if (locale != null) {
            row.put("locale", locale);
        }
        server.putObject("_Parameter", row);
    }

    static ObserveCallback into(final Result<List<LASParam>> r) {
        return new ObserveCallback() {
            @Override
            public void done(List<LASParam> params, LASException e) {
                r.set(params, e);
            }
        };
    }

    static Map<String, String> values(List<LASParam> params) {
        Map<String, String> map = new TreeMap<>();
        for (LASParam p : params) {
            map.put(p.getKey(), p.getValue());
        }
        return map;
    }

    @Test
    public void observeStoresTheAppsParams() {
        Result<List<LASParam>> r = new Result<>();
        // The manifest's version (1.0) and the device's country (us).
        LASParamManager.observeLASParamInBackground(into(r));
        // Version 1.0 with country us keeps greeting=hello and color; bonjour is for fr, and old
        // is only for version 0.9.
        assertEquals("{color=red, greeting=hello}", values(r.get()).toString());
        assertEquals("hello", LASParam.getValue("greeting", "none"));
        // old was not among the observed parameters, so the default comes back.
        assertEquals("none", LASParam.getValue("old", "none"));
    }

    @Test
    public void paramsAreFilteredByVersionAndLocale() {
        Result<List<LASParam>> r = new Result<>();
        LASParamManager.observeLASParamInBackground("0.9", "us", into(r));
        assertEquals("{old=yes}", values(r.get()).toString());
        // Only the 0.9 set was observed, so greeting falls back to the default.
        assertEquals("none", LASParam.getValue("greeting", "none"));

        // Upper-case FR matches the row seeded as fr; later observes without arguments use this
        // locale with the manifest's version.
        LASParamManager.setLocale("FR");
        Result<List<LASParam>> fr = new Result<>();
        LASParamManager.observeLASParamInBackground(into(fr));
        assertEquals("{color=red, greeting=bonjour}", values(fr.get()).toString());
        assertEquals("bonjour", LASParam.getValue("greeting", "none"));
    }

    @Test
    public void paramsAreReadBackAfterARestart() {
        Result<List<LASParam>> r = new Result<>();
        LASParamManager.observeLASParamInBackground(into(r));
        r.get();
        // With the server stopped, the values read after re-initialising can only come from what
        // the earlier observe kept on the device.
        server.stop();

        LASConfig.initialize(app, APP_ID, CLIENT_KEY);
        assertEquals("{color=red, greeting=hello}", values(LASParam.getCurrentLASParams()).toString());
        assertEquals("red", LASParam.getValue("color", "none"));
    }
}
