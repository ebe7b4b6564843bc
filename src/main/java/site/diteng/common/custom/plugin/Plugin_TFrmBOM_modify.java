package site.diteng.common.custom.plugin;

public interface Plugin_TFrmBOM_modify {
}
