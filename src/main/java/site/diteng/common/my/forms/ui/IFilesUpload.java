/*
 * Gives a form three default actions on the attached files of document tbNo: uploadFile builds the
 * attachment page, upload stores posted files and links them to the number, and download streams
 * one file back. uploadFile and upload share a per-user memory buffer under the key getId() +
 * ".uploadFile". upload writes its result message there and redirects to uploadFile, which shows
 * the message once and then clears it. The page's form posts to getId() + ".upload", and each grid
 * row links to getId() + ".download", matching the other two method names.
 */
package site.diteng.common.my.forms.ui;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DiskFileItem;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.MultipartFiles;
import cn.cerc.mis.core.MultipartFiles.MultipartFileEnum;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.UploadField;
import cn.cerc.ui.grid.DataGrid;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.other.UploadView;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.services.MyOss;

// Marks a form that keeps attached files of its documents (upload, list, download), linked by the document number tbNo.
public interface IFilesUpload extends IForm {

    // 附档页：列出本单附档，上传新附档
    default IPage uploadFile() {
        Vine012Upload jspPage = new Vine012Upload(this);
        jspPage.getHeader().setPageTitle(Lang.as("附档"));
        // The buffer key matches the one upload() writes its "msg" under; try-with-resources
        // closes the buffer before the page is returned.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getId() + ".uploadFile")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty number returns the page with only this message, before any menu, tool bar,
            // upload form or grid is built.
            if (Utils.isEmpty(tbNo))
                return jspPage.setMessage(Lang.as("单据编号不允许为空"));
            jspPage.getHeader().addLeftMenu(getId() + ".modify?tbNo=" + tbNo, Lang.as("修改单据"));
            new UISheetHelp(jspPage.getToolBar(this)).addLine(Lang.as("查看和上传附档文件"));

            UploadView upload = jspPage.createUploadView(buff);
            // The hidden tbNo field set just below carries the number in the post, because
            // upload() reads it only from the request parameter.
            upload.setAction(getId() + ".upload");
            new StringField(upload, Lang.as("单据编号"), "tbNo").setHidden(true);
            // setMultiple lets one post carry several files, and upload() loops over all of them.
            new UploadField(upload, Lang.as("附件"), MultipartFileEnum.file1).setMultiple(true);
            upload.current().setValue("tbNo", tbNo);
            new ButtonField(upload.getButtons(), Lang.as("上传"), "submit", "upload");
            upload.readAll();

            // Only files already linked to this document number appear in the grid.
            DataSet ds = new MyOss(this).getFileLinkList(tbNo, true);
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), ds);
            new ItField(grid);
            new StringField(grid, Lang.as("文件名"), "name_", 10).createUrl((record, url) -> {
                url.setSite(record.getString("url_"));
                url.setTarget("_blank");
            });
            new DoubleField(grid, Lang.as("文件大小"), "size_", 4).createText(
                    (record, html) -> html.print(Utils.formatFloat("#.##", record.getDouble("size_") / 1024) + "KB"));
            new DateTimeField(grid, Lang.as("上传时间"), "create_time_");
            // The link carries fileId, fileName and tbNo, which are the three parameters
            // download() reads.
            new OperaField(grid).setShortName("").setValue(Lang.as("下载")).createUrl((record, url) -> {
                url.setSite(getId() + ".download");
                url.putParam("fileId", record.getString("file_id_"));
                url.putParam("fileName", record.getString("name_"));
                url.putParam("tbNo", tbNo);
            });

            String msg = jspPage.getValue(buff, "msg");
            // The message is shown once and then blanked, so reloading the page does not repeat
            // it.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 存入上传的文件，并关联到本单
    default IPage upload() throws IOException, DataValidateException {
        String tbNo = getRequest().getParameter("tbNo");
        int count = 0;
        // Form fields and zero-size items are skipped, so posting with no file leaves count at 0
        // and sets the "choose a file first" message.
        for (DiskFileItem fileItem : MultipartFiles.get(this)) {
            if (fileItem.isFormField() || fileItem.getSize() == 0)
                continue;
            // The empty-number check sits inside the loop, so it throws only when at least one
            // real file was posted.
            if (Utils.isEmpty(tbNo))
                throw new DataValidateException(Lang.as("单据编号不允许为空"));
            MyOss myOss = new MyOss(this);
            String fileId = myOss.upload(fileItem);
            // Each stored file is linked to tbNo, with key1 set to this form's id and data0 set to
            // the number.
            myOss.appendLink(fileId, tbNo, item -> item.key1(getId()).data0(tbNo));
            count++;
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getId() + ".uploadFile")) {
            buff.setValue("msg", count > 0 ? Lang.as("附件上传成功！") : Lang.as("请先选择需要上传的附件！"));
        }
        // The redirect passes tbNo back, so the attachment page reloads with the new files listed.
        return new RedirectPage(this, getId() + ".uploadFile").put("tbNo", tbNo);
    }

    // 下载附档
    default void download() throws IOException {
        String fileId = getRequest().getParameter("fileId");
        // The name is URL-encoded as UTF-8 before going into the Content-Disposition header.
        String fileName = Utils.encode(getRequest().getParameter("fileName"), StandardCharsets.UTF_8.name());
        // reset clears any earlier buffered output and headers before the download headers are
        // set.
        getResponse().reset();
        getResponse().setContentType("application/octet-stream;charset=UTF-8");
        getResponse().addHeader("Content-Disposition", "attachment;filename=" + fileName);
        MyOss myOss = new MyOss(this);
        var file = myOss.findById(fileId);
        // If no file matches fileId, the response carries only the headers and no body, and the
        // count is not updated.
        if (file.isPresent()) {
            myOss.updateDownloadTimes(fileId, getRequest().getParameter("tbNo"), "*", "*");
            MongoOSS.bucket().downloadToStream(file.get().getId(), getResponse().getOutputStream());
        }
    }
}
