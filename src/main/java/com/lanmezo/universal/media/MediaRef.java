/*
 * Identifies one picture by id, group and number, built either from a JSON object or from the
 * picture's Metadata. The @Json annotations name the same keys the JSON constructor reads, and
 * describe serializes the object through JsonMapper.
 */
package com.lanmezo.universal.media;

import org.json.JSONException;
import org.json.JSONObject;

import com.lanmezo.universal.m.JsonMapper;
import com.squareup.moshi.Json;

public class MediaRef {

  @Json(name = "uuid") private String id;
  @Json(name = "groupId") private String groupId;
  @Json(name = "number") private int number;

  /**
   * The keys uuid, groupId and number are required; getString and getInt throw JSONException when
   * one is missing or cannot be converted.
   */
  public MediaRef(JSONObject json) throws JSONException {
    this.id = json.getString("uuid");
    this.groupId = json.getString("groupId");
    this.number = json.getInt("number");
  }

  public String getGroupId() {
    return groupId;
  }

  public String getId() {
    return id;
  }

  public int getNumber() {
    return number;
  }

  public String describe() {
    return JsonMapper.toJson(MediaRef.class, this);
  }

  /**
   * The Metadata filename serves as the id and its cloud group as the group id.
   */
  public MediaRef(Metadata metadata) {
    this.id = metadata.getFilename();
    this.groupId = metadata.getCloudGroup();
    this.number = metadata.getNumber();
  }
}
