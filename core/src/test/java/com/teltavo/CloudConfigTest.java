/*
 * Checks cloud config reads and key observers against values set on the server. get returns the
 * config delivered to its callback. refresh asks for a key together with a marker whose value
 * changes each time, then waits for the marker's observer, which shows the reply was handled.
 * Tests read the config first, so later refreshes compare against known values. After each test,
 * observers and the current config are cleared.
 */
package com.teltavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.teltavo.callback.ConfigCallback;
import com.teltavo.callback.ValueChangedCallback;
import com.teltavo.exception.LASException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** J16: cloud config. */
public class CloudConfigTest extends SdkTestBase {

    @After
    public void forgetConfig() {
        LASCloudConfigManager.removeAllObservers();
        LASCloudConfig.clearCurrent();
    }

    private static LASCloudConfig get() {
        final Result<LASCloudConfig> r = new Result<>();
        LASCloudConfigManager.getInBackground(new ConfigCallback() {
            @Override
            public void done(LASCloudConfig config, LASException e) {
                r.set(config, e);
            }
        });
        return r.get();
    }

    /** Records the value of key each time the observer is called. */
    private static ValueChangedCallback recorder(final String key, final List<Object> calls) {
        return new ValueChangedCallback() {
            @Override
            public void done(LASCloudConfig value) {
                // get(key, null) records null when the key is absent, as after a removal.
                calls.add(value.get(key, null));
            }
        };
    }

    /** Refreshes the key, then waits until the reply is handled (a marker key's observer). */
    private void refresh(String key) {
        final List<Object> marker = new ArrayList<>();
        LASCloudConfigManager.observeKeyInBackground("marker", recorder("marker", marker));
        // nanoTime makes the marker differ on every call, so its observer fires on each refresh
        // even though observers fire only on a change.
        server.setConfig("marker", System.nanoTime());
        // The key and the marker share one refresh, so once the marker is seen the key's change
        // has been handled too.
        LASCloudConfigManager.refreshKeysInBackground(Arrays.asList(key, "marker"));
        waitFor(() -> !marker.isEmpty());
        // Removing the marker's observers keeps them from piling up over repeated refreshes.
        LASCloudConfigManager.removeObservers("marker");
    }

    @Test
    public void getObserveAndRefresh() {
        server.setConfig("greeting", "hello");
        server.setConfig("limit", 3);
        LASCloudConfig config = get();
        assertEquals("hello", config.getString("greeting", null));
        assertEquals(3, config.getInt("limit", 0));
        assertEquals(3, LASCloudConfig.getCurrentCloudConfig().getInt("limit", 0));

        List<Object> calls = new ArrayList<>();
        ValueChangedCallback observer = recorder("greeting", calls);
        LASCloudConfigManager.observeKeyInBackground("greeting", observer);
        server.setConfig("greeting", "bonjour");
        refresh("greeting");
        assertEquals(Collections.singletonList("bonjour"), calls);
        assertEquals("bonjour", LASCloudConfig.getCurrentCloudConfig().getString("greeting", null));

        LASCloudConfigManager.removeObserver("greeting", observer);
        server.setConfig("greeting", "hola");
        refresh("greeting");
        // After removeObserver, the change to "hola" reaches no one.
        assertEquals(1, calls.size());
    }

    @Test
    public void observerCalledOncePerChange() {
        server.setConfig("greeting", "hello");
        get();
        List<Object> calls = new ArrayList<>();
        LASCloudConfigManager.observeKeyInBackground("greeting", recorder("greeting", calls));

        // The server value is unchanged, so the refresh calls no observer.
        refresh("greeting");
        assertEquals(0, calls.size());
        server.setConfig("greeting", "bonjour");
        refresh("greeting");
        // The second refresh finds no change, so there is still one call.
        refresh("greeting");
        assertEquals(Collections.singletonList("bonjour"), calls);

        // A null removes the key: the observer is called once with null, and the current config no
        // longer holds it.
        server.setConfig("greeting", null);
        refresh("greeting");
        refresh("greeting");
        assertEquals(Arrays.asList("bonjour", null), calls);
        assertNull(LASCloudConfig.getCurrentCloudConfig().get("greeting", null));
    }

    @Test
    public void observersRemoveThemselvesWhenCalled() {
        server.setConfig("greeting", "hello");
        get();
        final List<Object> calls = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            LASCloudConfigManager.observeKeyInBackground("greeting", new ValueChangedCallback() {
                @Override
                public void done(LASCloudConfig value) {
                    calls.add(value.get("greeting", null));
                    // Each observer removes itself during its own call; the other is still called,
                    // and after that neither is.
                    LASCloudConfigManager.removeObserver("greeting", this);
                }
            });
        }
        server.setConfig("greeting", "bonjour");
        refresh("greeting");
        assertEquals(Arrays.asList("bonjour", "bonjour"), calls);
        server.setConfig("greeting", "hola");
        refresh("greeting");
        assertEquals(2, calls.size());
    }
}
