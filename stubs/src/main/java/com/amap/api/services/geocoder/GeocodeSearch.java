// Stand-in for the AMap geocoder (com.amap.api.services.geocoder.GeocodeSearch): AMap's geocoding server
// cannot be had here. It answers from an address book that the run or test fills through register();
// any other address gets "no result". Answers come on the main thread, as the real one's do.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

public class GeocodeSearch {

    public interface OnGeocodeSearchListener {
        /**
         * found is false, with latitude and longitude 0, when the address is not in the book.
         */
        void onGeocodeSearched(boolean found, double latitude, double longitude);
    }

    private static final HashMap<String, double[]> book = new HashMap<String, double[]>();

    private final Context context;
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
        this.context = context;
    }

    /** Adds an address to the address book. */
    public static void register(String address, double latitude, double longitude) {
        synchronized (book) {
            book.put(key(address), new double[] { latitude, longitude });
        }
    }

    /** '+' stands for a blank in a query; case and surrounding blanks do not count. */
    private static String key(String address) {
        return address.replace('+', ' ').trim().replaceAll("\\s+", " ").toLowerCase(Locale.US);
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    /** Looks the query's address up and answers the listener on the main thread. */
    public void getFromLocationNameAsyn(GeocodeQuery query) {
        final double[] point;
        synchronized (book) {
            double[] found = query.getLocationName() == null ? null : book.get(key(query.getLocationName()));
            point = found == null ? null : found.clone();
        }
        Log.d("GeocodeSearch", "geocode " + query.getLocationName() + " in city " + query.getCity() + ": "
                + (point == null ? "no result" : point[0] + "," + point[1]));
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGeocodeSearched(point != null, point == null ? 0 : point[0],
                            point == null ? 0 : point[1]);
                }
            }
        });
    }
}
