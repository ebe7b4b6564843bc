// Page script of TFrmTranSP.modify (promotion package).

function page_main(status) { saveDraft(status); }
