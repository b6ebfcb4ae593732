package com.belmetix.feed;

/**
 * A point on the earth in degrees, and the box of points within a distance (km) of it along the
 * great circle.
 */
class GeoLocation {
    private static final double EARTH_RADIUS_KM = 6371.01;
    private static final double MIN_LAT = Math.toRadians(-90d);
    private static final double MAX_LAT = Math.toRadians(90d);
    private static final double MIN_LON = Math.toRadians(-180d);
    private static final double MAX_LON = Math.toRadians(180d);

    private final double radLat;
    private final double radLon;

    private GeoLocation(double radLat, double radLon) {
        this.radLat = radLat;
        this.radLon = radLon;
    }

    static GeoLocation fromDegrees(Double latitude, Double longitude) {
        return new GeoLocation(Math.toRadians(latitude), Math.toRadians(longitude));
    }

    Double getLatitude() {
        return Math.toDegrees(radLat);
    }

    Double getLongitude() {
        return Math.toDegrees(radLon);
    }

    /** {south-west corner, north-east corner} of the points within distance km. */
    GeoLocation[] getBoundingBox(Double distance) {
        double radDist = distance / EARTH_RADIUS_KM;
        double minLat = radLat - radDist;
        double maxLat = radLat + radDist;
        double minLon;
        double maxLon;
        if (minLat > MIN_LAT && maxLat < MAX_LAT) {
            double deltaLon = Math.asin(Math.sin(radDist) / Math.cos(radLat));
            minLon = radLon - deltaLon;
            if (minLon < MIN_LON) minLon += 2d * Math.PI;
            maxLon = radLon + deltaLon;
            if (maxLon > MAX_LON) maxLon -= 2d * Math.PI;
        } else {
            // A pole lies inside the box: it spans every longitude.
            minLat = Math.max(minLat, MIN_LAT);
            maxLat = Math.min(maxLat, MAX_LAT);
            minLon = MIN_LON;
            maxLon = MAX_LON;
        }
        return new GeoLocation[]{new GeoLocation(minLat, minLon), new GeoLocation(maxLat, maxLon)};
    }
}
