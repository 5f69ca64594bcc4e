/*
 * Background task that starts an address lookup for the activity's current request, scoped by the
 * city code found in the city table. The lookup is asynchronous, so nothing comes back through
 * this task.
 */
package cn.evveno.android.activity;

import android.os.AsyncTask;

import cn.evveno.android.dao.CityDao;

import com.amap.api.services.geocoder.GeocodeQuery;

class GeocodeAddressTask extends AsyncTask<Void, Void, Void> {

    final RequestLoadActivity activity;

    GeocodeAddressTask(RequestLoadActivity activity){
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            String city = activity.request.city;
            String cityCode = CityDao.getInstance().getCityCode(activity, city);
            // Spaces become plus signs, so "12 Main St" becomes "12+Main+St". Any exception is
            // swallowed, and the lookup then simply never starts.
            GeocodeQuery query = new GeocodeQuery(activity.request.address.replace(" ", "+"), cityCode);
            activity.geocodeSearch.getFromLocationNameAsyn(query);
        }catch(Exception e){
        }
        return null;
    }
}
