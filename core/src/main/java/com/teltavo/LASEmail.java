/*
 * Holds the settings of a templated email and builds the JSON body that is sent for it. The top
 * level gets the appId from LASConfig, the templateName and, if set, the locale. A nested provider
 * object carries from, a to array built from the recipient set, and the subject, text and html
 * argument maps, each encoded with ObjectJsonEncoder. Each put turns a JSONException into the
 * exception from LASExceptionHandler.encodeJsonError, named after the field. The getters return
 * the live set and maps, so changes made through them show up in the next toJson call.
 */
package com.teltavo;

import android.text.TextUtils;

import com.teltavo.exception.LASExceptionHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ForbidObjectEncoder;
import unnamed.ObjectJsonEncoder;

public class LASEmail {
    private String templateName;
    private String locale;
    private String from;
    /**
     * A HashSet, so duplicate addresses collapse and the order of the to array is not fixed.
     */
    private Set<String> recipients = new HashSet<>();
    private Map<String, Object> subjectArgs = new HashMap<>();
    private Map<String, Object> textArgs = new HashMap<>();
    private Map<String, Object> htmlArgs = new HashMap<>();

    public JSONObject toJson()  {
        JSONObject params = new JSONObject();
        try {
            // The application id is read each time toJson runs, not when the email is built.
            params.put("appId", LASConfig.getApplicationId());
        } catch (JSONException e) {
            throw LASExceptionHandler.encodeJsonError("appId",e);
        }
        try {
            // In org.json, putting a null value removes the key, so a null templateName, or a null
            // from further down, is left out rather than sent as null.
            params.put("templateName",templateName);
        } catch (JSONException e) {
            throw LASExceptionHandler.encodeJsonError("templateName",e);
        }
        // The locale key is sent only when the value is non-null and non-empty.
        if (!TextUtils.isEmpty(locale)) {
            try {
                params.put("locale",locale);
            } catch (JSONException e) {
                throw LASExceptionHandler.encodeJsonError("locale", e);
            }
        }
        JSONObject provider = new JSONObject();
        try {
            provider.put("from",from);
        } catch (JSONException e) {
            throw LASExceptionHandler.encodeJsonError("from", e);
        }
        try {
            JSONArray tos = new JSONArray();
            for (String to : recipients) {
                tos.put(to);
            }
            provider.put("to",tos);
        } catch (JSONException e) {
            throw LASExceptionHandler.encodeJsonError("to", e);
        }
        if (!TextUtils.isEmpty("subjectArgs")) {
            try {
                // Each argument map is converted to JSON through ObjectJsonEncoder with
                // ForbidObjectEncoder before it is added to the provider object.
                provider.put("subjectArgs",
                        ObjectJsonEncoder.encodeValue(subjectArgs,ForbidObjectEncoder.getInstance()));
            } catch (JSONException e) {
                throw LASExceptionHandler.encodeJsonError("subjectArgs",e);
            }
        }
        if (!TextUtils.isEmpty("textArgs")) {
            try {
                provider.put("textArgs",
                        ObjectJsonEncoder.encodeValue(textArgs, ForbidObjectEncoder.getInstance()));
            } catch (JSONException e) {
                throw LASExceptionHandler.encodeJsonError("textArgs",e);
            }
        }
        if (!TextUtils.isEmpty("htmlArgs")) {
            try {
                provider.put("htmlArgs",
                        ObjectJsonEncoder.encodeValue(htmlArgs,ForbidObjectEncoder.getInstance()));
            } catch (JSONException e) {
                throw LASExceptionHandler.encodeJsonError("htmlArgs",e);
            }
        }
        try {
            // The provider object is attached last, after all of its fields are filled in.
            params.put("provider",provider);
        } catch (JSONException e) {
            throw LASExceptionHandler.encodeJsonError("provider",e);
        }
        return params;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public Set<String> getToSet() {
        return recipients;
    }

    public void setToSet(Set<String> toSet) {
        // The given set itself is kept, not a copy, and addTo adds to it, so a set passed here
        // must allow additions.
        this.recipients = toSet;
    }

    public void addTo(String recipient) {
        this.recipients.add(recipient);
    }

    public Map<String, Object> getSubjectArgs() {
        return subjectArgs;
    }

    public void setSubjectArgs(Map<String, Object> subjectArgs) {
        this.subjectArgs = subjectArgs;
    }

    public void putSubjectArgs(String key,Object value) {
        subjectArgs.put(key,value);
    }

    public Map<String, Object> getTextArgs() {
        return textArgs;
    }

    public void setTextArgs(Map<String, Object> textArgs) {
        this.textArgs = textArgs;
    }

    public void putTextArgs(String key,Object value) {
        textArgs.put(key,value);
    }

    public Map<String, Object> getHtmlArgs() {
        return htmlArgs;
    }

    public void setHtmlArgs(Map<String, Object> htmlArgs) {
        this.htmlArgs = htmlArgs;
    }

    public void putHtmlArgs(String key,Object value) {
        htmlArgs.put(key,value);
    }
}
