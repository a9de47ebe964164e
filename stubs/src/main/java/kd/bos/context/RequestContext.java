// Stand-in for the host platform: the current request's user, organisation and trace id.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    private static volatile RequestContext current;

    private final String traceId = UUID.randomUUID().toString();
    private volatile long currUserId;
    private volatile long orgId;
    private volatile String userName;

    /**
     * The stub keeps one instance for all threads and never resets it; the platform's context
     * belongs to the current request.
     */
    public static RequestContext get() {
        RequestContext c = current;
        if (c == null) {
            synchronized (RequestContext.class) {
                if (current == null) current = new RequestContext();
                c = current;
            }
        }
        return c;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getTraceId() {
        return traceId;
    }

}
