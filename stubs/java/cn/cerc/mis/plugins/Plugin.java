// Stand-in for the outside framework cn.cerc.*: marker of a corp-specific plugin bean.
package cn.cerc.mis.plugins;

public interface Plugin {
}
