/*
 * Builds a full HTML page for a form and writes it to the response. Callers fill the header,
 * document header (search), content, tool bar and footer, and register CSS files, script files and
 * script code. toHtml then emits them in a fixed order. The message line sits above the document,
 * tool bar and footer print only when they have something, and the kit functions come before the
 * caller's functions and the load handler. Components created with the page as owner land in the
 * content area.
 */
package site.diteng.common.my.forms.ui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.grid.DataGrid;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletResponse;
import site.diteng.common.my.forms.ui.other.UploadView;
import site.diteng.common.my.forms.ui.page.UIPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UIToolbar;

// Server-rendered page: header, message line, document (search header + content), tool bar, footer and scripts.
public class UICustomPage extends UIPage {
    /**
     * The page stylesheet and script are always loaded before any file added through the add
     * methods.
     */
    public static final String CSS = "/static/ui.css";
    public static final String JS = "/static/ui.js";
    // for the third-party jQuery plugins the pages load (jSignature); ui.js, loaded after it, keeps $ its own
    public static final String JQUERY = "/static/js/jquery/jquery.min.js";
    // Script functions of the kit (the rest is in ui.js): search wait note, date and month pickers.
    private static final String KIT = """
            function waitOnSubmit(id) { var f = document.getElementById(id); if (f) f.addEventListener('submit',
                function() { var m = document.getElementById('msg'); m.hidden = false; m.textContent = '...'; }); }
            function pickInput(id, type) { var e = document.getElementById(id); e.type = type;
                if (e.showPicker) e.showPicker(); }
            function showDateDialog(id) { pickInput(String(id).split(',')[0], 'date'); }
            function showYMDialog(id) { pickInput(String(id).split(',')[0], 'month'); }""";
    /**
     * The header is built in the constructor because it needs the form.
     */
    private final UIHeader header;
    /**
     * Tool bar, footer and document are created without an owner; toHtml outputs each of them
     * explicitly.
     */
    private final UIToolbar toolBar = new UIToolbar(null);
    private final UIFooter footer = new UIFooter(null);
    private final UIDocument document = new UIDocument();
    private final List<String> cssFiles = new ArrayList<>();
    private final List<String> scriptFiles = new ArrayList<>();
    /**
     * scriptCodes run inside the window load handler, while scriptFunctions are printed at the top
     * level of the script before it.
     */
    private final List<Consumer<HtmlWriter>> scriptCodes = new ArrayList<>();
    private final List<Consumer<HtmlWriter>> scriptFunctions = new ArrayList<>();
    private String message;
    /**
     * When set, the load handler calls waitOnSubmit with this id, which reveals #msg with "..."
     * when that form submits.
     */
    private String searchWaitingId;
    /**
     * The tool bar is printed only while this is true and it has components.
     */
    private boolean aside = true;
    private String bodyClass = "";
    /**
     * Counter behind nextFormNo, starting at 0.
     */
    private int formNo;

    // The page's document: a header area (search) above the content.
    public class UIDocument extends UIComponent {
        /**
         * Both parts take the document as owner, so the search header is added, and rendered,
         * before the content.
         */
        private final UIComponent header = new UIComponent(this).setRootLabel("div").setCssClass("ui-document-header");
        private final UIComponent content = new UIComponent(this).setRootLabel("div").setCssClass("ui-content");

        public UIDocument() {
            super(null);
        }

        public UIComponent getHeader() {
            return header;
        }

        public UIComponent getContent() {
            return content;
        }

        public UICustomPage getPage() {
            return UICustomPage.this;
        }
    }

    public UICustomPage(IForm form) {
        super(form);
        header = new UIHeader(null, form);
        // The title starts as the form's name and can be replaced through getHeader().
        header.setPageTitle(getForm().getName());
    }

    // Components created with the page as owner go into the content.
    @Override
    public void addComponent(UIComponent child) {
        // Any new component created with the page as owner is redirected into the content area.
        getContent().addComponent(child);
    }

    public boolean isPhone() {
        return getForm().isPhone();
    }

    public UIHeader getHeader() {
        return header;
    }

    public UIToolbar getToolBar() {
        return toolBar;
    }

    public UIToolbar getToolBar(IHandle handle) {
        return toolBar;
    }

    public UIFooter getFooter() {
        return footer;
    }

    public UIDocument getDocument() {
        return document;
    }

    public UIComponent getContent() {
        return document.getContent();
    }

    public UICustomPage setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The error only sets the message line and returns this page itself.
     */
    public IPage showError(String message) {
        return setMessage(message);
    }

    public DataGrid createGrid(UIComponent owner, DataSet dataSet) {
        DataGrid grid = new DataGrid(owner);
        grid.setDataSet(dataSet);
        // Phone mode follows the form, so the grid lays out the same way as the rest of the page.
        grid.setPhone(isPhone());
        return grid;
    }

