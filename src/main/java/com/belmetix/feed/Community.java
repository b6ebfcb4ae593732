/*
 * Holds one marker for a clustering map. It can be built from a server JSON record, from explicit
 * values or from a GeoName lookup. getPosition and getTitle supply the cluster manager, and the
 * snippet is always empty.
 */
package com.belmetix.feed;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import org.json.JSONObject;

public class Community implements ClusterItem {
    LatLng position;
    String title;
    String country;
    String id;
    int userCount;
    int authCount;
    int rauthCount;

    /**
     * With null json every field keeps its default, so position stays null. lat and lon arrive as
     * strings and go through Double.parseDouble, which throws when the text is not a number.
     */
    Community(JSONObject json) {
        if (json != null) {
            this.id = String.valueOf(AppUtils.getJsonInt(json, "id"));
            this.title = AppUtils.getJsonString(json, "name");
            this.country = AppUtils.getJsonString(json, "country");
            double lat = Double.parseDouble(AppUtils.getJsonString(json, "lat"));
            double lon = Double.parseDouble(AppUtils.getJsonString(json, "lon"));
            this.position = new LatLng(lat, lon);
            this.userCount = AppUtils.getJsonInt(json, "users");
            this.authCount = AppUtils.getJsonInt(json, "auth");
            this.rauthCount = AppUtils.getJsonInt(json, "rauth");
        }
    }

    Community(String id, String title, int userCount, int auth, int receivedAuth, double lat, double lon, String country) {
        this.id = id;
        this.title = title;
        this.userCount = userCount;
        this.position = new LatLng(lat, lon);
        this.country = country;
        this.authCount = auth;
        this.rauthCount = receivedAuth;
    }

    /**
     * US and CA places pair the name with the adminCodes1 ISO3166_2 code through "%s, %s". Every
     * other place pairs it with its country code. A community made this way starts with one user
     * and zero auth and rauth counts.
     */
    Community(GeoName geoName){
        if (geoName.countryCode.equals("US") || geoName.countryCode.equals("CA")) {
            this.title = String.format("%s, %s", geoName.name, geoName.adminCodes1.ISO3166_2);
        }
        else this.title = String.format("%s, %s", geoName.name, geoName.countryCode);
        this.id = Integer.toString(geoName.geonameId);
        this.userCount = 1;
        this.authCount = 0;
        this.rauthCount = 0;
        this.position = new LatLng(Double.parseDouble(geoName.lat),Double.parseDouble(geoName.lng));
        this.country = geoName.countryCode;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSnippet() {
        return "";
    }
}
