// Stand-in for the outside framework cn.cerc.*: ready-made queue results (ok / fail with text).
package cn.cerc.db.tool;

import cn.cerc.db.core.StateMessage;

public class SimpleMessage extends StateMessage {
    public SimpleMessage(boolean ok, String message) {
        super(ok, message);
    }

    public static SimpleMessage ok() {
        return new SimpleMessage(true, "");
    }

    public static SimpleMessage fail(String message) {
        return new SimpleMessage(false, message);
    }
}
