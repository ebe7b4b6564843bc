// Cart of the product catalogue: warehouse pick, quantity steps, totals and saving the phone cart.
function selectCWCode(input) {
    var v = prompt('仓别', input.value);
    if (v != null) { input.value = v; onGridEdit(input); }
}

// The -/+ buttons (step) or a typed quantity; the totals follow.
function count(el, step) {
    var input = step ? el.parentNode.querySelector('input') : el;
    if (step) input.value = Math.max(0, (+input.value || 0) + step);
    calcAmount();
}

function calcAmount() {
    var num = 0, amount = 0;
    document.querySelectorAll('input[name=num]').forEach(function (i) {
        var up = i.closest('.num').parentNode.querySelector('input[name=OriUP_]');
        num += +i.value || 0;
        amount += (+i.value || 0) * (up ? +up.value || 0 : 0);
    });
    if (byId('totalNum')) byId('totalNum').innerText = num;
    if (byId('totalAmount')) byId('totalAmount').innerText = amount.toFixed(2);
}

// 保存 of the phone cart: each line's UID_, quantity and price go to saveData as one DataSet.
function saveShopping() {
    var body = [['UID_', 'Num_', 'OriUP_']];
    document.querySelectorAll('input[name=num]').forEach(function (i) {
        var up = i.closest('.num').parentNode.querySelector('input[name=OriUP_]');
        body.push([i.id, +i.value || 0, up ? +up.value || 0 : null]);
    });
    postJson('TFrmPartCatalog.saveData', { data: JSON.stringify({ head: {}, body: body }) });
}
