// Attachment (upload) pages: the upload button's status and the picture viewer the pages call.

// The upload button, and a document's 生效/撤销 buttons, show that the request is on its way.
function updateStatus() {
    var m = byId('msg');
    if (m) { m.hidden = false; m.textContent = '正在提交，请稍候...'; }
}

// $(sel).viewer({url}): a click on a picture (or one inside) opens the full picture (the url attribute, else src).
if (typeof Q == 'function' && !Q.prototype.viewer)
    Q.prototype.viewer = function (opt) {
        var attr = opt && opt.url;
        return this.each(function () {
            this.addEventListener('click', function (e) {
                var img = e.target.closest('img');
                if (img && this.contains(img)) window.open(attr && img.getAttribute(attr) || img.src, '_blank');
            });
        });
    };

// Sign-off: the footer's 同意/拒签 (links to <page>.check?flowTBNo&flowIt&isAgree) fill the hidden flow inputs
// and open the remark box (#checkRemarkHtml), with the signature pad for 同意 where it is on; its 确认 (submitCheck)
// posts them with the remark and the signature to the check page.
document.addEventListener('click', function (e) {
    var a = e.target.closest && e.target.closest('a[href*=".check?"]');
    if (!a || !byId('checkRemarkHtml') || !byId('flowIt')) return;
    e.preventDefault();
    new URLSearchParams(a.href.split('?')[1]).forEach(function (v, k) { if (byId(k)) byId(k).value = v; });
    byId('checkRemarkHtml').style.display = '';
    showSignPad(byId('isAgree').value == '1');
    byId('checkRemark').focus();
});
function submitCheck(action) {
    if (byId('isAgree').value == '0' && !byId('checkRemark').value.trim()) {
        byId('checkMsg').innerText = '请输入拒签备注！';
        return;
    }
    byId('flowRemark').value = byId('checkRemark').value;
    postChecked(byId('flowIt').form.id, action, signFields());
}

// A line's 制程 cell: the process code typed in goes into the line's code input (field) and the cell.
function selectProcess(input, field) {
    var tr = input.closest('tr'), code = tr.querySelector('input[name="' + field + '"]');
    var v = prompt('请输入制程代码', code ? code.value : '');
    if (v == null) return;
    if (code) code.value = v;
    input.value = v;
    onGridEdit(input);
}

// A line of the document grid: its values (inputs, else the record it carries) and the cell that holds a field's input.
function GridRow(tr) { this.tr = tr; this.data = tr.dataset.row ? JSON.parse(tr.dataset.row) : {}; }
GridRow.prototype.input = function (f) { return this.tr.querySelector('[name="' + f + '"]'); };
GridRow.prototype.get = function (f) { var i = this.input(f); return i ? i.value : this.data[f]; };
GridRow.prototype.getCell = function (f) { var i = this.input(f); return $(i ? [i.closest('td')] : []); };

// A page (a sign-off record) in a window of its own.
function showIFrameDialog(title, url) { window.open(url, '_blank'); }
