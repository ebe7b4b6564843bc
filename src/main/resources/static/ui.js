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
function showMsg(msg) { alert(msg); }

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

// Posts every input of the list form (edited cells) to url.
function updateData(url) {
    var f = document.querySelector('form table.dbgrid') ? document.querySelector('form table.dbgrid').closest('form') : document.forms[0];
    if (!f) return;
    f.action = url;
    f.submit();
}

function onGridEdit(e) {
    var tr = (e || window.event && window.event.target || {}).closest ? (e || window.event.target).closest('tr') : null;
    if (tr) tr.classList.add('edited');
}
function onThEdit() { }
function tableOnChanged(e) { onGridEdit(e); }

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
function pickDialog(ids) {
    var list = String(ids).split(','), input = byId(list[0]);
    var v = prompt('请输入代码', input ? input.value : '');
    if (v != null) list.forEach(function (id) { if (byId(id)) byId(id).value = v; });
}
['showProductDialog', 'showDepartmentDialog', 'showBrandDialog', 'showProductClassDialog', 'showUserDialog',
    'showSupDialog', 'showCusDialog', 'showPartStockDialog', 'showBOMObjDialog', 'showBOMProcessDialogDialog',
    'showCsmCorpNoDialog', 'showSpecCodeDialog', 'showPartCategoryDialog', 'showYMDialog', 'showDateDialog',
    'showDateTimeDialog', 'showProcDepartmentDialog', 'showPartModeldDialog', 'showQuickSite2Dialog', 'addMarque']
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
    on: function (ev, sel, fn) {
        if (!fn) { fn = sel; sel = null; }
        return this.each(function () {
            this.addEventListener(ev, function (e) {
                var t = sel ? e.target.closest(sel) : this;
                if (t) fn.call(t, e);
            });
        });
    },
    click: function (fn) { return fn ? this.on('click', fn) : this.each(function () { this.click(); }); },
    trigger: function (ev) { return this.each(function () { this.dispatchEvent(new Event(ev, { bubbles: true })); }); },
    attr: function (k, v) { return v === undefined ? this.get(k, function (e) { return e.getAttribute(k); }) : this.each(function () { this.setAttribute(k, v); }); },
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
$.each = function (o, f) { if (Array.isArray(o)) o.forEach(function (v, i) { f(i, v); }); else for (var k in o) f(k, o[k]); };
$.post = function (url, data, done) {
    var body = new URLSearchParams(data || {});
    fetch(url, { method: 'POST', body: body, credentials: 'same-origin' }).then(function (r) { return r.text(); })
        .then(function (t) { var d; try { d = JSON.parse(t); } catch (e) { d = t; } if (done) done(d); });
};
