package com.teltavo;

import com.teltavo.exception.LASExceptionHandler;
import com.teltavo.utils.DeviceInfo;
import com.teltavo.utils.Validator;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ForbidObjectEncoder;
import unnamed.ObjectJsonEncoder;

/**
 * Defines the configuration for a push notification.
 * <p/>
 * A <code>LASPush</code> can be sent from an app by calling
 * {@link LASPushManager#sendInBackground(LASPush)}.
 */
public class LASPush {
    /**
     * getValue() strings are the exact values written into the request JSON.
     */
    public enum PushTimeType {
        TIME("time"),
        NOW("now");

        private String value;

        PushTimeType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum ExpirationTimeType {
        TIME("time"),
        NEVER("never"),
        INTERVAL("interval");

        private String value;

        ExpirationTimeType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum ExpirationUnits {
        HOURS("hours"),
        DAYS("days");

        private String value;

        ExpirationUnits(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Recipients are chosen either by query or by channels. Each setter clears the other, and when
     * building, the query is checked first.
     */
    private Set<String> channels;
    private LASQuery<LASInstallation> query;
    private JSONObject data;

    /**
     * Only one of these is meant to be set at a time; each expiration setter nulls the other.
     * addExpirationFields checks expirationTime first.
     */
    private Long expirationTime;
    private Long expirationInterval;

    /**
     * Defaults mean "send now, never expire" until a setter changes them.
     */
    private ExpirationTimeType expirationTimeType = ExpirationTimeType.NEVER;
    private PushTimeType pushTimeType = PushTimeType.NOW;

    private ExpirationUnits expirationUnits;
    private Long pushTime;
    private Boolean pushToAndroid;
    private Boolean pushToIos;

    public void clearExpiration() {
        this.expirationTime = null;
        this.expirationInterval = null;
    }

    /**
     * Sets the Las Query to use to determine push recipients. {@link LASInstallation}
     * objects represent routing data about devices to send pushes to.
     *
     * @param query A Las Query that returns Installations.
     */
    public void setQuery(LASQuery<LASInstallation> query) {
        // Rejects null, and throws a RuntimeException for a query on any class other than
        // installations. Channels are emptied, but the set object is kept.
        Validator.assertNotNull(query, "Query", true);
        if (query.getClassName().equals(LASObject.lookupClassName(LASInstallation.class))) {
            if (channels != null) {
                channels.clear();
            }
            this.query = query;
        } else {
            throw new RuntimeException("Can only push to a query for Installations.");
        }
    }

    /**
     * Sets the data to be sent in the push.
     */
    public void setData(JSONObject data) {
        this.data = data;
    }

    /**
     * set the message
     */
    public void setMessage(String message) {
        // Stores the message under "alert", creating data if needed and keeping its other keys. A
        // later setData replaces the whole object, message included.
        if (data == null) {
            data = new JSONObject();
        }
        try {
            data.put("alert", message);
        } catch (JSONException e) {
            throw LASExceptionHandler.encodeJsonError("setMessage", e);
        }
    }

    /**
     * Configures this push to be sent to the given channel. This is an
     * alternative to giving the push a similarly-constructed query.
     *
     * @param channel The channel to use.
     */
    public void setChannel(String channel) {
        Validator.assertNotNull(channel, "Channel", false);
        // Replaces any earlier channels, and the query is dropped.
        clearChannels();
        this.channels.add(channel);
        this.query = null;
    }

    /**
     * Configures this push to be sent to any installation that registers for
     * at least one of the given channels. This is an alternative to giving the
     * push a similarly-constructed query.
     *
     * @param channels The channels to push to. Neither the collection nor its values may be null.
     */
    public void setChannels(Collection<String> channels) {
        Validator.assertNotNull(channels, "Channels", false);
        // Every value is validated before anything is cleared, so a bad entry leaves the previous
        // channels unchanged.
        for (String channel : channels) {
            Validator.assertNotNull(channel, "Channel", false);
        }
        clearChannels();
        this.channels.addAll(channels);
        this.query = null;
    }

    private void clearChannels() {
        // Creates the set lazily, so channels is non-null after any channel setter.
        if (this.channels == null) {
            this.channels = new HashSet<>();
        } else {
            this.channels.clear();
        }
    }

    public void setExpirationTime(long expirationTime, ExpirationUnits expirationUnits) {
        // Must be positive. The units are stored with it, and any interval is discarded.
        Validator.assertIsPositiveNumber(expirationTime, "expirationTime");
        this.expirationTime = expirationTime;
        this.expirationUnits = expirationUnits;

        this.expirationInterval = null;
    }

    /**
     * Sets the time interval for push time expiration. Different with expirationTime, which specifies an absolute time,
     * this time interval means the push will expire that much time later. Clears any previously set expiration time.
     *
     * @param expirationInterval The expiration interval.
     */
    public void setExpirationTimeInterval(long expirationInterval) {
        // Must be positive. Clears the absolute time and its units.
        Validator.assertIsPositiveNumber(expirationInterval, "timeInterval");
        this.expirationTime = null;
        this.expirationUnits = null;

        this.expirationInterval = expirationInterval;
    }

    /**
     * Sets the time to push. If it is not set, immediate push will be performed.
     *
     * @param pushTime The time at which the notifications should be sent.
     */
    public void setPushTime(long pushTime) {
        // Must be positive, and it switches the push from immediate to scheduled.
        Validator.assertIsPositiveNumber(pushTime, "pushTime");
        this.pushTime = pushTime;
        this.pushTimeType = PushTimeType.TIME;
    }

    /**
     * Clear the previously set push time.
     */
    public void clearPushTime() {
        this.pushTime = null;
        this.pushTimeType = PushTimeType.NOW;
    }

    /**
     * @throws java.lang.IllegalArgumentException if you try to set push targets when you are pushing to a query
     */
    @Deprecated
    public void setPushToIOS(boolean pushToIOS) {
        // Only guards against an existing query. Calling this before setQuery is not rejected.
        if (query != null) {
            throw new IllegalArgumentException("Cannot set push targets (i.e. setPushToAndroid or setPushToIOS) " +
                    "when pushing to a query");
        }
        this.pushToIos = pushToIOS;
    }

    /**
     * @throws java.lang.IllegalArgumentException if you try to set push targets when you are pushing to a query
     */
    @Deprecated
    public void setPushToAndroid(boolean pushToAndroid) {
        if (query != null) {
            throw new IllegalArgumentException("Cannot set push targets (i.e. setPushToAndroid or setPushToIOS) " +
                    "when pushing to a query");
        }
        this.pushToAndroid = pushToAndroid;
    }

    /**
     * Targets only by query, ignoring channels. Unlike toJSONObjectForSending, it adds push time,
     * the device time zone as "pushTz", and expiration fields.
     */
    public JSONObject toJSONObjectForSendingTest() {
        JSONObject params = new JSONObject();

        if (query != null) {
            JSONObject where = (JSONObject) ObjectJsonEncoder.encodeValue(query.getWhereConstraints(), ForbidObjectEncoder.getInstance());
            try {
                params.put("where", where);
            } catch (JSONException e) {
                throw LASExceptionHandler.encodeJsonError("where", e);
            }
        }
        JSONArray payloads = new JSONArray();
        addPayloadFields(payloads);

        try {
            params.put("data", payloads);
        } catch (JSONException e) {
            throw LASExceptionHandler.encodeJsonError("data", e);
        }

        addPushTimeFields(params);

        String timeZone = DeviceInfo.getTimeZone();
        try {
            params.put("pushTz", timeZone);
        } catch (JSONException e) {
            throw LASExceptionHandler.encodeJsonError("pushTz", e);
        }

        addExpirationFields(params);

        return params;
    }

    /**
     * Only "where" and "data" are written; push time and expiration settings are not included.
     * Channels become a whereContainedIn constraint on the installations' "channels" key.
     */
    public JSONObject toJSONObjectForSending() {
        JSONObject params = new JSONObject();

        if (query != null) {
            JSONObject where = (JSONObject) ObjectJsonEncoder.encodeValue(query.getWhereConstraints(), ForbidObjectEncoder.getInstance());
            try {
                params.put("where", where);
            } catch (JSONException e) {
                throw LASExceptionHandler.encodeJsonError("where", e);
            }
        } else if (channels != null) {
            LASQuery<LASInstallation> internalQuery = LASQuery.getQuery(LASInstallation.class);
            internalQuery.whereContainedIn("channels", channels);
            JSONObject where = (JSONObject) ObjectJsonEncoder.encodeValue(internalQuery.getWhereConstraints(), ForbidObjectEncoder.getInstance());

            try {
                params.put("where", where);
            } catch (JSONException e) {
                throw LASExceptionHandler.encodeJsonError("where", e);
            }
        }

        JSONArray payloads = new JSONArray();
        addPayloadFields(payloads);

        try {
            params.put("data", payloads);
        } catch (JSONException e) {
            throw LASExceptionHandler.encodeJsonError("data", e);
        }
        return params;
    }

    private void addPushTimeFields(JSONObject params) {
        // Any type other than TIME is written as "now", and pushTime is only sent for TIME.
        switch (this.pushTimeType) {
            case TIME:
                try {
                    params.put("pushTimeType", this.pushTimeType.getValue());
                } catch (JSONException e) {
                    throw LASExceptionHandler.encodeJsonError("pushTimeType", e);
                }

                try {
                    params.put("pushTime", this.pushTime);
                } catch (JSONException e) {
                    throw LASExceptionHandler.encodeJsonError("pushTime", e);
                }
                break;
            default:
                try {
                    params.put("pushTimeType", PushTimeType.NOW.getValue());
                } catch (JSONException e) {
                    throw LASExceptionHandler.encodeJsonError("pushTimeType", e);
                }
                break;
        }
    }

    private void addExpirationFields(JSONObject params) {
        if (expirationTime != null) {
            try {
                params.put("expirationTimeType", ExpirationTimeType.TIME.getValue());
            } catch (JSONException e) {
                throw LASExceptionHandler.encodeJsonError("expirationTimeType", e);
            }

            try {
                params.put("expirationTime", expirationTime);
            } catch (JSONException e) {
                throw LASExceptionHandler.encodeJsonError("expirationTime", e);
            }
        } else if (expirationInterval != null) {
            try {
                params.put("expirationTimeType", ExpirationTimeType.INTERVAL.getValue());
            } catch (JSONException e) {
                throw LASExceptionHandler.encodeJsonError("expirationTimeType", e);
            }

            try {
                params.put("expirationIntervalNum", expirationInterval);
            } catch (JSONException e) {
                throw LASExceptionHandler.encodeJsonError("expirationIntervalNum", e);
            }

            // setExpirationTimeInterval clears the units, so they are written only when set
            if (expirationUnits != null) {
                try {
                    params.put("expirationUntis", expirationUnits.getValue());
                } catch (JSONException e) {
                    throw LASExceptionHandler.encodeJsonError("expirationlUnits", e);
                }
            }
        } else {
            try {
                params.put("expirationTimeType", ExpirationTimeType.NEVER.getValue());
            } catch (JSONException e) {
                throw LASExceptionHandler.encodeJsonError("expirationTimeType", e);
            }
        }
    }

    /**
     * "data" is an array with one entry per platform. iOS entries are added before Android ones.
     */
    private void addPayloadFields(JSONArray params) {
        addIosPayload(params);
        addAndroidPayload(params);
    }

    private void addAndroidPayload(JSONArray params) {
        JSONObject androidData = new JSONObject();
        try {
            androidData.put("deviceType", "android");
        } catch (JSONException e) {
            throw LASExceptionHandler.encodeJsonError("deviceType", e);
        }

        try {
            androidData.put("messageType", "json");
        } catch (JSONException e) {
            throw LASExceptionHandler.encodeJsonError("messageType", e);
        }

        JSONObject androidValue = new JSONObject();
        // Based on the current time in milliseconds, so payloads built in different milliseconds
        // get different keys.
        try {
            androidValue.put("collapseKey", "" + System.currentTimeMillis());
        } catch (JSONException e) {
            throw LASExceptionHandler.encodeJsonError("collapseKey", e);
        }

        try {
            androidValue.put("timeToLive", 5);
        } catch (JSONException e) {
            throw LASExceptionHandler.encodeJsonError("timeToLive", e);
        }

        try {
            androidValue.put("delayWhileIdle", true);
        } catch (JSONException e) {
            throw LASExceptionHandler.encodeJsonError("delayWhileIdle", e);
        }

        try {
            // With org.json, putting a null value removes the key, so "customFields" is absent
            // when no data was set.
            androidValue.put("customFields", this.data);
        } catch (JSONException e) {
            throw LASExceptionHandler.encodeJsonError("customFields", e);
        }

        try {
            androidData.put("value", androidValue);
        } catch (JSONException e) {
            throw LASExceptionHandler.encodeJsonError("value", e);
        }

        params.put(androidData);
    }

    private void addIosPayload(JSONArray params) {

    }


}
