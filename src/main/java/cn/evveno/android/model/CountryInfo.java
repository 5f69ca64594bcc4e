package cn.evveno.android.model;

/**
 * One country of the sign-in country picker, read from the countries xml.
 */
public class CountryInfo {
	public String name;
	/** ISO code, e.g. "cn"; also the flag image name. */
	public String code;
	/** e.g. "+86". */
	public String dialCode;
}
