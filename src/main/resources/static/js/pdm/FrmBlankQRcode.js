// FrmBlankQRcode's add dialog: the quantity and remark go as totalNum and remark.
function appendBody() { byId('appendBody').style.display = ''; }
function submitBody() {
    location.href = 'FrmBlankQRcode.appendBody?' + new URLSearchParams({ totalNum: byId('total_num_').value, remark: byId('remark_').value });
}
