// Page script of TFrmPartSupply.modify and FrmTranCB.modify (purchase and outsourced quotations).

function page_main(status) { saveDraft(status); }
