package cn.evveno.android.model;

/**
 * The details of one booking (a housekeeping request): what the request form collects and what the
 * receipt shows.
 */
public class BookingDetails {
	public String fullName;
	public String service;
	public String city;
	public String address;
	public String zipCode;
	public int status;
	public String messageDate;
	public String startDate;
	public String endDate;
	public String employeeName;
}
