package kd.tdc.caqm.common.constants.publicity;

/**
 * 认证公示常量
 */
public interface PublicityConstants {
}
