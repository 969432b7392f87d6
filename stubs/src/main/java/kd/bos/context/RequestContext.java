/*
 * Stand-in for the host platform's request context: the current user, organisation, account,
 * language and the client's base address (setting kd.host.url, this machine by default).
 */
package kd.bos.context;

public class RequestContext {

    private static RequestContext current = new RequestContext();

    private long currUserId = 1L;
    private String accountId = "caqm";
    private String lang = "zh_CN";

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getLang() {
        return lang;
    }

    public String getClientFullContextPath() {
        return System.getProperty("kd.host.url", "http://localhost:8080/ierp/");
    }
}
