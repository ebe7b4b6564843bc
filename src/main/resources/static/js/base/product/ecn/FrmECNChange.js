// Page script of the FrmECNChange list and its copy page.

// 批次生效 / 批次作废: the checked change orders (form formId) go to action with the status as opera.
function updateStatus(formId, status, action) {
    submitForm(formId, status, action);
}

// Copy page: the search form's 只复制料号 box decides the copy form's hidden OnlyCopyPartCode.
function copyECN_page_main() {
    var box = document.querySelector('input[type=checkbox][name=OnlyCopyPartCode]');
    var h = document.querySelector('#form2 input[name=OnlyCopyPartCode]');
    if (!box || !h) return;
    h.value = box.checked;
    box.addEventListener('change', function () { h.value = box.checked; });
}
