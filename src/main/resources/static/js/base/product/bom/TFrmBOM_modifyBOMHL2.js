// TFrmBOM.downloadBOMHL2: the process list of a BOM.

// A document not in draft (status 0) is read-only.
function page_main(status) {
    if (status != 0)
        document.querySelectorAll('tr[data-row] input').forEach(function (i) { i.disabled = true; });
}

// The department cell: the typed department code goes into the line's codeField input.
function selectDept(input, codeField) {
    var code = input.closest('tr').querySelector('input[name=' + codeField + ']') || input;
    var v = prompt('请输入部门代码', code.value);
    if (v == null) return;
    code.value = v;
    input.value = v;
    onGridEdit(input);
}
