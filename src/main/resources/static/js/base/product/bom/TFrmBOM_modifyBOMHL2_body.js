// TFrmBOM.modifyBOMHL2Body: one line of the process list.

// A document not in draft (status 0) is read-only.
function page_main(status) {
    if (status != 0)
        document.querySelectorAll('form input:not([type=hidden]):not([type=submit])').forEach(function (i) { i.disabled = true; });
}
