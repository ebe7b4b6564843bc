// Sales-type ordering: OK downloads the list as Excel, Cancel uploads an edited one (商品编号, 次序).
function batchUpPartSales(service, key) {
    excelDialog('TFrmBatchPartSales.exportPartSales?service=' + service + '&exportKey=' + key,
        'TFrmBatchPartSales.importPartSalesExcel', { importBatchPartFile: true });
}
