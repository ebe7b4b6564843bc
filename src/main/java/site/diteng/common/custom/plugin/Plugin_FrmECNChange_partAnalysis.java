package site.diteng.common.custom.plugin;

public interface Plugin_FrmECNChange_partAnalysis {
}
