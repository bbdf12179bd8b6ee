package com.teltavo;

import com.teltavo.callback.ConfigCallback;
import com.teltavo.callback.ValueChangedCallback;
import com.teltavo.exception.LASException;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import unnamed.CloudConfigRequest;

/**
 * This class handles fetch LASCloudConfig object from the server. It provides the
 * function of notifying the client when there are the value/key changes on the
 * server and also checks in the background thread if server values have
 * changed.
 *
 */
public final class LASCloudConfigManager {

  /**
   * One registry shared by every key and caller.
   */
  private static final ChangeObservers observers = new ChangeObservers();

  private LASCloudConfigManager() {
  }

  /**
   * Gets the latest LASCloudConfig object from the server in the background. An optional callback
   * can be provided to be notified when the fetch has completed.
   *
   * @param callback
   *          Optional callback to be called when the fetch has completed.
   */
  public static void getInBackground(final ConfigCallback callback) {
    // The config is saved, and so becomes current, only when the fetch succeeds. The callback runs
    // either way, after the save.
    new CloudConfigRequest().fetchInBackground(new ConfigCallback() {
      @Override
      public void done(LASCloudConfig config, LASException e) {
        if (e == null) {
          LASCloudConfig.saveToDisk(config);
        }
        if (callback != null) {
          callback.internalDone(config, e);
        }
      }
    });
  }

  /**
   * Same as {@link #getInBackground(ConfigCallback)} with a null callback.
   *
   */
  public static void getInBackground() {
    getInBackground(null);
  }

  /**
   * Adds an observer to a key. When there is a change in the value of a key, all the observers to
   * the key will be executed.
   *
   * @param key
   *          The key of the parameter in the config to be observed.
   * @param callback
   *          The code to execute when a key has changed value.
   */
  public static void observeKeyInBackground(String key, ValueChangedCallback callback) {
    observers.addObserver(key, callback);
  }

  /**
   * Removes a callback from a key.
   *
   * @param key
   *          The key of the parameter in the config to be observed.
   * @param callback
   *          The code to execute when a key has changed value to be removed.
   */
  public static void removeObserver(String key, ValueChangedCallback callback) {
    observers.removeObserver(key, callback);
  }

  /**
   * Removes all the observers of a key.
   *
   * @param key
   *          The key of the parameter in the config to be observed.
   */
  public static void removeObservers(String key) {
    observers.removeKeyObservers(key);
  }

  /**
   * Removes all the observers from all the keys.
   */
  public static void removeAllObservers() {
    observers.clearAll();
  }

  /**
   * Checks for new values in a background thread. You can observe the changes through
   * {@link #observeKeyInBackground(String, ValueChangedCallback)}
   */
  public static void refreshKeysInBackground() {
    // This is a read-only live view of the registry. Keys added or removed before the fetch
    // finishes change what mergeChanges compares.
    Set<String> keys = observers.getObservedKeys();
    if (keys.isEmpty()) {
      return;
    }
    refreshKeysInBackground(keys);
  }

  /**
   * Checks for new values in a background thread for the provided keys. You can observe the changes
   * through {@link #observeKeyInBackground(String, ValueChangedCallback)}
   *
   * @param keys
   *          The keys to check for changes.
   */
  public static void refreshKeysInBackground(final Collection<String> keys) {
    if (keys.isEmpty()) {
      return;
    }
    new CloudConfigRequest(keys).fetchInBackground(new ConfigCallback() {
      @Override
      public void done(LASCloudConfig newCloudConfig, LASException e) {
        // Fetch errors are dropped. No observer is told.
        if (e != null) {
          return;
        }
        // Checked again here because observers may all have been removed while the fetch was
        // running.
        if (observers.hasNoObservers()) {
          return;
        }
        LASCloudConfig oldCloudConfig = LASCloudConfig.getCurrentCloudConfig();
        Map<String, Object> changes = LASCloudConfig.mergeChanges(oldCloudConfig, newCloudConfig,
                keys);
        if (changes != null && !changes.isEmpty()) {
          // Saved before notifying, so the disk and current match what observers receive.
          LASCloudConfig.saveToDisk(oldCloudConfig);
          for (Map.Entry<String, Object> entry : changes.entrySet()) {
            // Each observer gets the whole merged config, not only the changed value.
            observers.notifyObservers(entry.getKey(), oldCloudConfig);
          }
        }
      }

    });
  }

  /**
   * Gets the observers registered for config keys.
   *
   * @return The shared {@code ChangeObservers}.
   */
  public static ChangeObservers getObservers() {
    return observers;
  }

  /**
   * This class manages observers for LASCloudConfig updates.
   *
   */
  public static class ChangeObservers {

    /**
     * removeObserver drops a key once its set is empty, so hasNoObservers means no callbacks are
     * left.
     */
    private Map<String, Set<ValueChangedCallback>> callbacksByKey;

    private ChangeObservers() {
      callbacksByKey = new ConcurrentHashMap<>();
    }

    /**
     * A callback added twice for the same key is kept once, because the set ignores duplicates.
     * The sets are copy-on-write, so an observer may add or remove observers from its callback.
     */
    public synchronized void addObserver(String key, ValueChangedCallback callback) {
      if (callbacksByKey.containsKey(key)) {
        callbacksByKey.get(key).add(callback);
      } else {
        Set<ValueChangedCallback> observingSet = new CopyOnWriteArraySet<>();
        observingSet.add(callback);
        callbacksByKey.put(key, observingSet);
      }
    }

    public synchronized void removeObserver(String key, ValueChangedCallback callback) {
      if (callbacksByKey.containsKey(key)) {
        callbacksByKey.get(key).remove(callback);
        if (callbacksByKey.get(key).size() == 0) {
          removeKeyObservers(key);
        }
      }
    }

    public synchronized void removeKeyObservers(String key) {
      callbacksByKey.remove(key);
    }

    public boolean hasNoObservers() {
      return callbacksByKey.isEmpty();
    }

    public void clearAll() {
      callbacksByKey.clear();
    }

    public Set<String> getObservedKeys() {
      return Collections.unmodifiableSet(callbacksByKey.keySet());
    }

    public void notifyObservers(String key, LASCloudConfig cloudConfig) {
      // Read once: another thread may remove the key after a containsKey check
      Set<ValueChangedCallback> callbacks = callbacksByKey.get(key);
      if (callbacks != null) {
        for (ValueChangedCallback callback : callbacks) {
          callback.internalDone(cloudConfig, null);
        }
      }
    }
  }
}
