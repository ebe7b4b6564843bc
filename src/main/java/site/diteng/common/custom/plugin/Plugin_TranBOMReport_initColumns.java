package site.diteng.common.custom.plugin;

public interface Plugin_TranBOMReport_initColumns {
}
