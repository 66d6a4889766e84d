/*
 * Audit event kinds that a SaveDataContext carries. BizRule is the only one.
 */
package kd.epm.eb.common.elasticsearch;

public enum OlapDataAuditEventEnum {
    BizRule
}
