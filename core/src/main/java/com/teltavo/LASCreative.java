/*
 * Represents a read-only server object of class _Creative. Display fields such as title, media and
 * language are read through the inherited getters, while readFromJson copies the time, resource
 * id, type, promote and reward entries into fields. The promote and reward accessors depend on
 * readFromJson having run and return null or 0 until then.
 */
package com.teltavo;

import com.teltavo.exception.LASExceptionHandler;

import org.json.JSONException;
import org.json.JSONObject;

@LASClassName("_Creative")
public class LASCreative extends LASObject implements IObjectReadOnly {
  private long time;
  private String resId;
  private String type;
  private JSONObject promote;
  private JSONObject reward;

  public String getTitle() {
    return getString("title");
  }

  public String getSubTitle() {
    return getString("subTitle");
  }

  public JSONObject getMedia() {
    return getJSONObject("media");
  }

  public boolean hasMedia() {
    return has("media");
  }

  public String getMediaLarge() {
    if (hasMedia()) {
      // optString gives an empty string when the media object lacks this size key, while null
      // means there is no media at all.
      return getMedia().optString("large");
    }
    return null;
  }

  public String getMediaMedium() {
    if (hasMedia()) {
      return getMedia().optString("medium");
    }
    return null;
  }

  public String getMediaSmall() {
    if (hasMedia()) {
      return getMedia().optString("small");
    }
    return null;
  }


  public JSONObject getPromote() {
    return promote;
  }

  public boolean hasPromote() {
    return promote != null;
  }

  public String getUrlSchema() {
    if(hasPromote()){
      // Trimmed, so padding from the server is dropped; a missing key yields an empty string, not
      // null.
      return promote.optString("urlSchema").trim();
    }
    return null;
  }

  public String getAppStoreId() {
    if(hasPromote()){
      return promote.optString("appStoreId").trim();
    }
    return null;
  }

  public JSONObject getReward() {
    return reward;
  }

  public boolean hasReward() {
    return reward != null;
  }

  public int getCoins() {
    if(hasReward()){
      // Gives 0 both when there is no reward and when the reward lacks a numeric coins entry.
      return reward.optInt("coins");
    }
    return 0;
  }

  public String getLanguage() {
    return getString("language");
  }

  public String getScheduleId() {
    return getString("scheduleId");
  }

  /**
   * A read-only object takes no ACL, so the default ACL is not applied.
   */
  @Override
  boolean shouldApplyDefaultACL() {
    return false;
  }

  @Override
  public void readFromJson(JSONObject json) {
    // Each key is copied only when present, so an absent key leaves the field's earlier value,
    // while a present key of the wrong type is reported through parseJsonError.
    if (json.has("time")) {
      try {
        time = json.getLong("time");
      } catch (JSONException e) {
        throw LASExceptionHandler.parseJsonError(e);
      }
    }
    if (json.has("resId")) {
      try {
        resId = json.getString("resId");
      } catch (JSONException e) {
        throw LASExceptionHandler.parseJsonError(e);
      }
    }
    if (json.has("type")) {
      try {
        type = json.getString("type");
      } catch (JSONException e) {
        throw LASExceptionHandler.parseJsonError(e);
      }
    }
    if (json.has("promote")) {
      try {
        promote = json.getJSONObject("promote");
      } catch (JSONException e) {
        throw LASExceptionHandler.parseJsonError(e);
      }
    }
    if (json.has("reward")) {
      try {
        reward = json.getJSONObject("reward");
      } catch (JSONException e) {
        throw LASExceptionHandler.parseJsonError(e);
      }
    }
  }
}
