// Page scripts of the framework replacement: form submit, list helpers and a small $() helper for page code.
function byId(id) { return document.getElementById(id); }

// Submits form id (to action when given) with the hidden input "opera" = value (the pages read it back as "opera").
function submitForm(id, value, action) {
    var f = byId(id) || document.forms[0];
    if (!f) return;
    if (action) f.action = action;
    var h = f.querySelector('input[type=hidden][name=opera]');
    if (!h) { h = document.createElement('input'); h.type = 'hidden'; h.name = 'opera'; f.appendChild(h); }
    h.value = value === undefined ? 'submit' : value;
    if (f.reportValidity && !f.reportValidity()) return;
    f.submit();
}

// Posts the form that holds the list check boxes to another page.
function switchAction(action) {
    var box = document.querySelector('input[type=checkbox]:checked');
    var f = (box && box.form) || byId('form2') || byId('formGrid') || document.forms[document.forms.length - 1];
    if (!f) return;
    f.action = action;
    f.submit();
}
var submitAction = switchAction;

function checkAll(box, name) {
    document.querySelectorAll('input[type=checkbox][name="' + name + '"]').forEach(function (c) { c.checked = box.checked; });
}

// ExpendField: the form lines after it show only while it is open.
function toggleExpend(a) { a.parentNode.classList.toggle('open'); }

function toggleMore(a) {
    a.closest('form').querySelectorAll('li.block.hide, li.block.shown').forEach(function (li) {
        li.classList.toggle('hide'); li.classList.toggle('shown');
    });
}

function displaySwitchID(id) {
    var e = byId(id);
    if (e) e.style.display = e.style.display == 'none' ? '' : 'none';
}

function showWarnMessage(msg) { alert(msg); }

