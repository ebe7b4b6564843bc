// TFrmBOM.downloadBOMHL1: the material list of a BOM.

// A document not in draft (status 0) is read-only.
function page_main(status) {
    if (status != 0)
        document.querySelectorAll('tr[data-row] input').forEach(function (i) { i.disabled = true; });
}

// The line number link: the typed number moves the line there (url answers {result, message}).
function modify_bomhl1_it(a, url, tbNo, oldIt) {
    var newIt = prompt('请输入新的序号', oldIt);
    if (newIt != null && newIt != oldIt)
        postJson(url, { tbNo: tbNo, old_it: oldIt, new_it: newIt });
}

// Leaving the page with edited lines not yet saved asks first.
function unInit() {
    window.addEventListener('beforeunload', function (e) {
        if (document.querySelector('tr.edited')) e.preventDefault();
    });
}
