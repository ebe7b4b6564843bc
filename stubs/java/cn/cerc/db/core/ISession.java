// Stand-in for the outside framework cn.cerc.*: the signed-in user's session (corp, user, properties).
package cn.cerc.db.core;

public interface ISession extends AutoCloseable {
    String CORP_NO = "corp_no";
    String USER_CODE = "user_code";
    String USER_NAME = "user_name";

    Object getProperty(String key);

    void setProperty(String key, Object value);

    default String getCorpNo() {
        Object v = getProperty(CORP_NO);
        return v == null ? "" : v.toString();
    }

    default String getUserCode() {
        Object v = getProperty(USER_CODE);
        return v == null ? "" : v.toString();
    }

    default String getUserName() {
        Object v = getProperty(USER_NAME);
        return v == null ? "" : v.toString();
    }

    @Override
    void close();
}
