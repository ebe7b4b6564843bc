// Stand-in for the outside framework cn.cerc.*: a web page (form) with its request, response and session.
package cn.cerc.mis.core;

import cn.cerc.db.core.IHandle;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public interface IForm extends IHandle {
    HttpServletRequest getRequest();

    void setRequest(HttpServletRequest request);

    HttpServletResponse getResponse();

    void setResponse(HttpServletResponse response);

    String getId();

    void setId(String id);

    String getName();

    AppClient getClient();

    default boolean isPhone() {
        return getClient().isPhone();
    }

    void setParam(String key, String value);

    String _call(String funcId) throws Exception;
}
