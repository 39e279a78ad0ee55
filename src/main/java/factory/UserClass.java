/*
 * Plain holder for one logged-in user's profile, with seven text fields and two integers. The
 * fields mirror the columns of the userclass table that ServeSqliteHelper creates.
 */
package factory;

/**
 * 登录用户，存放在 users.db 的 userclass 表里
 */
public class UserClass {
	private String userId;
	private String userAccount;
	private String nickName;
	private String realName;
	private String headImage;
	private String objectName;
	private String invitationCode;
	/**
	 * age and sex are primitives, so an unset value reads as 0 rather than null.
	 */
	private int age;
	private int sex;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserAccount() {
		return userAccount;
	}

	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getHeadImage() {
		return headImage;
	}

	public void setHeadImage(String headImage) {
		this.headImage = headImage;
	}

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public String getInvitationCode() {
		return invitationCode;
	}

	public void setInvitationCode(String invitationCode) {
		this.invitationCode = invitationCode;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}
}
