// TFrmBOM.searchBooms (用料明细查询): the page needs no set-up of its own.
function page_main() { }
