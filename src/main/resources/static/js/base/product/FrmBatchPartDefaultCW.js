// Batch default storage slots (FrmBatchPartDefaultCW): the checked-row count.
function page_main() { showCheckedCount(); }

// The checked parts of form id get the slot typed in.
function updateDefaultCW(id, submit, pageno) {
    var v = prompt('储位', '');
    if (v) postChecked(id, 'FrmBatchPartDefaultCW.updatePartDefaultCW', { defaultCW: v, submit: submit, pageno: pageno });
}
