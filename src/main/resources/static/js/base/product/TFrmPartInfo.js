// Product list (TFrmPartInfo, TFrmPartInfo.csmSyncPart): the checked-row count (showCheckedCount, trCheck,
// trPosition and setFocusSelect are in ui.js).

function page_main() { showCheckedCount(); }

// Excel maintenance of the list: attributes, and batch changes of the parts.
function maintainByServeice(key, service) {
    excelDialog('TFrmPartInfo.exportAttribute?service=' + service + '&exportKey=' + key, 'TFrmPartInfo.importAttributeExcel', { importFile: true });
}
function batchUpdatePart(service, key) {
    excelDialog('TFrmPartInfo.exportBatchPart?service=' + service + '&exportKey=' + key, 'TFrmPartInfo.importBatchPartExcel', { importBatchPartFile: true });
}
