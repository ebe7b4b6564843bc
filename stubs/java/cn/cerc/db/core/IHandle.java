// Stand-in for the outside framework cn.cerc.*: gives code access to the current session.
package cn.cerc.db.core;

public interface IHandle {
    ISession getSession();

    void setSession(ISession session);

    default String getCorpNo() {
        return getSession().getCorpNo();
    }

    default String getUserCode() {
        return getSession().getUserCode();
    }
}
