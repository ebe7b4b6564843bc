// FrmMarque.appendMarque / modifyMarque: the 默认选项 list holds the options of 可选项 (comma separated).
function page_main() {
    byId('Option_').addEventListener('input', fillDefault);
}

function fillDefault() {
    var select = byId('Default_'), value = select.value;
    select.innerHTML = '<option value="">请选择</option>';
    byId('Option_').value.split(',').forEach(function (item) {
        if (item) select.add(new Option(item, item, false, item == value));
    });
}

// modifyMarque: 可选项 is edited here (read-only on the page).
function addMarque(id) {
    var input = byId(String(id).split(',')[0]), v = prompt('请使用英文的分号(,)隔开可选项', input.value);
    if (v == null) return;
    input.value = v;
    fillDefault();
}
