package site.diteng.common.custom.plugin;

public interface Plugin_SvrECNChangeReplaceOD_process {
}
