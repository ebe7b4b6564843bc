// TFrmSupInfo.modify: the form is read-only without the update right or while the supplier is stopped; enable / stop.
function page_main(modifyCompetence, disable) {
    if (modifyCompetence && !disable) return;
    document.querySelectorAll('#modify input, #modify select, #modify textarea').forEach(function (e) { e.disabled = true; });
}

// 1 enables, 0 stops the supplier; TFrmSupInfo.stop takes the supplier's present state in forbid.
function enableSup(state) {
    location.href = 'TFrmSupInfo.stop?code=' + encodeURIComponent(byId('code').value) + '&forbid=' + (state == 1);
}
