// Stand-in for the outside framework cn.cerc.*: result of a queue message's work (ok + text).
package cn.cerc.db.core;

public class StateMessage {
    private final boolean ok;
    private final String message;

    public StateMessage(boolean ok, String message) {
        this.ok = ok;
        this.message = message;
    }

    public boolean isOk() {
        return ok;
    }

    public String message() {
        return message;
    }
}
