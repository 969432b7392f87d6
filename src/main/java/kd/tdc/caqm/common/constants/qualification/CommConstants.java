package kd.tdc.caqm.common.constants.qualification;

/**
 * 认证资质公共常量
 */
public interface CommConstants {
}
