// Stand-in for the outside framework cn.cerc.*: framework buffer kinds for MemoryBuffer keys.
package cn.cerc.mis.core;

public class SystemBuffer {
    public enum User {
        ExportKey
    }
}
