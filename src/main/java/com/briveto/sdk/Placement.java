package com.briveto.sdk;

/**
 * Class to represent a Placement that has one Beacon. Missing
 * Placement values are filled in with defaults based on the Beacon.
 *
 */
public class Placement {

  /**
   * A copy of the info passed in, filled with defaults so every getter finds its key.
   */
  private JSONObject mInfo;

  protected Placement(Beacon beacon, JSONObject info) {
    // Copied so that filling in defaults never changes the caller's object. Keys already present,
    // even with empty values, are left as they are.
    mInfo = new JSONObject(info);
    // fill in defaults for any missing info

    if (!mInfo.containsKey("placement_id")) mInfo.put("placement_id", "P_" + beacon.getIdentifier());
    if (!mInfo.containsKey("placement_name")) mInfo.put("placement_name", "No_Placement");

    if (!mInfo.containsKey("store_location")) mInfo.put("store_location", "L_" + beacon.getIdentifier());
    if (!mInfo.containsKey("store_location_name")) mInfo.put("store_location_name", "No_Location");
    if (!mInfo.containsKey("store_location_text")) mInfo.put("store_location_text", "");

    if (!mInfo.containsKey("store_id")) mInfo.put("store_id", "S_" + beacon.getIdentifier());
    if (!mInfo.containsKey("store")) mInfo.put("store", "No_Organization");

    if (!mInfo.containsKey("placement_overlapping")) mInfo.put("placement_overlapping", false);
    if (!mInfo.containsKey("is_private")) mInfo.put("is_private", false);

    // Stored only when missing; getBeacon returns the nested object stored here.
    if (!mInfo.containsKey("beacon")) mInfo.put("beacon", beacon.getRequestParams());
  }

  /**
   * Whether beacons for the placement overlap with another placement's
   * @return boolean
   */
  public boolean isOverlapping() {
    return mInfo.getBoolean("placement_overlapping");
  }

  /**
   * Whether the placement is private
   * @return boolean
   */
  public boolean isPrivate() {
    return mInfo.getBoolean("is_private");
  }

  /**
   * Placement identifier (globally unique)
   * @return String
   */
  public String getIdentifier() {
    return mInfo.getString("placement_id");
  }

  /*
   * The id to be used to send report
   */
  protected String getTrackerId() {
    // Adds a prefix to whatever identifier is stored. For a defaulted id "P_B1", this gives
    // "P_P_B1".
    return "P_" + getIdentifier();
  }

  /**
   * Placement name
   * @return String
   */
  public String getName() {
    return mInfo.getString("placement_name");
  }

  /**
   * Location identifier (globally unique)
   * @return String
   */
  public String getLocation() {
    return mInfo.getString("store_location");
  }

  /*
   * The location id to be used to send report
   */
  protected String getLocationTrackerId() {
    // Like getTrackerId, this prefixes the stored location, so a defaulted "L_B1" becomes
    // "L_L_B1".
    return "L_" + getLocation();
  }

  /**
   * Location name
   * @return String
   */
  public String getLocationName() {
    return mInfo.getString("store_location_name");
  }

  /**
   * Location text
   * @return String
   */
  public String getLocationText() {
    return mInfo.getString("store_location_text");
  }

  /**
   * Organization identifier (globally unique)
   * @return String
   */
  public String getOrganization() {
    return mInfo.getString("store_id");
  }

  /**
   * Organization name
   * @return String
   */
  public String getOrganizationName() {
    return mInfo.getString("store");
  }

  // get underlying beacon
  protected JSONObject getBeacon() {
    return mInfo.getJSONObject("beacon");
  }

  /**
   * Placement string
   * @return String
   */
  @Override
  public String toString() {
    // A debug summary only. Text and beacon data are left out.
    return new JSONObject()
      .put("identifier", getIdentifier())
      .put("name", getName())
      .put("location", getLocation())
      .put("locationName", getLocationName())
      .put("organization", getOrganization())
      .put("organizationName", getOrganizationName())
      .put("overlapping", isOverlapping())
      .put("is_private", isPrivate())
      .toString();
  }
}
