// Product list (TFrmPartInfo, TFrmPartInfo.csmSyncPart): the checked-row count (showCheckedCount, trCheck,
// trPosition and setFocusSelect are in ui.js).

function page_main() { showCheckedCount(); }
