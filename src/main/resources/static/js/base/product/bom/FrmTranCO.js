// Page script of FrmTranCO (list and modify).

// List, 导出为BOM模版: the checked estimates go to the export page as checkboxes[].
function exportExcelCO(url) {
    var p = new URLSearchParams();
    document.querySelectorAll('input[name=check]:checked').forEach(function (c) { p.append('checkboxes[]', c.value); });
    location.href = url + '?' + p;
}

// Modify, 从BOM表导入: with lines already there the import is confirmed first.
function showWarn(url, count) {
    if (count > 0 && !confirm('单身已有 ' + count + ' 笔材料，确定要从BOM表导入吗？')) return;
    location.href = url;
}
