package cn.evveno.android.entity;

/**
 * A city of the city xml: its geocoding city code and its name.
 */
public class City {
	public String code;
	public String name;
}
