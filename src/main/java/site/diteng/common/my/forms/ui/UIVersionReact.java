package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

// Mount point of a script-built view: its name and start values go out as data attributes.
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
    }
}
