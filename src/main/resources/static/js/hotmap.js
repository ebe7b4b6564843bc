// TFrmSupInfo.hotmap: the device icon offers the other view (kanban or pc); its second image is the hover look.
function initDeviceIcon(id) {
    var box = byId(id), imgs = box ? box.querySelectorAll('img') : [];
    if (imgs.length < 2) return;
    box.style.cursor = 'pointer';
    box.onmouseenter = function () { imgs[0].style.display = 'none'; imgs[1].style.display = ''; };
    box.onmouseleave = function () { imgs[1].style.display = 'none'; imgs[0].style.display = ''; };
    box.onclick = function () { location.href = location.pathname + '?device=' + (/kanban/i.test(imgs[0].src) ? 'kanban' : 'pc'); };
}
