// Product detail page: the model's option buttons pick its sub-items; "展开" shows the options after the fifth.
function initPage() {
    marqueFilter(document.querySelectorAll('#marque .option button'));
    var more = document.querySelector('.marque-more-tips');
    if (more) more.addEventListener('click', function () {
        document.querySelectorAll('.marque-more').forEach(function (d) { d.style.display = d.style.display == 'block' ? 'none' : 'block'; });
    });
}
