// Product list (TFrmPartInfo, TFrmPartInfo.csmSyncPart): the checked-row count and the search inputs
// (trCheck and trPosition are in ui.js).

// The footer shows how many rows are checked.
function page_main() {
    var span = document.querySelector('footer .operation');
    if (!span) return;
    var count = function () {
        var n = document.querySelectorAll('input[name=checkBoxName]:checked').length;
        span.textContent = n ? '已选 ' + n + ' 项' : '';
    };
    document.addEventListener('change', count);
    document.addEventListener('click', function () { setTimeout(count); });
    count();
}

// The named inputs (ids, comma separated) select their text when they get the focus.
function setFocusSelect(ids) {
    String(ids).split(',').forEach(function (id) {
        var e = byId(id.trim());
        if (e) e.addEventListener('focus', function () { e.select(); });
    });
}
