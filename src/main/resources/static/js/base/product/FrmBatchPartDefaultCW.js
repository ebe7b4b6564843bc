// Batch default storage slots (FrmBatchPartDefaultCW): the checked-row count.
function page_main() { showCheckedCount(); }
