// Sales-type list: the search text is ready to type over when the page opens.
function page_main() {
    var s = document.querySelector('input[name=searchText]');
    if (s) s.select();
}
