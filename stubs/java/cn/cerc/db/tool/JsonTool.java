// Stand-in for the outside framework cn.cerc.*: object to/from JSON text with Jackson (Datetime as its text).
package cn.cerc.db.tool;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import cn.cerc.db.core.Datetime;

public class JsonTool {
    private static final ObjectMapper mapper = new ObjectMapper()
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .registerModule(new SimpleModule().addSerializer(Datetime.class, new JsonSerializer<Datetime>() {
                @Override
                public void serialize(Datetime value, JsonGenerator gen, SerializerProvider p) throws java.io.IOException {
                    gen.writeString(value.toString());
                }
            }));

    public static String toJson(Object obj) {
        try {
            return mapper.writeValueAsString(obj);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
