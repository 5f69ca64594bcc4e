package cn.evveno.android.model;

import java.io.Serializable;

/**
 * A saved address of the user, kept locally by AddressDao and in the user's "Address" objects.
 */
public class Address implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The cloud object's "addressId". */
	public int id;
	public String addressline1;
	public String addressline2;
	public String city;
	public String label;
	/** 1 for the address picked by default. */
	public int selected;
}
