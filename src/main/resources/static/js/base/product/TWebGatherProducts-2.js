// Product picker, catalogue and product detail pages: row check, cart posts of picked lines and promotion lines.

// Remembers the picker's document type; without a cart of that type the add buttons can only report it.
function select_main(shopStatus, tb) {
    window.shopTB = tb;
    if (!shopStatus) document.querySelectorAll('.ui-footer .button').forEach(function (b) { b.title = '请先开立单据 ' + tb; });
}

// Enter in the footer's quantity box presses the first footer button (添加).
function addShortcuts() {
    var n = document.querySelector('footer input[type=text]');
    if (n) n.addEventListener('keydown', function (e) {
        var b = document.querySelector('footer .button');
        if (e.key == 'Enter' && b) { e.preventDefault(); b.click(); }
    });
}

// Shows beside each checked box the order it was checked in.
function initCheckBoxSort() {
    var order = [];
    document.addEventListener('change', function (e) {
        var c = e.target;
        if (c.name != 'chkPartCode') return;
        order = order.filter(function (x) { return x != c; });
        if (c.checked) order.push(c);
        document.querySelectorAll('input[name=chkPartCode]').forEach(function (x) { x.title = order.indexOf(x) + 1 || ''; });
    });
}

// Catalogue: the product's web-shop page opens in a new window.
function openIE(url) { window.open(url, '_blank'); }

// Catalogue: a checked card shows as picked.
function page_init() {
    document.addEventListener('change', function (e) {
        var card = e.target.closest('.shopCard');
        if (card) card.classList.toggle('checked', e.target.checked);
    });
}

// Posts the items [[partCode, num, gift], ...] one after the other to the cart of tb, then shows the answers.
function shopAppend(tb, items, msgs) {
    msgs = msgs || [];
    if (!items.length) { showMsg(msgs.join('\n')); return; }
    var it = items.shift(), body = new URLSearchParams({ tb: tb, spare: !!it[2], num: it[1] });
    body.append('chkPartCode', it[0]);
    fetch('FrmShoppingAppend', { method: 'POST', body: body, credentials: 'same-origin' }).then(function (r) { return r.json(); })
        .then(function (d) { if (msgs.indexOf(d.message) < 0) msgs.push(d.message); shopAppend(tb, items, msgs); });
}

// Model product: every sub-item with a quantity goes to the cart of tb.
function postPartSubList(tb) {
    var items = [];
    document.querySelectorAll('tr[data-row] input[name=Num_]').forEach(function (i) {
        if (+i.value > 0) items.push([JSON.parse(i.closest('tr').dataset.row).Code_, i.value]);
    });
    document.querySelectorAll('input[role=Num_]').forEach(function (i) {
        if (+i.value > 0) items.push([JSON.parse(i.dataset.num_).Code_, i.value]);
    });
    if (!items.length) return showMsg('请先输入数量');
    shopAppend(tb, items);
}

// Promotion lines (It_ in its) of promotion tbNo go to the cart of tb, gift lines as gifts.
function addSPLines(tbNo, tb, its) {
    var n = document.querySelector('footer input[type=text]'), num = n ? n.value : 1;
    var data = new URLSearchParams({ dataIn: JSON.stringify({ head: { TBNo_: tbNo } }) });
    fetch('/services/TAppTranSP.GetSPDetail', { method: 'POST', body: data, credentials: 'same-origin' })
        .then(function (r) { return r.json(); }).then(function (d) {
            if (!d.body) return showMsg(d.message);
            var names = d.body[0], lines = d.body.slice(1).map(function (v) {
                var r = {}; names.forEach(function (k, i) { r[k] = v[i]; }); return r;
            }).filter(function (r) { return !its || its.indexOf(String(r.It_)) >= 0; });
            shopAppend(tb, lines.map(function (r) { return [r.PartCode_, num, r.IsSpare_]; }));
        });
}

// 促销明细 page: the checked lines.
function addFromSP(tbNo, tb) {
    var its = Array.from(document.querySelectorAll('input[name=chkPartCode]:checked')).map(function (c) { return c.value; });
    if (!its.length) return showMsg('请先勾选商品');
    addSPLines(tbNo, tb, its);
}

// 加入单据 of a promotion: {fromTB, tbNo, toTB} and the part (partCode) or line (its); a package without them adds all its lines.
function shop_addTBNo(p) {
    if (p.partCode) return shopAppend(p.toTB, [[p.partCode, 1]]);
    addSPLines(p.tbNo, p.toTB, p.its ? String(p.its).split(',') : null);
}

// Phone detail: the image slider (when the slider library is there) and the option rows.
function initSwiper() {
    if (window.Swiper) new Swiper('.swiper-container', { loop: true, pagination: '.swiper-pagination' });
}
function initMarque(formId) { marqueFilter(document.querySelectorAll('#' + formId + ' button')); }

// Option buttons of a model: one picked value per option row; only the sub-items naming every picked value show.
function marqueFilter(buttons) {
    buttons.forEach(function (b) {
        b.addEventListener('click', function (e) {
            e.preventDefault();
            var on = !b.classList.contains('active');
            b.parentNode.querySelectorAll('button').forEach(function (x) { x.classList.remove('active'); });
            if (on) b.classList.add('active');
            var words = Array.from(buttons).filter(function (x) { return x.classList.contains('active'); }).map(function (x) { return x.innerText.trim(); });
            document.querySelectorAll('tr[id^=tr]').forEach(function (tr) {
                tr.style.display = words.every(function (w) { return tr.innerText.indexOf(w) >= 0; }) ? '' : 'none';
            });
        });
    });
}
