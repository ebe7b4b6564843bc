// Add a product (TFrmPartInfo.appendBySelf): the code and price inputs this user may not fill, and the inputs
// cleared after 保存 (保存&复制 keeps them for the next, similar product).

function allowDiyPartCode(allow) { readOnlyUnless(allow, ['partCode']); }
function showInUP(allow) { readOnlyUnless(allow, ['inUP']); }
function showOutUP(allow) { readOnlyUnless(allow, ['listUP', 'vipUP']); }
function showWholesaleUP(allow) { readOnlyUnless(allow, ['outUP2']); }
function showBottomUP(allow) { readOnlyUnless(allow, ['outUP']); }

function readOnlyUnless(allow, ids) {
    ids.forEach(function (id) {
        var e = byId(id);
        if (e) e.readOnly = !allow;
    });
}

// The saved product's own fields are emptied; brand, classes, unit and prices stay.
function clearInput() {
    ['partCode', 'desc', 'spec', 'enDesc', 'enSpec', 'eShopDesc', 'barCode', 'oldBarCode', 'boxCode', 'modelCode',
        'remark'].forEach(function (id) {
        var e = byId(id);
        if (e && !e.readOnly) e.value = '';
    });
}
