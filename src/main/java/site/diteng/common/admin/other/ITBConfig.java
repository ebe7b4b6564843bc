package site.diteng.common.admin.other;

// 单别设定
public interface ITBConfig {
}
