package model;

/**
 * 用户信息
 */
public class UserInfo {
	// 是否绑定银行卡
	public String bindingBank;
}