// Called by lists and documents from their page code: a typed name clears the hidden code beside it,
// a click on a row checks its box, the scroll position survives a reload, documents save every `second` s (0: off).
function clearNearHidden() {
    document.querySelectorAll('input[type=text]').forEach(function (i) {
        var h = i.nextElementSibling;
        if (h && h.type == 'hidden') i.addEventListener('input', function () { h.value = ''; });
    });
}
function trCheck() {
    document.addEventListener('click', function (e) {
        var tr = e.target.closest('tr'), box = tr && tr.querySelector('input[type=checkbox]');
        if (box && !e.target.closest('a,input,button,label,select')) box.checked = !box.checked;
    });
}
// Block lists: a click on a block (not on a row, a link or an input) ticks its check box.
function blockCheck() {
    document.addEventListener('click', function (e) {
        var b = !e.target.closest('tr,a,input,button,label,select') && e.target.closest('li,.block'),
            box = b && b.querySelector('input[type=checkbox]');
        if (box) box.checked = !box.checked;
    });
}
// The footer shows how many rows are checked.
function showCheckedCount() {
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
function trPosition() {
    var key = 'scroll:' + location.pathname;
    window.scrollTo(0, +(sessionStorage.getItem(key) || 0));
    window.addEventListener('beforeunload', function () { sessionStorage.setItem(key, window.scrollY); });
}
function initTran(second) {
    var save = document.querySelector('button[onclick^=saveTran], button[name=submit][value=save]');
    if (save && +second > 0) setInterval(function () { if (document.querySelector('tr.edited')) save.click(); }, second * 1000);
}
function showMsg(msg) { alert(msg); }

// 查看签核记录: the sign-off record of the document, in a window of its own; the number goes under both names the
// pages read (TBNo: FrmTranCO, TFrmBOM; tbNo: FrmECNChange).
function showFlowRecord(tbNo) {
    window.open(location.pathname.split('/').pop().split('.')[0] + '.showFlowRecord?'
        + new URLSearchParams({ TBNo: tbNo, tbNo: tbNo }), '_blank');
}

// Posts data to url and shows the JSON answer {result, message, data}; "reload" data reloads the page.
function postJson(url, data, done) {
    var body = new URLSearchParams();
    for (var k in data) body.append(k, data[k]);
    fetch(url, { method: 'POST', body: body, credentials: 'same-origin' })
        .then(function (r) { return r.text(); })
        .then(function (t) {
            var rm; try { rm = JSON.parse(t); } catch (e) { rm = { result: false, message: t }; }
            if (rm.message) alert(rm.message);
            if (done) done(rm);
            else if (rm.result) location.reload();
        });
}

function deleteAlter(url, it, msg, callback) {
    if (!confirm(msg || '确定要删除吗？')) return;
    postJson(url.replace(/\?$/, ''), { it: it }, callback ? function (rm) { if (rm.result) callback(rm); } : null);
}
// Row delete links of the rule and spec pages (FrmPartPrinciple, FrmPartSpec).
var deleteBody = deleteAlter;

// A grid row's record (data-row) with the values of the inputs and selects named in it and in its child rows
// (a line's remark); a check box counts when it is a field of the record (not a row's pick box).
function rowRecord(tr) {
    var r = JSON.parse(tr.dataset.row), rows = [tr];
    for (var c = tr.nextElementSibling; c && c.classList.contains('child'); c = c.nextElementSibling) rows.push(c);
    rows.forEach(function (row) {
        row.querySelectorAll('input[name],select[name],textarea[name]').forEach(function (i) {
            if (i.type != 'checkbox') r[i.name] = i.value;
            else if (i.name in r) r[i.name] = i.checked;
        });
    });
    return r;
}

// Posts every input of the list form (edited cells) to url; rows that carry their record (data-row)
// go as one DataSet JSON in "data": the edited rows, or all of them when none is marked (done: as in postJson).
function updateData(url, done) {
    var f = document.querySelector('form table.dbgrid') ? document.querySelector('form table.dbgrid').closest('form') : document.forms[0] || document; // a list outside any form: its rows
    var rows = f.querySelectorAll('tr.edited[data-row]');
    if (!rows.length) rows = f.querySelectorAll('tr[data-row]');
    if (rows.length) {
        var recs = Array.from(rows).map(rowRecord), names = Object.keys(recs[0]);
        var body = [names].concat(recs.map(function (r) { return names.map(function (n) { return r[n]; }); }));
        return postJson(url, { data: JSON.stringify({ head: {}, body: body }) }, done);
    }
    f.action = url;
    f.submit();
}

// A draft: 保存 posts the head and the lines (with their edits) to the page's saveData.
function saveDraft(status) {
    var btn = document.querySelector('button[name=submit][value=save]');
    if (status != 0 || !btn || !document.querySelector('tr[data-row]')) return;
    btn.onclick = function (e) {
        e.preventDefault();
        saveTran(location.pathname.split('/').pop().split('.')[0] + '.saveData', btn);
    };
}
// 保存 of a document page: the button's form (head) and every grid row that carries its record, as one DataSet JSON in "data".
function saveTran(url, btn) {
    var head = {};
    new FormData(btn && btn.form || document.forms[0]).forEach(function (v, k) { head[k] = v; });
    var recs = Array.from(document.querySelectorAll('tr[data-row]')).map(rowRecord), names = recs.length ? Object.keys(recs[0]) : [];
    var body = recs.length ? [names].concat(recs.map(function (r) { return names.map(function (n) { return r[n]; }); })) : undefined;
    postJson(url, { data: JSON.stringify({ head: head, body: body }) });
}

document.addEventListener('change', function (e) { if (e.target.closest && e.target.closest('tr[data-row],tr.child')) onGridEdit(e.target); });
function onGridEdit(e) {
    var tr = (e || window.event && window.event.target || {}).closest ? (e || window.event.target).closest('tr') : null;
    while (tr && tr.classList.contains('child')) tr = tr.previousElementSibling; // a child row's edit is its line's
    if (tr) tr.classList.add('edited');
}
function onThEdit() { }
function tableOnChanged(e) { onGridEdit(e); }

// Sign-off with the corp option EnableWorkFlowSign: 同意 shows the signature pad (template #workflowSign, which
// WorkflowConfig.addWorkflowButton adds) in the remark box, 拒签 hides it; jSignature is loaded where the page lacks it.
function showSignPad(agree) {
    var t = byId('workflowSign'), remark = byId('checkRemarkHtml'), box = byId('signPad');
    if (box) box.style.display = agree ? '' : 'none';
    if (box || !t || !agree) return;
    remark.insertBefore(t.content.cloneNode(true), remark.lastElementChild);
    var init = function () { jQuery('#signature').jSignature(); };
    if (jQuery.fn.jSignature) return init();
    var s = document.createElement('script');
    s.src = '/static/js/jSignature/jSignature.min.js';
    s.onload = init;
    document.head.appendChild(s);
}
function clearSign() { jQuery('#signature').jSignature('reset'); }
// What the check pages read with the pad shown: Signature_ (the drawing as a PNG data URL, empty when nothing is
// drawn), isReuse and expirationTime (keep using it for so many days) and choose (nothing drawn and the kept
// signature #keptSign ticked: the server signs with the kept one).
function signFields() {
    var box = byId('signPad'), pad = box && jQuery('#signature');
    if (!box || box.style.display == 'none' || !pad.jSignature) return {};
    var drawn = pad.jSignature('getData', 'native').length, choose = !drawn && !!byId('choose') && byId('choose').checked;
    return { Signature_: drawn ? pad.jSignature('getData') : choose ? byId('keptSign').src : '',
        isReuse: byId('isReuse').checked, expirationTime: byId('expirationTime').value, choose: choose };
}

function cancelAlter(btn) {
    if (confirm('确定要' + (btn.innerText || '作废') + '吗？')) {
        var f = btn.form, h = document.createElement('input');
        h.type = 'hidden'; h.name = btn.name; h.value = btn.value; f.appendChild(h); f.submit();
    }
}

// Print links of a list: sends the export service/key, the label type and the checked rows (checkBoxName) to <page>.sendPrint.
function print(service, key, type) {
    var codes = Array.from(document.querySelectorAll('input[name=checkBoxName]:checked')).map(function (c) { return c.value; });
    var page = location.pathname.split('/').pop().split('.')[0];
    location.href = page + '.sendPrint?service=' + encodeURIComponent(service) + '&exportKey=' + encodeURIComponent(key)
        + '&type=' + encodeURIComponent(type) + '&code=' + encodeURIComponent(JSON.stringify(codes));
}

function pickItem(a) {
    var input = a.closest('div').parentNode.querySelector('input');
    if (input) input.value = a.innerText;
}

function showSelect(inputId, tableId) { displaySwitchID(tableId); }
function giveValueToInput(value, inputId, tableId) { byId(inputId).value = value; displaySwitchID(tableId); }
function selectOption(inputId, options) {
    var v = prompt(options.split(/[,;，]/).join(' / '), byId(inputId).value);
    if (v != null) byId(inputId).value = v;
}

// Picker dialogs (showXxxDialog): asks for the code and fills the named inputs (code and name).
function pickDialog(ids, onPick) {
    var list = String(ids).split(','), input = byId(list[0]);
    var v = prompt('请输入代码', input ? input.value : '');
    if (v != null) list.forEach(function (id) { if (byId(id)) byId(id).value = v; });
    if (v != null && typeof onPick == 'function') onPick(v);
}
['showProductDialog', 'showDepartmentDialog', 'showBrandDialog', 'showProductClassDialog', 'showUserDialog',
    'showSupDialog', 'showCusDialog', 'showPartStockDialog', 'showBOMObjDialog', 'showBOMProcessDialogDialog',
    'showCsmCorpNoDialog', 'showPartCategoryDialog', 'showYMDialog', 'showDateDialog', 'showProcDepartmentDialog', 'showPartModeldDialog', 'showQuickSite2Dialog']
    .forEach(function (n) { if (!window[n]) window[n] = pickDialog; });

// A small $() for the page code the forms write: selection, events and attributes.
function $(s) {
    if (typeof s == 'function') { document.addEventListener('DOMContentLoaded', s); return; }
    var list = typeof s == 'string' ? Array.from(document.querySelectorAll(s)) : (s && s.length != null && !s.nodeType ? Array.from(s) : [s]);
    return new Q(list.filter(function (e) { return e; }));
}
function Q(list) { this.list = list; this.length = list.length; }
Q.prototype = {
    each: function (f) { this.list.forEach(function (e, i) { f.call(e, i, e); }); return this; },
    get: function (k, f) { return this.list.length ? f(this.list[0]) : undefined; },
    // As in jQuery, a handler that stops propagation keeps it from the handlers of the elements around its own
    // element, delegated ones on the same node too (the stop is kept in e.stoppedAt).
    on: function (ev, sel, fn) {
        if (!fn) { fn = sel; sel = null; }
        return this.each(function () {
            this.addEventListener(ev, function (e) {
                var t = sel ? e.target.closest(sel) : this;
                if (!t || e.stoppedAt && e.stoppedAt != t) return;
                fn.call(t, e);
                if (e.cancelBubble && !e.stoppedAt) e.stoppedAt = t;
            });
        });
    },
    click: function (fn) { return fn ? this.on('click', fn) : this.each(function () { this.click(); }); },
    trigger: function (ev) { return this.each(function () { this.dispatchEvent(new Event(ev, { bubbles: true })); }); },
    attr: function (k, v) { return v === undefined ? this.get(k, function (e) { return e.getAttribute(k); }) : this.each(function () { this.setAttribute(k, v); }); },
    // a boolean attribute's property goes off with it (checked, disabled…), as before jQuery 3
    removeAttr: function (k) { return this.each(function () { this.removeAttribute(k); if (typeof this[k] == 'boolean') this[k] = false; }); },
    prop: function (k, v) { return v === undefined ? this.get(k, function (e) { return e[k]; }) : this.each(function () { this[k] = v; }); },
    val: function (v) { return this.prop('value', v); },
    html: function (v) { return this.prop('innerHTML', v); },
    text: function (v) { return this.prop('innerText', v); },
    css: function (k, v) {
        if (typeof k == 'object') { for (var n in k) this.css(n, k[n]); return this; }
        return v === undefined ? this.get(k, function (e) { return getComputedStyle(e)[k]; }) : this.each(function () { this.style[k] = v; });
    },
    hide: function () { return this.css('display', 'none'); },
    show: function () { return this.css('display', ''); },
    remove: function () { return this.each(function () { this.remove(); }); },
    after: function (h) { return this.each(function () { this.insertAdjacentHTML('afterend', h); }); },
    addClass: function (c) { return this.each(function () { this.classList.add(c); }); },
    removeClass: function (c) { return this.each(function () { this.classList.remove(c); }); },
    hasClass: function (c) { return this.list.some(function (e) { return e.classList.contains(c); }); },
    find: function (s) { var r = []; this.each(function () { r = r.concat(Array.from(this.querySelectorAll(s))); }); return new Q(r); },
    parent: function () { return new Q(this.list.map(function (e) { return e.parentNode; })); },
    prev: function () { return new Q(this.list.map(function (e) { return e.previousElementSibling; }).filter(Boolean)); },
    eq: function (i) { return new Q(this.list[i] ? [this.list[i]] : []); }
};
$.each = function (o, f) { if (o instanceof Q) o = o.list; if (Array.isArray(o)) o.forEach(function (v, i) { f.call(v, i, v); }); else for (var k in o) f.call(o[k], k, o[k]); };
$.post = function (url, data, done) {
    var body = new URLSearchParams(data || {});
    fetch(url, { method: 'POST', body: body, credentials: 'same-origin' }).then(function (r) { return r.text(); })
        .then(function (t) { var d; try { d = JSON.parse(t); } catch (e) { d = t; } if (done) done(d); });
};

// Picker and catalogue "add": the checked chkPartCode boxes and the footer's quantity go to the document of bill type tb.
function postPartCode(spare, back, tb, ownerPage) {
    var body = new URLSearchParams({ tb: tb, spare: spare });
    var n = document.querySelector('footer input[type=text]');
    body.append('num', n ? n.value : 1);
    document.querySelectorAll('input[name=chkPartCode]:checked').forEach(function (e) { body.append('chkPartCode', e.value); });
    fetch('FrmShoppingAppend', { method: 'POST', body: body, credentials: 'same-origin' }).then(function (r) { return r.json(); })
        .then(function (d) { showMsg(d.message); if (back && d.result) location.href = ownerPage; });
}
function postPartCodeBack(ownerPage, tb) { postPartCode(false, true, tb, ownerPage); }

// Posts form id to action with the given values added as hidden inputs.
function postChecked(id, action, values) {
    var f = byId(id);
    for (var k in values) { var h = document.createElement('input'); h.type = 'hidden'; h.name = k; h.value = values[k]; f.appendChild(h); }
    f.action = action; HTMLFormElement.prototype.submit.call(f); // a field named "submit" hides f.submit
}

// Product list (TFrmPartInfo): the picked cloud-warehouse corp goes with the checked parts.
function submitFinish(action, id, corpNo) { postChecked(id, action, { asyncCorpNo: corpNo }); }
// Excel maintenance: OK downloads the rows, Cancel picks an .xls to upload (flag and fields go with it).
function excelDialog(exportUrl, importUrl, fields) {
    if (confirm('确定：导出 Excel；取消：选择 Excel 文件导入')) { location.href = exportUrl; return; }
    var f = document.createElement('form'), file = document.createElement('input');
    f.id = 'excelUpload'; f.method = 'post'; f.enctype = 'multipart/form-data'; f.hidden = true;
    file.type = 'file'; file.name = 'file1'; file.accept = '.xls'; f.appendChild(file);
    document.body.appendChild(f);
    file.onchange = function () { postChecked(f.id, importUrl, fields); };
    file.click();
}
