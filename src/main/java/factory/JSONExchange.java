package factory;

/**
 * 一次接口请求的结果，由 JsonObjectFactory 填写。
 * 服务器的回复格式：{"errorCode":0,"errorMessage":"","result":...}
 */
public class JSONExchange {
	// 请求是否完成（HTTP 200 且回复是 JSON）
	public boolean State;
	// 回复里的 errorCode，0 是成功
	public Integer ErrorCode;
	// 回复里的 errorMessage
	public String ErrorMessage;
	// 回复的原文
	public String Message;
}
