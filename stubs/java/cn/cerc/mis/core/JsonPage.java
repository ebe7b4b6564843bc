// Stand-in for the outside framework cn.cerc.*: a page that answers with JSON (Jackson).
package cn.cerc.mis.core;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.tool.JsonTool;

public class JsonPage implements IPage {
    private final IForm form;
    private Object data;

    public JsonPage(IForm form) {
        this.form = form;
    }

    public JsonPage setData(Object data) {
        this.data = data;
        return this;
    }

    @SuppressWarnings("unchecked")
    public JsonPage put(String key, Object value) {
        if (!(data instanceof Map))
            data = new LinkedHashMap<String, Object>();
        ((Map<String, Object>) data).put(key, value);
        return this;
    }

    public JsonPage setResultMessage(boolean result, String message) {
        put("result", result);
        put("message", message);
        return this;
    }

    @Override
    public IForm getForm() {
        return form;
    }

    @Override
    public String execute() throws IOException {
        var resp = form.getResponse();
        resp.setContentType("application/json;charset=utf-8");
        resp.getWriter().write(data instanceof cn.cerc.db.core.DataSet ds ? ds.json() : JsonTool.toJson(data));
        return null;
    }
}
