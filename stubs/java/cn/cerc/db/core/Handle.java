// Stand-in for the outside framework cn.cerc.*: plain IHandle holding a session.
package cn.cerc.db.core;

public class Handle implements IHandle {
    private ISession session;

    public Handle() {
    }

    public Handle(ISession session) {
        this.session = session;
    }

    public Handle(IHandle owner) {
        this.session = owner == null ? null : owner.getSession();
    }

    @Override
    public ISession getSession() {
        return session;
    }

    @Override
    public void setSession(ISession session) {
        this.session = session;
    }
}
