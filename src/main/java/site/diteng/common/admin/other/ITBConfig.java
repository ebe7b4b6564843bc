package site.diteng.common.admin.other;

public interface ITBConfig {
}
