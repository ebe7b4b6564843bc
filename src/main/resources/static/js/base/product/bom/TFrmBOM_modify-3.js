// TFrmBOM.modify / appendHead, multipleBOM, selectStuff, batchDownloadBOMHL1, batchUpdateProc.

// A document not in draft (status 0) is read-only; the 同意/拒签 links open the sign-off remark box (with the
// signature pad for 同意 where it is on).
function page_main(status) {
    if (status != 0)
        document.querySelectorAll('tr[data-row] input').forEach(function (i) { i.disabled = true; });
    document.querySelectorAll('a[href*=".check?"]').forEach(function (a) {
        a.addEventListener('click', function (e) {
            e.preventDefault();
            window.checkUrl = a.getAttribute('href');
            byId('checkMsg').innerText = a.href.indexOf('isAgree=0') >= 0 ? '拒签时请输入签核备注' : '';
            byId('checkRemarkHtml').style.display = '';
            showSignPad(a.href.indexOf('isAgree=1') >= 0);
        });
    });
}

// Posts the picked sign-off link's document, step and choice with the typed remark (and the signature) to url.
function submitCheck(url) {
    var q = new URLSearchParams((window.checkUrl || '').split('?')[1] || ''), sign = signFields();
    var f = document.createElement('form');
    f.method = 'post';
    f.action = url;
    q.set('flowRemark', byId('checkRemark').value);
    for (var k in sign) q.set(k, sign[k]);
    q.forEach(function (v, k) {
        var h = document.createElement('input');
        h.type = 'hidden'; h.name = k; h.value = v; f.appendChild(h);
    });
    document.body.appendChild(f);
    f.submit();
}

// 复制此BOM表为新BOM表: the new BOM is for the part code typed in.
function copyBOM(tbNo) {
    var partCode = prompt('请输入新BOM表的商品料号', '');
    if (partCode != null)
        location.href = 'TFrmBOM.copyBOM?' + new URLSearchParams({ copyTBNo: tbNo, partCode: partCode });
}

// Posts the checked parts of the picker as "products" to url and follows the answer's url.
function postProducts(url, single) {
    var body = new URLSearchParams();
    document.querySelectorAll('input[name=chkPartCode]:checked').forEach(function (c) {
        if (!single || !body.has('products')) body.append('products', c.value);
    });
    fetch(url, { method: 'POST', body: body, credentials: 'same-origin' }).then(function (r) { return r.json(); })
        .then(function (d) { if (d.msg) alert(d.msg); if (d.ok && d.url) location.href = d.url; });
}

// 复制BOM产生多个新的BOM: the picker's 添加 makes one BOM per checked product.
function initNextStep() {
    document.querySelectorAll('footer a.button').forEach(function (a) { a.href = "javascript:postProducts('TFrmBOM.nextStep')"; });
}

// Replace a material in the generated BOM with the checked part.
function initReplaceStuff() {
    document.querySelectorAll('footer a.button').forEach(function (a) { a.href = "javascript:postProducts('TFrmBOM.replaceStuff', true)"; });
}

// 更新制程: the picked process goes with the checked lines (form2) to TFrmBOM.batchProc.
function batchUpdateProc() {
    var f = byId('form2');
    f.querySelector('input[name=procCode]').value = byId('batchProc').querySelector('input[name=procCode]').value;
    f.submit();
}
