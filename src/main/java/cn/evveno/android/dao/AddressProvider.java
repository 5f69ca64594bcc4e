package cn.evveno.android.dao;

/**
 * Provider of AppConstants.addressListUri: the addresses saved on this device.
 */
public class AddressProvider extends TableProvider {
	public AddressProvider() {
		super("address", "addressId INTEGER, addressline1 TEXT, addressline2 TEXT, city TEXT, label TEXT, selected INTEGER");
	}
}
