// Page script of TFrmTranSP.modifyBody (one line of a promotion package).

// A package that is not a draft (status given and not 0) only shows the line.
function page_main(status) {
    if (status !== undefined && status != 0) document.querySelectorAll('form input').forEach(function (i) { i.readOnly = true; i.disabled = i.type == 'checkbox'; });
}

// 折数 and 单价 follow each other: 单价 = 标准价 * 折数.
function Discount_oninput() {
    var up = +byId('GoodUP_').value, d = +byId('Discount_').value;
    if (!isNaN(d)) byId('OriUP_').value = Math.round(up * d * 10000) / 10000;
}
function OriUP_oninput() {
    var up = +byId('GoodUP_').value, p = +byId('OriUP_').value;
    if (up && !isNaN(p)) byId('Discount_').value = Math.round(p / up * 10000) / 10000;
}
