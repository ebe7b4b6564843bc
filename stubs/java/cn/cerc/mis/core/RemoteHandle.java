// Stand-in for the outside framework cn.cerc.*: a handle for another corp of this program (same user, that corp).
package cn.cerc.mis.core;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;

public class RemoteHandle extends Handle {
    public RemoteHandle(IHandle owner, String corpNo) {
        super(forCorp(owner.getSession(), corpNo));
    }

    // The new session closes with its owner's (its database connection too).
    static ISession forCorp(ISession owner, String corpNo) {
        AppSession session = new AppSession(corpNo, owner.getUserCode(), owner.getUserName());
        owner.setProperty("remote." + System.identityHashCode(session), session);
        return session;
    }
}
