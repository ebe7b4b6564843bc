// Product pages (TFrmPartInfo.modify, .appendBySelf): what their page code asks of $ beyond ui.js's small $ —
// $('<tag/>') makes an element, attr({...}) sets several attributes, after() takes such elements, next().
(function (base) {
    window.$ = function (s) {
        if (typeof s == 'string' && s.trim().charAt(0) == '<') {
            var t = document.createElement('template');
            t.innerHTML = s.trim();
            return new Q(Array.from(t.content.children));
        }
        return base(s);
    };
    for (var k in base) window.$[k] = base[k];
})($);

(function (attr, after) {
    Q.prototype.attr = function (k, v) {
        if (typeof k != 'object') return attr.call(this, k, v);
        for (var n in k) attr.call(this, n, k[n]);
        return this;
    };
    Q.prototype.after = function (h) {
        if (!(h instanceof Q)) return after.call(this, h);
        return this.each(function () { this.after.apply(this, h.list); });
    };
})(Q.prototype.attr, Q.prototype.after);

Q.prototype.next = function () {
    return new Q(this.list.map(function (e) { return e.nextElementSibling; }).filter(Boolean));
};