    public UIFormVertical createForm() {
        return new UIFormVertical(getContent());
    }

    public UIFormHorizontal createSearch() {
        return createSearch(null);
    }

    public UIFormHorizontal createSearch(MemoryBuffer buff) {
        // Search forms go into the document header, above the content; buff may be null.
        UIFormHorizontal search = new UIFormHorizontal(document.getHeader());
        search.setBuffer(buff);
        return search;
    }

    public UploadView createUploadView(MemoryBuffer buff) {
        return new UploadView(getContent(), buff);
    }

    public void addMenuPath(String url, String caption) {
        header.addLeftMenu(url, caption);
    }

    public void addCssFile(String file) {
        cssFiles.add(file);
    }

    public void addScriptFile(String file) {
        scriptFiles.add(file);
    }

    /**
     * The "Summer" variants add to the same lists as addCssFile and addScriptFile, so call order
     * across both decides load order.
     */
    public void addSummerCssFile(String file) {
        cssFiles.add(file);
    }

    public void addSummerScriptFile(String file) {
        scriptFiles.add(file);
    }

    // Code run once the page has loaded.
    public void addScriptCode(Consumer<HtmlWriter> code) {
        scriptCodes.add(code);
    }

    // Script functions defined at the top level of the page.
    public void addScriptFunction(Consumer<HtmlWriter> code) {
        scriptFunctions.add(code);
    }

    public void appendContent(Consumer<HtmlWriter> code) {
        // The code runs now into its own writer, and the captured text is printed at render time,
        // so later changes do not reach it.
        HtmlWriter html = new HtmlWriter();
        code.accept(html);
        new UIComponent(getContent()) {
            @Override
            public void output(HtmlWriter out) {
                out.print(html.toString());
            }
        };
    }

    public void setSearchWaitingId(String id) {
        this.searchWaitingId = id;
    }

    public int nextFormNo() {
        // The value is pre-incremented, so the first call returns 1, then 2, and so on.
        return ++formNo;
    }

    protected void setBodyClass(String bodyClass) {
        this.bodyClass = bodyClass;
    }

    public void disableAside() {
        this.aside = false;
    }

    public void put(String key, Object value) {
        // Values are stored as request attributes of the form's request; add does the same.
        getForm().getRequest().setAttribute(key, value);
    }

    public void add(String key, Object value) {
        put(key, value);
    }

    private static String src(String file) {
        // Paths starting with "/" or containing "://" are used as given; others go under /static/,
        // for example "js/a.js" becomes "/static/js/a.js".
        return file.startsWith("/") || file.contains("://") ? file : "/static/" + file;
    }

    public String toHtml() {
        HtmlWriter html = new HtmlWriter();
        html.println("<!DOCTYPE html><html><head><meta charset='UTF-8'>");
        html.println("<meta name='viewport' content='width=device-width, initial-scale=1'>");
        html.println("<title>%s</title>", UIComponent.escape(header.getPageTitle()));
        html.println("<link rel='stylesheet' href='%s'>", CSS);
        for (String f : cssFiles)
            html.println("<link rel='stylesheet' href='%s'>", src(f));
        // jQuery loads before ui.js and before any added script files.
        html.println("<script src='%s'></script>", JQUERY);
        html.println("<script src='%s'></script>", JS);
        for (String f : scriptFiles)
            html.println("<script src='%s'></script>", src(f));
        // The body class is "phone" or "pc", followed by the class from setBodyClass.
        html.println("</head><body class='%s %s'>", isPhone() ? "phone" : "pc", bodyClass);
        header.output(html);
        html.print("<div class='ui-main'><content>");
        // An empty or null message keeps #msg hidden, but it stays in the page so the submit wait
        // note can reveal it.
        html.print("<div class='ui-message' id='msg'%s>%s</div>", message == null || message.isEmpty() ? " hidden" : "",
                message == null ? "" : message);
        document.output(html);
        html.print("</content>");
        if (aside && !toolBar.getComponents().isEmpty())
            toolBar.output(html);
        html.println("</div>");
        // An empty footer prints nothing.
        if (!footer.isEmpty())
            footer.output(html);
        html.println("<script>");
        // KIT is printed first so the caller's functions and the load code can call pickInput,
        // waitOnSubmit and the date pickers.
        html.println(KIT);
        for (var f : scriptFunctions)
            f.accept(html);
        html.println("window.addEventListener('load', function() {");
        if (searchWaitingId != null)
            html.println("waitOnSubmit('%s');", searchWaitingId);
        for (var f : scriptCodes)
            f.accept(html);
        html.println("});</script></body></html>");
        return html.toString();
    }

    @Override
    public String execute() throws ServletException, IOException {
        // The whole page is written here and null is returned after it.
        HttpServletResponse response = getForm().getResponse();
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().print(toHtml());
        return null;
    }
}
