// Stand-in for the AMap geocode query (com.amap.api.services.geocoder.GeocodeQuery): an address and the
// city code to look it up in. Used with the stand-in geocoder GeocodeSearch.
package com.amap.api.services.geocoder;

public class GeocodeQuery {
    private final String address;
    private final String cityCode;

    public GeocodeQuery(String address, String cityCode) {
        this.address = address;
        this.cityCode = cityCode;
    }

    /** The address. */
    public String getLocationName() {
        return address;
    }

    /** The city code, may be null. */
    public String getCity() {
        return cityCode;
    }
}
