// TFrmBOM.modifyBOMHL1Body, batchUpdateBOMPartList and batchAppendBOMPartList.

// A document not in draft (status 0) is read-only.
function page_main(status) {
    if (status != 0)
        document.querySelectorAll('form input:not([type=hidden]):not([type=submit])').forEach(function (i) { i.disabled = true; });
}

// 批次更新 / 增加材料 / 增加制程 open their box.
function BOMPartList() { byId('BOMPartList').style.display = ''; }
function BOMProcList() { byId('BOMProcList').style.display = ''; }

function boxValue(id) { return byId(id) ? byId(id).value : ''; }

// The box's values go into form2's hidden fields and form2 (the checked rows) to action.
function submitForm2(action, values) {
    var f = byId('form2');
    for (var k in values) {
        var h = f.querySelector('input[name=' + k + ']');
        if (h) h.value = values[k];
    }
    f.action = action;
    f.submit();
}

// 确认 of the material box: update the checked lines, or (append) add the material to the checked BOMs.
function BOMSubmit(append) {
    submitForm2(append ? 'TFrmBOM.batchAppend' : 'TFrmBOM.updateBOMPartList', {
        partCode: boxValue('newPartCode'), procCode: boxValue('newProcCode'), assNum: boxValue('newAssNum'),
        baseNum: boxValue('newBaseNum'), loseRate: boxValue('newLoseRate'), fixedLoss: boxValue('newFixedLoss'),
        axleNum: boxValue('newAxleNum'), remark: boxValue('newRemark')
    });
}

// 确认 of the process box: add the process to the checked BOMs.
function BOMProcSubmit() {
    submitForm2('TFrmBOM.batchAppendProc', {
        procCode: boxValue('newProcCode1'), procUP: boxValue('newProcUP'), makeUP: boxValue('newMakeUP'),
        remark: boxValue('newRemark1')
    });
}
