/*
 * Plain data holder for one qualification's review state, with every field kept as a string.
 */
package model;

/**
 * 一项资质认证的状态
 */
public class InfoStatus {
	public String id;
	public String typeId;
	public String typeName;
	// 审核状态
	public String auditStatus;
	// 过期时间
	public String expirationTime;
	// 驳回原因
	public String rejectReason;
}
