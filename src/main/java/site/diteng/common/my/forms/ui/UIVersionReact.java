package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

// Mount point of a script-built view: its name and start values go out as data attributes, and its script when static/js has one.
public class UIVersionReact extends UIComponent {
    private String react = "";
    private DataRow props = new DataRow();

    public UIVersionReact(UIComponent owner, String id) {
        super(owner);
        setId(id);
    }

    public UIVersionReact addReact(String react, DataRow props) {
        this.react = react;
        this.props = props;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div id=\"%s\" class=\"ui-react\" data-react=\"%s\" data-props=\"%s\"></div>", escape(getId()),
                escape(react), escape(props.json()));
        // a view that has its script here (static/js/<view>.js) builds itself from it
        if (UIVersionReact.class.getResource("/static/js/" + react + ".js") != null)
            html.print("<script src=\"/static/js/%s.js\"></script>", escape(react));
    }
}
