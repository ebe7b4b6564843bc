/*
 * Serves the image pages of an owner form through local SvrImage calls. It lists images, uploads
 * and edits them, and manages the promotion slots. Uploaded files go to MyOss, and SvrImage is
 * told the file id together with the owner formId. Results are shown as a flash message kept in
 * the user's form buffer. An action stores the message and redirects, and the next list render
 * reads it and clears it. The image source comes from the same buffer under "source", defaulting
 * to "pc".
 */
package site.diteng.common.pdm.forms;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DiskFileItem;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.MultipartFiles;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.services.MyOss;

// Image gallery of an owner page through SvrImage: list (exec), upload (append), edit or delete one (modify, with
// ?fileId=), and the promotion slots (newExec, salesAppendUrl, delSalesImageUrl). Pages are formId.<method>.
public class ImageGather {
    // image source kinds by number (SrcType_ of a request); 5, the default, holds the pc pictures the pages upload
    public static final Map<Integer, String> folders = Map.of(5, "pc");
    /**
     * Promotion slot names; each becomes a footer button labelled without "Url_", so "ToppingUrl_"
     * shows as "Topping".
     */
    private static final String[] SALES = { "ToppingUrl_", "NewProUrl_", "HotMeltUrl_", "SaleUrl_", "ClassicsUrl_",
            "PromotionUrl_" };
    private final IForm form;
    private final int columns;
    private final Map<String, String> menuPath;
    private final String ownerPage;
    private final String formId;
    /**
     * Starts as the form itself; setSession replaces it, and every SvrImage call and MyOss request
     * then uses the new handle.
     */
    private IHandle handle;
    /**
     * The upload button disappears once the list holds this many images; the default is 10.
     */
    private int maxFileNumber = 10;
    /**
     * When false, modify neither offers the delete button nor performs a posted delete.
     */
    private boolean deleteFile = true;

    public ImageGather(IForm form, int columns, Map<String, String> menuPath, String ownerPage, String formId) {
        this.form = form;
        this.columns = columns;
        this.menuPath = menuPath;
        this.ownerPage = ownerPage;
        this.formId = formId;
        this.handle = form;
    }

    public void setMaxFileNumber(int maxFileNumber) {
        this.maxFileNumber = maxFileNumber;
    }

    public void setDeleteFile(boolean deleteFile) {
        this.deleteFile = deleteFile;
    }

    // The corp (account book) whose images are shown.
    public void setSession(ISession session) {
        this.handle = new Handle(session);
    }

    /**
     * Builds a page with every menuPath entry as a left menu item, in the map's iteration order.
     */
    private UICustomPage page(String title) {
        UICustomPage page = new UICustomPage(form);
        menuPath.forEach((url, caption) -> page.getHeader().addLeftMenu(url, caption));
        page.getHeader().setPageTitle(title);
        return page;
    }

