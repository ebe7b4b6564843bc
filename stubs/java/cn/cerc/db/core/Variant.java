// Stand-in for the outside framework cn.cerc.*: a mutable holder of one value, used as an out-parameter.
package cn.cerc.db.core;

public class Variant {
    private Object value;

    public Variant() {
    }

    public Variant(Object value) {
        this.value = value;
    }

    public Object value() {
        return value;
    }

    public Variant setValue(Object value) {
        this.value = value;
        return this;
    }

    public String getString() {
        return DataRow.asString(value);
    }

    public int getInt() {
        return (int) DataRow.asDouble(value);
    }

    public double getDouble() {
        return DataRow.asDouble(value);
    }

    public boolean getBoolean() {
        return DataRow.asBoolean(value);
    }
}
