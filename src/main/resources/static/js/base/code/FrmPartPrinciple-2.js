// Page script of FrmPartPrinciple (append, modify) and of FrmPrincipleCreatePart's spec list: the hidden forms
// (div.htmlContent) open as dialogs, the rule's name is saved with the head, a spec code is picked (rule rows are deleted by deleteBody in ui.js).
function page_main() {
    document.querySelectorAll('.htmlContent').forEach(function (d) {
        d.style.cssText += ';position:fixed;top:20%;left:50%;transform:translateX(-50%);z-index:10;'
            + 'background:#fff;border:1px solid #999;border-radius:4px;padding:1em 1.5em;box-shadow:0 2px 8px #888';
        d.insertAdjacentHTML('afterbegin', '<div style="text-align:right"><a href="#" onclick="this.closest(\'.htmlContent\').style.display=\'none\';return false">✕</a></div>');
    });
}

// Opens the dialog id (append, appendFlowLen, modifyName, appendName); title, when given, heads it.
function appendCode(id, title) {
    document.querySelectorAll('.htmlContent').forEach(function (d) { d.style.display = 'none'; });
    var d = byId(id);
    if (!d) return;
    var h = d.querySelector('.dialog-title');
    if (title) {
        if (!h) { d.children[0].insertAdjacentHTML('afterend', '<h4 class="dialog-title" style="margin:0 0 .5em"></h4>'); h = d.querySelector('.dialog-title'); }
        h.textContent = title;
    }
    d.style.display = '';
}

// 修改名称: the dialog's name and code go into the head form, whose save button (btnId) posts it with the rows.
function modifyName(btnId) {
    var d = byId('modifyName'), btn = byId(btnId), f = btn.form;
    f.elements.Name_.value = d.querySelector('[name=name]').value;
    f.elements.CustomCode_.value = d.querySelector('[name=customCode]').value;
    btn.click();
}

// Spec code picker of the 添加规格 dialog: the typed spec code, its name and code length (SvrPartSpec.download).
function showSpecCodeDialog(ids) {
    var list = String(ids).split(','), code = prompt('请输入规格代码', byId(list[0]).value);
    if (!code) return;
    fetch('/services/SvrPartSpec.download', { method: 'POST', credentials: 'same-origin',
        headers: { 'Content-Type': 'application/json' }, body: JSON.stringify({ head: { Code_: code } }) })
        .then(function (r) { return r.json(); })
        .then(function (d) {
            if (d.state != 1) return showMsg(d.message);
            byId(list[0]).value = code;
            if (list[1]) byId(list[1]).value = d.head.Name_;
            if (list[2]) byId(list[2]).value = d.head.CodeLen_;
        });
}
