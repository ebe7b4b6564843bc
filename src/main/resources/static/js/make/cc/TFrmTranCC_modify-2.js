// Page script of TFrmTranCC.modify and TFrmTranCC.modifyBody (sales quotation).

function page_main(status) { saveDraft(status); }

// 复制此单到内存: this quotation becomes the document that 粘贴 of another draft copies from.
function saveTicket(tb, tbNo) {
    postJson('FrmTicket.save', { tb: tb, tbNo: tbNo });
}
