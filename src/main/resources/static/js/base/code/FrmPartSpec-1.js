// Page script of FrmPartSpec.modify: 增加 opens the add-row form (div#append); 删除 of a row is deleteBody in ui.js.
function appendSpec() {
    var d = byId('append');
    d.style.display = d.style.display == 'none' ? '' : 'none';
    if (d.style.display == '') byId('description').focus();
}
