package com.teltavo;

import android.location.Location;

/**
 * LASGeoPoint represents a latitude / longitude point.
 */
public class LASGeoPoint {

  /**
   * Both coordinates default to 0.0 when the no-argument constructor is used.
   */
  private double latitude = 0.0;

  private double longitude = 0.0;

  /**
   * The number of kilometers in one mile.
   */
  public static final double ONE_KM_TO_MILES = 1.609344;

  /**
   * The length of the Earth's radius in kilometers.
   */
  public static final double EARTH_MEAN_RADIUS_KM = 6378.140;

  public LASGeoPoint() {
  }

  /**
   * Creates a new point with the specified latitude and longitude.
   */
  public LASGeoPoint(double latitude, double longitude) {
    setLatitude(latitude);
    setLongitude(longitude);
  }

  /**
   * Sets the latitude. Valid range is [-90.0, 90.0].
   */
  public void setLatitude(double latitude) {
    // Both ends are inclusive, so 90.0 and -90.0 are accepted.
    if ((latitude > 90.0) || (latitude < -90.0)) {
      throw new IllegalArgumentException("Latitude must be within the range (-90.0, 90.0).");
    }
    this.latitude = latitude;
  }

  /**
   * Gets the latitude.
   *
   * @return The latitude.
   */
  public double getLatitude() {
    return this.latitude;
  }

  /**
   * Sets the longitude. Valid range is [-180.0, 180.0].
   */
  public void setLongitude(double longitude) {
    // Both ends are inclusive, so 180.0 and -180.0 are accepted.
    if ((longitude > 180.0) || (longitude < -180.0)) {
      throw new IllegalArgumentException("Longitude must be within the range (-180.0, 180.0).");
    }
    this.longitude = longitude;
  }

  /**
   * Gets the longitude.
   *
   * @return The longitude.
   */
  public double getLongitude() {
    return this.longitude;
  }

  /**
   * Get distance in kilometers between this point and another GeoPoint.
   */
  public double distanceInKilometersTo(LASGeoPoint point) {
    // The distance comes from android.location.Location, not from EARTH_MEAN_RADIUS_KM.
    Location self = new Location("");
    self.setLatitude(latitude);
    self.setLongitude(longitude);

    Location loc = new Location("");
    loc.setLatitude(point.latitude);
    loc.setLongitude(point.longitude);

    // Location.distanceTo returns meters
    return self.distanceTo(loc) / 1000.0;
  }

  /**
   * Get distance in miles between this point and another GeoPoint.
   */
  public double distanceInMilesTo(LASGeoPoint point) {
    // Divides kilometers by 1.609344 km per mile, so 16.09344 km gives 10.0 miles.
    return distanceInKilometersTo(point) / ONE_KM_TO_MILES;
  }

  /**
   * Get distance in radians between this point and another GeoPoint.
   */
  public double distanceInRadiansTo(LASGeoPoint point) {
    // Arc length divided by radius gives the angle, so 637.814 km gives 0.1 radians.
    return distanceInKilometersTo(point) / EARTH_MEAN_RADIUS_KM;
  }

  @Override
  public String toString() {
    return "[Latitude = " + latitude + " , Longitude = " + longitude + "]";
  }
}
