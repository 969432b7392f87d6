/*
 * Stand-in for the shared talent services' direction of an employee-user mapping: EMP_BY_USER maps
 * user ids to their employees, USER_BY_EMP employee ids to their users.
 */
package kd.tdc.tdcs.enums.common;

public enum EmpUserMappingEnum {
    EMP_BY_USER, USER_BY_EMP
}
