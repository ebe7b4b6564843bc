package site.diteng.common.my.forms.ui.config;

import org.springframework.stereotype.Component;

// Names of the script-built views the pages mount.
@Component
public class AuiConfig {
    public final String FrmMaterialCode = "FrmMaterialCode";
    public final String TFrmPartCatalog = "TFrmPartCatalog";
    public final String FrmDeptOrderAppend = "FrmDeptOrderAppend";
}
