// Stand-in for the outside framework cn.cerc.*: an img tag.
package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.other.AliyunOssProcess;

public class UIImage extends UIComponent {
    private String src;
    private AliyunOssProcess process;

    public UIImage(UIComponent owner) {
        super(owner);
        setRootLabel("img");
    }

    public UIImage() {
        this(null);
    }

    public UIImage setSrc(String src) {
        this.src = src;
        return this;
    }

    public UIImage setWidth(String width) {
        setCssProperty("width", width);
        return this;
    }

    public UIImage setHeight(String height) {
        setCssProperty("height", height);
        return this;
    }

    public UIImage setProcess(AliyunOssProcess process) {
        this.process = process;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        String s = src == null ? "" : src;
        if (process != null && !s.isEmpty())
            s += (s.contains("?") ? "&" : "?") + process.toString();
        setCssProperty("src", s);
        beginOutput(html);
    }
}
