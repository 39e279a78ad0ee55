package factory;

/**
 * 积分记录
 */
public class IntegralInfo {
}
