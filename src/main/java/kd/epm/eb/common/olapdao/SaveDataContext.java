/*
 * Carries the audit event for a save. OlapContext keeps one per thread.
 */
package kd.epm.eb.common.olapdao;

import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;

public class SaveDataContext {

    private final OlapDataAuditEventEnum auditEvent;

    public SaveDataContext(OlapDataAuditEventEnum auditEvent) {
        this.auditEvent = auditEvent;
    }

    public OlapDataAuditEventEnum getAuditEvent() {
        return auditEvent;
    }
}
