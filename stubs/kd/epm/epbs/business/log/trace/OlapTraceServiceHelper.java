package kd.epm.epbs.business.log.trace;

// Stand-in for the host's trace service: keeps the operation info per thread.
public class OlapTraceServiceHelper {

    private static final ThreadLocal<String> TRACE_OP_INFO = new ThreadLocal<>();

    public static void setTraceOpInfo(String traceOpInfo) {
        TRACE_OP_INFO.set(traceOpInfo);
    }
}
