// Page script of TFrmTranSP.modify (promotion package).

function page_main(status) { saveDraft(status); }

// A line's 折数 and 单价 follow each other as on the line page (TFrmTranSP.modifyBody): 单价 = 标准价 * 折数.
document.addEventListener('input', function (e) {
    var tr = e.target.closest('tr[data-row]'), d = tr && tr.querySelector('input[name=Discount_]'),
        p = tr && tr.querySelector('input[name=OriUP_]'), up = tr && +JSON.parse(tr.dataset.row).GoodUP_;
    if (!d || !p) return;
    if (e.target == d && !isNaN(+d.value)) p.value = Math.round(up * d.value * 10000) / 10000;
    if (e.target == p && up && !isNaN(+p.value)) d.value = Math.round(p.value / up * 10000) / 10000;
});
