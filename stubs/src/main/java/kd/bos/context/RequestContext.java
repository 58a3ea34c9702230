// Stand-in for the platform's request context: one current context, set by the host's part
// (the example, the tests) and seen by every thread, pool threads included.
package kd.bos.context;

public class RequestContext {

    private static volatile RequestContext current;

    private final String tenantId;

    private final String globalSessionId;

    public RequestContext(String tenantId, String globalSessionId) {
        this.tenantId = tenantId;
        this.globalSessionId = globalSessionId;
    }

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }
}
