// TFrmBOM.downloadBOMHL1: the material list of a BOM.

// 保存: the head goes to TFrmBOM.saveData, then the lines (the edited ones, all when none is marked) to the line
// saver TFrmBOM.updateData_BOMHL1; once saved, the page reloads without asking (unInit).
function saveTran(url, btn) {
    var head = {};
    new FormData(btn.form).forEach(function (v, k) { head[k] = v; });
    $.post(url, { data: JSON.stringify({ head: head }) }, function (rm) {
        if (!rm.result || !document.querySelector('tr[data-row]')) return showMsg(rm.message);
        updateData('TFrmBOM.updateData_BOMHL1', function (rm) {
            if (!rm.result) return;
            document.querySelectorAll('tr.edited').forEach(function (tr) { tr.classList.remove('edited'); });
            location.reload();
        });
    });
}
