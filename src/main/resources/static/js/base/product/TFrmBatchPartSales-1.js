// Sales-type list: the search text is ready to type over when the page opens.
function page_main() {
    var s = document.querySelector('input[name=searchText]');
    if (s) s.select();
}

// The checked parts of form id get a sales type or the delist flag.
function updateSales(id, submit, pageno, corpNo) {
    var v = prompt('0 普通 / 1 新品 / 2 热销 / 3 特价 / 4 经典' + (corpNo == '194005' ? ' / 5 外发' : ''), '0');
    if (v != null) postChecked(id, 'TFrmBatchPartSales.updatePartSales', { salesStatus: v, submit: submit, pageno: pageno });
}
function updateLowerShelf(id, submit, pageno) {
    postChecked(id, 'TFrmBatchPartSales.updateLowerShelf', { lowerShelf: confirm('下架？'), submit: submit, pageno: pageno });
}