    /**
     * Reads the source kept for ownerPage in the user's form buffer and falls back to "pc" when
     * none is stored.
     */
    private String source() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), ownerPage)) {
            String source = buff.getString("source");
            return source.isEmpty() ? "pc" : source;
        }
    }

    /**
     * Copies the caller's head and adds OwnerPage_. A file id goes into the head and into one body
     * row, so the service can read it from either place.
     */
    private ServiceSign call(String method, DataRow head, String fileId) {
        DataSet dataIn = new DataSet();
        dataIn.head().copyValues(head);
        dataIn.head().setValue("OwnerPage_", formId); // the images belong to the form; ownerPage keys its buffer
        if (fileId != null) {
            dataIn.head().setValue("FileId_", fileId);
            dataIn.append().setValue("FileId_", fileId);
        }
        return new ServiceSign("SvrImage." + method).callLocal(handle, dataIn);
    }

    /**
     * An empty string when MyOss gives no URL, which leaves the img tag without a picture.
     */
    private String url(String fileId) {
        return new MyOss(handle).getUrl(fileId, null).orElse("");
    }

    /**
     * Renders one figure per row in a grid of columns columns, with at least 1 even when the value
     * is 0 or negative. A null param captions rows with data3_ and links "修改"; otherwise rows are
     * captioned with key2_ and linked "删除".
     */
    private void images(UICustomPage page, DataSet ds, String method, String param) {
        new UIComponent(page.getContent()) {
            @Override
            public void output(HtmlWriter html) {
                html.print("<div class='ui-gallery' style='display:grid;grid-template-columns:repeat(%d,1fr)'>",
                        Math.max(columns, 1));
                // Puts the set at its start so the fetch loop walks every row.
                ds.first();
                while (ds.fetch()) {
                    String id = ds.getString("file_id_");
                    html.print("<figure><img src=\"%s\" style='max-width:100%%'/><figcaption>%s ", escape(url(id)),
                            escape(ds.getString(param == null ? "data3_" : "key2_")));
                    html.print("<a href=\"%s.%s?fileId=%s\">%s</a>", formId, method, escape(id),
                            Lang.as(param == null ? "修改" : "删除"));
                    html.print("</figcaption></figure>");
                }
                html.print("</div>");
            }
        };
    }

    /**
     * Lists images of the current source. With the default limit, 9 images still show the upload
     * button and 10 hide it. The stored flash message is consumed on each render.
     */
    public IPage exec() {
        UICustomPage page = page(form.getName());
        ServiceSign svr = call("search", DataRow.of("SrcType_", source()), null);
        if (svr.isFail())
            return page.setMessage(svr.message());
        images(page, svr.dataOut(), "modify", null);
        if (svr.dataOut().size() < maxFileNumber)
            page.getFooter().addButton(Lang.as("上传图片"), formId + ".append");
        return page.setMessage(message());
    }

    public IPage newExec() {
        UICustomPage page = page(Lang.as("促销广告"));
        // Called directly rather than through call(), so only OwnerPage_ is sent and no source
        // type.
        ServiceSign svr = new ServiceSign("SvrImage.salesSearch").callLocal(handle, DataRow.of("OwnerPage_", formId));
        if (svr.isFail())
            return page.setMessage(svr.message());
        images(page, svr.dataOut(), "delSalesImageUrl", "key2_");
        for (String source : SALES)
            page.getFooter().addButton(source.replace("Url_", ""), formId + ".salesAppendUrl?source=" + source);
        return page.setMessage(message());
    }

    // The uploaded file (stored) and the other posted values.
    private String upload(Map<String, String> values) throws Exception {
        String fileId = null;
        List<DiskFileItem> items = MultipartFiles.get(form);
        for (DiskFileItem item : items) {
            if (item.isFormField())
                values.put(item.getFieldName(), item.getString());
            else if (item.getSize() > 0)
                fileId = new MyOss(handle).upload(item);
        }
        return fileId;
    }

    /**
     * The form has one file input, file1, plus one text input per field, labelled with its
     * underscores removed, so "PartCode_" shows as "PartCode".
     */
    private void uploadForm(UICustomPage page, String action, String... fields) {
        new UIComponent(page.getContent()) {
            @Override
            public void output(HtmlWriter html) {
                html.print("<form method='post' enctype='multipart/form-data' action=\"%s\">", escape(action));
                html.print("<div class='field'><input type='file' name='file1' accept='image/*'/></div>");
                for (String f : fields)
                    html.print("<div class='field'><label>%s</label><input name='%s'/></div>", f.replace("_", ""), f);
                html.print("<button type='submit'>%s</button></form>", Lang.as("上传"));
            }
        };
    }

    /**
     * A post that carries a file appends the image and redirects to the list with the result
     * stored as a flash message. Without a file the upload form is shown. Posted fields are copied
     * after SrcType_ and Source_, so a field of the same name replaces them.
     */
    public IPage append() throws Exception {
        Map<String, String> values = new LinkedHashMap<>();
        String fileId = upload(values);
        if (fileId != null) {
            DataRow head = DataRow.of("SrcType_", source(), "Source_", "image");
            values.forEach(head::setValue);
            ServiceSign svr = call("append", head, fileId);
            setMessage(svr.isFail() ? svr.message() : Lang.as("上传成功"));
            return new RedirectPage(form, formId);
        }
        UICustomPage page = page(Lang.as("上传图片"));
        uploadForm(page, formId + ".append", "Summary_", "ExternalLinks_", "PartCode_");
        return page;
    }

    /**
     * Handles three cases on one URL: a delete request, a save of the three text fields, and plain
     * display. Display runs after a save, so the form shows the stored values.
     */
    public IPage modify() {
        String fileId = form.getRequest().getParameter("fileId");
        UICustomPage page = page(Lang.as("修改图片"));
        var request = form.getRequest();
        if (request.getParameter("delete") != null && deleteFile) {
            ServiceSign svr = call("delete", new DataRow(), fileId);
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), formId)) {
                buff.setValue("msg", svr.isFail() ? svr.message() : Lang.as("删除成功")); // shown by the list
            }
            return new RedirectPage(form, formId);
        }
        // The presence of Summary_ marks a post of the edit form.
        if (request.getParameter("Summary_") != null) {
            DataRow head = DataRow.of("SrcType_", source(), "Source_", "image");
            for (String f : new String[] { "Summary_", "ExternalLinks_", "PartCode_" })
                head.setValue(f, request.getParameter(f));
            ServiceSign svr = call("modify", head, fileId);
            page.setMessage(svr.isFail() ? svr.message() : Lang.as("保存成功"));
        }
        // Fetched after any modify so the inputs show the values just saved.
        ServiceSign svr = call("download", DataRow.of("SrcType_", source()), fileId);
        if (svr.isFail())
            return page.setMessage(svr.message());
        DataRow row = svr.dataOut().head(); // SvrImage.download answers in the head
        new UIComponent(page.getContent()) {
            @Override
            public void output(HtmlWriter html) {
                // The form has no action, so it posts back to the current URL and keeps its fileId
                // parameter.
                html.print("<img src=\"%s\" style='max-width:100%%'/><form method='post'>", escape(url(fileId)));
                // Each entry is the input name, the result field whose value fills it, and the
                // label text.
                String[][] fields = { { "Summary_", "Summary_", "说明" }, { "ExternalLinks_", "ExternalLinks_", "外部链接" },
                        { "PartCode_", "PartCode_", "商品编号" } };
                for (String[] f : fields)
                    html.print("<div class='field'><label>%s</label><input name='%s' value=\"%s\"/></div>", Lang.as(f[2]),
                            f[0], escape(row.getString(f[1])));
                html.print("<button type='submit'>%s</button></form>", Lang.as("保存"));
            }
        };
        if (deleteFile)
            page.getFooter().addButton(Lang.as("删除"), formId + ".modify?delete=1&fileId=" + fileId);
        return page;
    }

    public IPage salesAppendUrl() throws Exception {
        Map<String, String> values = new LinkedHashMap<>();
        String fileId = upload(values);
        // A posted Source_ wins over the source query parameter; the upload form's action repeats
        // ?source= so the slot survives the post.
        String source = values.getOrDefault("Source_", form.getRequest().getParameter("source"));
        if (fileId != null) {
            // PartCode_ defaults to an empty string when it is not posted.
            DataRow head = DataRow.of("Source_", source, "PartCode_", values.getOrDefault("PartCode_", ""));
            ServiceSign svr = call("salesAppendUrl", head, fileId);
            setMessage(svr.isFail() ? svr.message() : Lang.as("设置成功"));
            return new RedirectPage(form, formId + ".newExecute");
        }
        UICustomPage page = page(Lang.as("设置促销广告") + " " + source);
        uploadForm(page, formId + ".salesAppendUrl?source=" + source, "PartCode_");
        return page;
    }

    /**
     * Deletes the image named by the fileId parameter; unlike modify, this does not check
     * deleteFile.
     */
    public IPage delSalesImageUrl() {
        ServiceSign svr = call("delete", new DataRow(), form.getRequest().getParameter("fileId"));
        setMessage(svr.isFail() ? svr.message() : Lang.as("删除成功"));
        return new RedirectPage(form, formId + ".newExecute");
    }

    /**
     * Stores the flash message under ownerPage in the user's form buffer for the next list render.
     */
    private void setMessage(String msg) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), ownerPage)) {
            buff.setValue("msg", msg);
        }
    }

    /**
     * Returns and clears the stored message, so it shows once; it gives null when nothing is
     * stored.
     */
    private String message() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), ownerPage)) {
            String msg = buff.getString("msg");
            buff.setValue("msg", "");
            return msg.isEmpty() ? null : msg;
        }
    }
}
