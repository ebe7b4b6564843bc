// Stand-in for the outside framework cn.cerc.*: a JSON answer {result, message, data, …} of a script call; toString gives the JSON.
package cn.cerc.ui.page;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class ResultMessage {
    private final Map<String, Object> items = new LinkedHashMap<>();

    public ResultMessage() {
        items.put("result", false);
        items.put("message", "");
    }

    public ResultMessage setResult(boolean result) {
        items.put("result", result);
        return this;
    }

    public ResultMessage setMessage(String message) {
        items.put("message", message);
        return this;
    }

    public ResultMessage setData(Object data) {
        items.put("data", data);
        return this;
    }

    public ResultMessage put(String key, Object value) {
        items.put(key, value);
        return this;
    }

    @JsonValue
    public Map<String, Object> getItems() {
        return items;
    }

    @Override
    public String toString() {
        try {
            return new ObjectMapper().writeValueAsString(items);
        } catch (JsonProcessingException e) {
            return "{}";
        }
    }
}
