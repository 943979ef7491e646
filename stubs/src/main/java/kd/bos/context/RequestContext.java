/* Stand-in for the host platform's RequestContext: the one context of the console session; its current user is set by the console ("user <id>"). */
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId;
    private final String traceId = UUID.randomUUID().toString().replace("-", "");

    public static RequestContext get() {
        return CURRENT;
    }

    public static void setCurrUserId(long userId) {
        CURRENT.currUserId = userId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getTraceId() {
        return traceId;
    }
}
