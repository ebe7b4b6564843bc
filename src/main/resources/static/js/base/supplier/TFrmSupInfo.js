// TFrmSupInfo (supplier list): category control (trCheck and trPosition are in ui.js).

// 分类授权管控: the checked suppliers (checkBoxName) and the category root (PCode) go to TFrmSupInfo.moveCategory.
function updateObjType() {
    if (!byId('form2')) {
        var f = document.createElement('form');
        f.id = 'form2'; f.method = 'post'; f.hidden = true;
        f.innerHTML = "<input type='hidden' name='PCode' value='1002'>";
        document.body.appendChild(f);
    }
    switchAction('TFrmSupInfo.moveCategory');
}
