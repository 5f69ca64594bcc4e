// Stand-in for the AMap geocode query (com.amap.api.services.geocoder, called as a_2): an address and the
// city code to look it up in. Used with the stand-in geocoder GeocodeSearch.
package com.amap.api.services.geocoder;

public class a_2 {
    private final String address;
    private final String cityCode;

    public a_2(String address, String cityCode) {
        this.address = address;
        this.cityCode = cityCode;
    }

    /** The address. */
    public String a() {
        return address;
    }

    /** The city code, may be null. */
    public String b() {
        return cityCode;
    }
}
