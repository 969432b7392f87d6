/*
 * Holds the immutable set of operation keys that change a certification plan's applicant count; a
 * key outside the set, or null, is simply not contained.
 */
package kd.tdc.caqm.common.constants.apply;

import java.util.Set;

import com.google.common.collect.ImmutableSet;

/**
 * 认证申请常量
 */
public final class ApplyConstants {

    /** 会改变认证计划申请人数的操作 */
    public static final Set<String> updateApplyNumOpKeySet = ImmutableSet.of("submit", "terminate_don", "listter_do",
        "listdelete_do", "reject");

    private ApplyConstants() {
    }
}
