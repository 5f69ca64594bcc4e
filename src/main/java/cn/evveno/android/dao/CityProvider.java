package cn.evveno.android.dao;

/**
 * Provider of AppConstants.cityUri: city names and their geocoding city codes.
 */
public class CityProvider extends TableProvider {
	public CityProvider() {
		super("city", "code TEXT, name TEXT");
	}
}
