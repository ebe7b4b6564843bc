// Page script of FrmECNChange.modify and the pages reached from it (MRP analysis, order material replacement).

// Runs when the page is loaded, and again after a line is deleted (deleteAlter's callback):
// then the page is loaded anew so it shows the lines left.
var ecnShown = false;
function page_main(status) {
    if (ecnShown) location.reload();
    ecnShown = true;
}

// MRP analysis: the Excel of the analysis.
function exportExcel(url) { location.href = url; }

// MRP analysis, 结案 of a purchase line: the remark box (div#finishRemark) posts tbNo, it and newStatus to updateFinish.
function updateFinish(tbNo, it, newStatus) {
    var box = document.querySelector('div#finishRemark'), f = box.querySelector('form');
    f.tbNo.value = tbNo;
    f.it.value = it;
    f.newStatus.value = newStatus;
    box.style.display = '';
    byId('cancel').onclick = function () { box.style.display = 'none'; };
}

// MRP analysis, 删除 of a purchase line.
function alertDeleteDA(tbNo, it) {
    if (confirm('确定要删除 ' + tbNo + '-' + it + ' 吗？'))
        location.href = 'FrmECNChange.deleteDA?' + new URLSearchParams({ tbNo: tbNo, it: it });
}

// MRP analysis, 转采购/生产订单: createDA asks for the department first (div#createDA), submitDA makes the order
// (with the line given, or the one the box holds).
function createDA(ordNo, ordIt, partCode, needNum) {
    byId('ordNo').value = ordNo;
    byId('ordIt').value = ordIt;
    byId('partCode').value = partCode;
    byId('needNum').value = needNum;
    byId('createDA').style.display = '';
}
function submitDA(ordNo, ordIt, partCode, needNum) {
    var p = ordNo !== undefined ? { ordNo: ordNo, ordIt: ordIt, partCode: partCode, needNum: needNum }
        : { ordNo: byId('ordNo').value, ordIt: byId('ordIt').value, partCode: byId('partCode').value,
            needNum: byId('needNum').value, deptCode: byId('deptCode').value };
    location.href = 'FrmECNChange.createPur?' + new URLSearchParams(p);
}

// Order material replacement: 替换 of an order line opens the quantity box (div#replacePart), 确认 replaces.
function appendReplace(origin, replace, ordNo, ordIt, tbNo, num) {
    byId('origin_').value = origin;
    byId('replace_').value = replace;
    byId('ordNo_').value = ordNo;
    byId('ordIt_').value = ordIt;
    byId('tbNo_').value = tbNo;
    byId('num_').value = num;
    byId('replacePart').style.display = '';
}
function submitConfirm() {
    location.href = 'FrmECNChange.replaceOD?' + new URLSearchParams({ tbNo: byId('tbNo_').value, origin: byId('origin_').value,
        replace: byId('replace_').value, ordNo: byId('ordNo_').value, ordIt: byId('ordIt_').value, num: byId('num_').value });
}
