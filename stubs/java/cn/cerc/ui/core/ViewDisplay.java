// Stand-in for the outside framework cn.cerc.*: how a search block shows (hidden until chosen, shown on choice, always shown).
package cn.cerc.ui.core;

public enum ViewDisplay {
    默认隐藏, 选择显示, 强制显示
}
