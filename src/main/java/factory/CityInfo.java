package factory;

/**
 * 服务城市，存放在 city.db 的 cityclass 表里
 */
public class CityInfo {
	private String citycode;

	public String getCitycode() {
		return citycode;
	}

	public void setCitycode(String citycode) {
		this.citycode = citycode;
	}
}
