// Stands in for the missing front-end view "FrmMaterialCode" that UIVersionReact mounts on FrmPrincipleCreatePart.createPart:
// pick the product class down to a coding rule and the rule's spec items; the generated code, long code, name and spec
// fill the page's form (SvrPartPrinciple.getClassList / getConfigList / buildPartInfo, and getPrinciplePartInfo /
// getPrincipleConfig when an existing part is re-coded); the form's button then posts the form with the rule's code.
(function () {
    function svc(method, head, rows) {
        var ds = { head: head || {} };
        if (rows && rows.length) {
            var names = Object.keys(rows[0]);
            ds.body = [names].concat(rows.map(function (r) { return names.map(function (n) { return r[n]; }); }));
        }
        return fetch('/services/SvrPartPrinciple.' + method, { method: 'POST', credentials: 'same-origin',
            headers: { 'Content-Type': 'application/json' }, body: JSON.stringify(ds) })
            .then(function (r) { return r.json(); })
            .then(function (d) {
                if (d.state != 1) throw new Error(d.message || method);
                var b = d.body || [], names = b[0] || [];
                return { head: d.head || {}, rows: b.slice(1).map(function (v) {
                    var r = {}; names.forEach(function (n, i) { r[n] = v[i]; }); return r;
                }) };
            });
    }
    function esc(s) { var d = document.createElement('div'); d.textContent = s == null ? '' : s; return d.innerHTML; }

    function start(box) {
        var props = JSON.parse(box.dataset.props || '{}');
        var form = box.parentNode.querySelector('form') || document.forms[0];
        var path = [], code = '', chosen = {}, builds = 0;
        box.innerHTML = '<div class="mc-class">' + '商品类别：' + '<span class="mc-path"></span> <select class="mc-select"></select></div>'
            + '<div class="mc-specs"></div><div class="mc-msg" style="color:#c00"></div>';
        var pathBox = box.querySelector('.mc-path'), select = box.querySelector('.mc-select'),
            specs = box.querySelector('.mc-specs'), msg = box.querySelector('.mc-msg');
        if (!form.elements.FlowNo_) form.insertAdjacentHTML('beforeend', '<input type="hidden" name="FlowNo_">'); // the flow number createPart saves
        function fail(e) { msg.textContent = e.message; }
        function field(name, value, onlyEmpty) {
            var e = form.elements[name];
            if (e && value != null && !(onlyEmpty && e.value)) e.value = value;
        }

        function showPath() {
            pathBox.innerHTML = '<a href="#" data-i="0">全部</a>' + path.map(function (r, i) {
                return ' &gt; <a href="#" data-i="' + (i + 1) + '">' + esc(r.showName) + '</a>';
            }).join('');
        }
        // the classes (or named rules) one level below the chosen path
        function listClasses() {
            showPath();
            var last = path[path.length - 1] || {}, head = {};
            ['Class1_', 'Class2_', 'Class3_'].forEach(function (k) { if (last[k]) head[k] = last[k]; });
            return svc('getClassList', head).then(function (ds) {
                select.list = ds.rows;
                select.innerHTML = '<option value="">请选择</option>' + ds.rows.map(function (r, i) {
                    return '<option value="' + i + '">' + esc(r.showName) + (r.isName ? ' (' + esc(r.Code_) + ')' : ' &gt;') + '</option>';
                }).join('');
                select.style.display = ds.rows.length ? '' : 'none';
            }).catch(fail);
        }
        pathBox.addEventListener('click', function (e) {
            var a = e.target.closest('a');
            if (!a) return;
            e.preventDefault();
            path = path.slice(0, +a.dataset.i);
            listClasses();
        });
        select.addEventListener('change', function () {
            var row = select.list[select.value];
            if (!row) return;
            if (row.isName) loadRule(row.Code_, {}, true);
            else { path.push(row); listClasses(); }
        });

        // a coding rule: its class fields go to the form, each spec of the rule gets a choice of its items
        function loadRule(ruleCode, picked, rebuild) {
            msg.textContent = '';
            return svc('getConfigList', { Code_: ruleCode }).then(function (ds) {
                var h = ds.head;
                code = ruleCode; chosen = picked;
                var q = new URLSearchParams(location.search);
                q.set('code', code);
                form.action = location.pathname + '?' + q;
                pathBox.insertAdjacentHTML('beforeend', ' &gt; <b>' + esc(h.Name_) + '</b>');
                select.style.display = 'none';
                ['Class1_', 'Class2_', 'Class3_', 'CodeLen_'].forEach(function (k) { field(k, h[k]); });
                ['Brand_', 'Unit_', 'Unit1_', 'CWCode_'].forEach(function (k) { field(k, h[k], true); });
                if (h.Rate1_) field('Rate1_', h.Rate1_, true);
                if (!h.BodyType) msg.textContent = '规则中没有查找到类别规则，请先完善规则在继续作业';
                else if (h.NeedFlowNo) msg.textContent = '规则中有规格未纳入物料码，请添加流水号后在继续作业';
                else if (h.CodeLen_ > 18) msg.textContent = '商品编码超过18位，请进行后再继续作业';
                var list = ds.rows.filter(function (r) { return r.Type_ == 0 || r.Type_ == 4; });
                specs.innerHTML = list.map(function (r) {
                    return '<label style="margin-right:1em">' + esc(r.SpecName_) + '：<select data-spec="' + esc(r.SpecCode_) + '"></select></label>';
                }).join('');
                return Promise.all(list.map(function (r) {
                    return svc('getClassList', { SpecCode_: r.SpecCode_, currentCode: r.SpecCode_ }).then(function (items) {
                        var s = specs.querySelector('select[data-spec="' + CSS.escape(r.SpecCode_) + '"]');
                        s.items = items.rows;
                        s.innerHTML = '<option value="">请选择</option>' + items.rows.map(function (it, i) {
                            return '<option value="' + i + '"' + (chosen[r.SpecCode_] == it.SpecCode_ ? ' selected' : '')
                                + '>' + esc(it.Description_) + ' (' + esc(it.CustomCode_) + ')</option>';
                        }).join('');
                    });
                })).then(function () { if (rebuild) build(); });
            }).catch(fail);
        }
        // code, long code, name and spec from the chosen items
        function build() {
            var rows = [];
            specs.querySelectorAll('select[data-spec]').forEach(function (s) {
                var it = s.items && s.items[s.value];
                if (it) rows.push({ currentCode: s.dataset.spec, customCode: it.CustomCode_, childCode: it.SpecCode_, childName: it.Description_ });
            });
            var seq = ++builds; // only the answer to the latest choice fills the form
            svc('buildPartInfo', { Code_: code }, rows).then(function (ds) {
                if (seq == builds) ['PartCode_', 'LongPartCode_', 'Desc_', 'Spec_', 'CodeLen_', 'FlowNo_'].forEach(function (k) { field(k, ds.head[k]); });
            }).catch(fail);
        }
        specs.addEventListener('change', build);

        form.querySelectorAll('button[name=submit]').forEach(function (btn) {
            btn.addEventListener('click', function () {
                if (!code) { msg.textContent = '请先选择商品类别及编码规则'; return; }
                var h = document.createElement('input');
                h.type = 'hidden'; h.name = 'submit'; h.value = btn.value;
                form.appendChild(h);
                HTMLFormElement.prototype.submit.call(form); // the button named submit hides form.submit
            });
        });

        if (props.partCode) { // re-code an existing part: its fields, its rule and the items its long code holds
            svc('getPrinciplePartInfo', { oldPartCode: props.partCode }).then(function (ds) {
                for (var k in ds.head) if (k != 'Code_') field(k, ds.head[k], true);
                return svc('getPrincipleConfig', { oldPartCode: props.partCode });
            }).then(function (ds) {
                var picked = {};
                path = ds.rows.filter(function (r) { return r.isClass && !r.isName; });
                ds.rows.forEach(function (r) { if (r.isChild) picked[r.currentCode] = r.childCode; });
                showPath();
                return loadRule(ds.head.Code_, picked, false);
            }).catch(fail);
        } else if (props.code) {
            svc('getPrincipleConfig2', { Code_: props.code }).then(function (ds) {
                path = ds.rows.filter(function (r) { return !r.isName; });
                showPath();
                return loadRule(props.code, {}, !(form.elements.PartCode_ || {}).value);
            }).catch(fail);
        } else
            listClasses();
    }
    document.addEventListener('DOMContentLoaded', function () {
        document.querySelectorAll('.ui-react[data-react=FrmMaterialCode]').forEach(start);
    });
})();
