// Attribute settings (TFrmPartInfo.setPartAttr): OK downloads the class's attributes, Cancel uploads an edited sheet.
function batchUpdateAttr(class1, partCode) {
    excelDialog('TFrmPartInfo.exportPartAttr?class1=' + encodeURIComponent(class1), 'TFrmPartInfo.importPartAttr',
        { importBatchAttrFile: true, class1: class1, partCode: partCode });
}
