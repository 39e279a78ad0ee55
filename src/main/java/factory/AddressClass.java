/*
 * Plain holder for one remembered address: the owning user id, the place name, the area text and a
 * latitude/longitude pair. AddressSqliteCRUD writes these fields column by column into its table.
 */
package factory;

/**
 * 用过的地址，存放在 address.db 的 addressclass 表里
 */
public class AddressClass {
	private String userId;
	private String addressName;
	private String addressArea;
	/**
	 * Coordinates are kept as strings, matching the text columns they are stored in.
	 */
	private String lat;
	private String lng;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getAddressName() {
		return addressName;
	}

	public void setAddressName(String addressName) {
		this.addressName = addressName;
	}

	public String getAddressArea() {
		return addressArea;
	}

	public void setAddressArea(String addressArea) {
		this.addressArea = addressArea;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLng() {
		return lng;
	}

	public void setLng(String lng) {
		this.lng = lng;
	}
}
