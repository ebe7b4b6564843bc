/*
 * Renders a record's attachment box: a heading with a link to the manage URL, one download link
 * per row of the data set, then a multipart upload form. The form carries the collected hidden
 * inputs and a file input named after the chosen part. Setters and addHidden must run before
 * output, which reads all state in one pass. The base of each download link comes from the
 * UrlRecord returned by getDonwloadUrl, which callers fill in.
 */
package site.diteng.common.my.forms.ui;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.MultipartFiles.MultipartFileEnum;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

// Attached files of a record: download links, an upload form (multipart) and a link to the file page.
public class UIFilesList extends UIComponent {
    private final String uploadAction;
    private final String manageUrl;
    private final UrlRecord downloadUrl = new UrlRecord();
    /**
     * Pre-rendered hidden inputs are appended in call order and emitted verbatim into the upload
     * form; name and value are escaped when each one is added.
     */
    private final StringBuilder hiddens = new StringBuilder();
    private String formId = "filesList";
    /**
     * Its enum name becomes the file input's name attribute, e.g. file1.
     */
    private MultipartFileEnum partFile = MultipartFileEnum.file1;
    private DataSet dataSet;

    public UIFilesList(UIComponent owner, String uploadAction, String manageUrl) {
        super(owner);
        this.uploadAction = uploadAction;
        this.manageUrl = manageUrl;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setPartFile(MultipartFileEnum partFile) {
        this.partFile = partFile;
    }

    public void addHidden(String name, String value) {
        hiddens.append(String.format("<input type='hidden' name=\"%s\" value=\"%s\"/>", escape(name), escape(value)));
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public UrlRecord getDonwloadUrl() {
        return downloadUrl;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div class='ui-files'><h4>%s <a href=\"%s\">%s</a></h4><ul>", Lang.as("附件"), escape(manageUrl),
                Lang.as("管理"));
        // Without a data set the list stays empty, but the upload form still renders.
        if (dataSet != null) {
            // Rewinds first so every row is listed even if the set was read before.
            dataSet.first();
            while (dataSet.fetch()) {
                String id = dataSet.getString("file_id_");
                String name = dataSet.getString("name_");
                // A row with an empty name shows its file id as both the link text and the file
                // name.
                name = name.isEmpty() ? id : name;
                String site = downloadUrl.getUrl();
                // The separator keeps an existing query string: a site of "/dl?a=1" yields
                // "/dl?a=1&amp;fileId=…", a bare "/dl" yields "/dl?fileId=…". The name is
                // URL-encoded as UTF-8, then HTML-escaped.
                html.print("<li><a href=\"%s%sfileId=%s&fileName=%s\">%s</a></li>", escape(site),
                        site.contains("?") ? "&amp;" : "?", escape(id),
                        escape(URLEncoder.encode(name, StandardCharsets.UTF_8)), escape(name));
            }
        }
        html.print("</ul><form id=\"%s\" method='post' enctype='multipart/form-data' action=\"%s\">%s", escape(formId),
                escape(uploadAction), hiddens);
        html.print("<input type='file' name='%s' multiple/><button type='submit'>%s</button></form></div>", partFile.name(),
                Lang.as("上传"));
    }
}
