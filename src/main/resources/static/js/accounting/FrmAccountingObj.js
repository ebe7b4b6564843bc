// Lists of accounting objects (suppliers, personal suppliers): 生成对象代码 sends the object type to the page url.
function appendAll(url, type) {
    if (confirm('确定要为全部资料生成对象代码吗？')) location.href = url + '?type=' + encodeURIComponent(type);
}
