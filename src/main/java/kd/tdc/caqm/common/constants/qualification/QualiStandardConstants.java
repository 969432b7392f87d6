package kd.tdc.caqm.common.constants.qualification;

/**
 * 任职资格标准常量
 */
public interface QualiStandardConstants {
}
