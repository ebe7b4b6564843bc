/*
 * Maintains the images and general attachments stored for a part record. execute lists parts with
 * their image counts and links each row to listPartImages, which shows main and secondary images,
 * offers an upload form that posts to uploadsImg, and links every image to delete; uploadFile,
 * upload, download and deleteFile do the same for attachments, optionally scoped to a step code.
 * The display pages and the action methods share per-user MemoryBuffer entries keyed by the class
 * name plus a method name: an action writes a "msg" value and redirects, and the display page
 * shows that message once and clears it. Image uploads and deletes adjust the part's file count
 * through ApiPartInfo.UpdateFileNum and queue a QueuePartAccessoryNotice; attachment uploads and
 * deletes queue the notice only. checkFiles separately scans template records for files missing
 * from GridFS storage.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.tool.LogUtils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DiskFileItem;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.MultipartFiles;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.UploadField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.PhoneLine;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import com.sytenix.pdm.queue.QueuePartAccessoryNotice;
import com.sytenix.pdm.queue.data.PartAccessoryChangeSendMsgData;
import com.mongodb.BasicDBObject;
import com.mongodb.client.gridfs.model.GridFSFile;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import org.apache.commons.fileupload2.core.FileUploadException;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.ErpServer;
import site.diteng.common.doc.utils.ChangeApplyUtils;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.NumBadgeItem;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.Vine012Upload;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.other.UIImageList;
import site.diteng.common.my.forms.ui.other.UploadView;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.utils.FileIcon;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.sign.StockServices;
import site.diteng.trade.api.ApiPartInfo;

/**
 * Registered as a Pdm web form that needs the base.product.manage permission; prototype scope
 * makes Spring create a new instance on each lookup, so request-bound state in the form is not
 * shared.
 */
@Webform(module = "Pdm", name = "商品图片维护", group = MenuGroupEnum.基本设置)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class TFrmPartImage extends CustomForm {
    private static final Logger log = LoggerFactory.getLogger(TFrmPartImage.class);
    /**
     * Maps the upload inputs file1, file2 and file3 to main image, secondary image and general
     * attachment; uploadsImg treats every file item other than file1 as a secondary image, and
     * upload stores only file3 items.
     */
    private static final MultipartFiles.MultipartFileEnum 商品主图 = MultipartFiles.MultipartFileEnum.file1;
    private static final MultipartFiles.MultipartFileEnum 商品附图 = MultipartFiles.MultipartFileEnum.file2;
    private static final MultipartFiles.MultipartFileEnum 附件 = MultipartFiles.MultipartFileEnum.file3;
    
    /**
     * Builds the part search page: it reads the search form into a per-user buffer, splits the
     * category path into up to three levels, calls searchPartImageTOSS, renders the result as
     * phone blocks or a PC grid with a link to listPartImages per row, then shows any pending
     * buffer message.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmPartInfo.class.getSimpleName(), Lang.as("商品资料维护"));
        header.setPageTitle(Lang.as("商品图片维护"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        // 帮助说明
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("商品图片维护"));
        // 数据来源
        UISheetUrl section2 = new UISheetUrl(toolbar);
        UrlRecord url1 = section2.addUrl();
        url1.setName(Lang.as("同步上游图片"));
        url1.setSite("TFrmPartCodeCompare");

        // The buffer key is the user code plus this class name, so search values persist across
        // this user's visits; try-with-resources closes it before the page is returned, including
        // on the early return after a failed search.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                TFrmPartImage.class.getSimpleName())) {
            jspPage.addScriptFile("js/base/product/TFrmPartInfo.js");
            jspPage.addScriptCode(html -> {
                html.print("trPosition();");  // 隐藏tr标签部分属性
                html.print("page_main();");   // 添加表单事件
            });

            // Starting values for the search row: FileNum_ 1 filters to parts with images, an
            // empty Classify_ applies no type filter, and MaxRecord_ is 500.
            DataRow dataIn = new DataRow();
            dataIn.setValue("FileNum_", 1);
            dataIn.setValue("Classify_", "");
            dataIn.setValue("MaxRecord_", 500);
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmPartImage").buffer(buff).dataRow(dataIn).strict(false);
            // On phones the optional filter blocks use the default-hidden display and the plain
            // template; on PC they use selectable display and the _pc template.
            int display = ViewDisplay.默认隐藏.ordinal(); // 默认隐藏
            search.templateId(this.getClass().getSimpleName() + "_execute_search"); // 切换模版
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal(); // pc端选择显示
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc"); // 模版自定义
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton()
                        .field("SearchText_")   // 输入值
                        .autofocus(true)    // 自动获取焦点
                        .maxRecord("MaxRecord_"));  // 显示条数

            search.addBlock(formStyle.getString(Lang.as("商品品牌"), "Brand_")
                        .dialog(DialogConfig.showBrandDialog())) // 商品品牌弹框
                        .display(display);  // 表单显示的内容，视图类
            search.addBlock(formStyle.getString(Lang.as("商品类别"), "PartClass_")
                    .dialog("showProductClassDialog")
                    .readonly(true))
                    .display(display);  // 商品类别
            // The FileNum_ codes sent to the service are 0 for all parts, 1 for parts with images
            // and 2 for parts without images.
            search.addBlock(formStyle.getString(Lang.as("有无图片"), "FileNum_")
                    .toMap("0", Lang.as("全部类型"))
                    .toMap("1", Lang.as("有图片"))
                    .toMap("2", Lang.as("无图片")))
                    .display(display);  // 0：全部、 1：有图片、2、无图片
            // An empty Classify_ means no filter; 0, 1 and 2 select ordinary parts, models and
            // sub-items, matching the labels drawn on each row below.
            search.addBlock(formStyle.getString(Lang.as("型号类别"), "Classify_")
                    .toMap("", Lang.as("请选择"))
                    .toMap("0", Lang.as("普通"))
                    .toMap("1", Lang.as("型号"))
                    .toMap("2", Lang.as("子项")))
                    .display(display);  // 型号类别

            // 自定义样式配置方法
            search.loadConfig(this);
            // 读取参数，并写入缓存
            search.readAll(this.getRequest(), "submit");

            // 浏览记录条数默认为500
            int maxRecord = Utils.strToIntDef(jspPage.getValue(buff, "maxRecord"), 500);
            // maxRecord comes from the buffer and falls back to 500 when absent or not numeric; it
            // is put on the page for the client side.
            jspPage.put("maxRecord", maxRecord);

            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // PartClass_ holds a path such as "Tools->Hand", which gives Class1_ "Tools" and
            // Class2_ "Hand" with no Class3_; an empty value splits into one empty string, so
            // Class1_ is set to "", and segments after the third are ignored.
            String[] partClass = search.dataRow().getString("PartClass_").split("->");
            if (partClass.length > 0) {// 分三级，并作为参数传递
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {// 分三级，并作为参数传递
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {// 分三级，并作为参数传递
                headIn.setValue("Class3_", partClass[2]);
            }
            // The search runs in-process; on failure only the message is shown and the page is
            // returned without a list.
            ServiceSign svr = StockServices.TAppPartStock.searchPartImageTOSS.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Phone clients get a two-block card per record, and other clients get a grid with
            // equivalent columns.
            if(this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);

                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();
                // 第一个板块
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(blockStyle.getIt());   // 序号字段
                // The cell content is built on demand from whichever row of dataOut is current
                // while the chunk iterates it.
                block1.slot1(chunkStyle.getCustomHideTitle(Lang.as("品名规格"),
                        "Code_", () -> {
                            String desc = dataOut.getString("Desc_");
                            String partCode = dataOut.getString("Code_");
                            String spec = dataOut.getString("Spec_");
                            // The spec is wrapped in grey markup only when non-empty, so parts
                            // without a spec add nothing after the link.
                            if (!"".equals(spec)) {
                                spec = String.format("<font style=\"color: #666666;\">%s</font>", spec);
                            }

                            // 型号、子项标签
                            UISpan classify = null;
                            // Classify_ 1 adds a model label and 2 a sub-item label; 0 adds no
                            // label, and any other positive value adds a span with no text.
                            if (dataOut.getInt("Classify_") > 0) {
                                classify = new UISpan();
                                classify.setRole("salesStatus");
                                if (dataOut.getInt("Classify_") == 1) {
                                    classify.setText(Lang.as("型号"));
                                } else if (dataOut.getInt("Classify_") == 2) {
                                    classify.setText(Lang.as("子项"));
                                }
                            }
                            UrlRecord url = new UrlRecord();
                            url.setSite("PartInfo");
                            url.setName(desc);
                            url.putParam("code", partCode);
                            url.setTarget("_blank");  // 新标签打开，不覆盖当前页
                            // The link text is the optional label followed by the description, and
                            // the spec follows outside the link; for example, a model part "Bolt"
                            // with spec "M6" renders as the label plus "Bolt", then grey "M6".
                            return String.format("<a href=\"%s\" target=\"%s\">%s%s</a> %s",
                                url.getUrl(), url.getTarget(),
                                classify != null ? classify.toString() : "", url.getName(), spec);
                        }))
                        .option("_ratio", "2");  // 指定字段宽度

                // Each card's action opens listPartImages for that row's part code.
                block1.slot2(blockStyle.getOpera(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite(TFrmPartImage.class.getSimpleName() + ".listPartImages");
                        url.putParam("partCode", dataOut.getString("Code_"));
                        return url.getUrl();
                    })
                    .text(Lang.as("图片管理")));

                // 第二个板块
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(blockStyle.getRowString(Lang.as("单位"), "Unit_"));
                block2.slot1(blockStyle.getRowString(Lang.as("图片数量"), "FileNum_"));
            } else {
                // The PC grid repeats the phone card's markup: the description cell has the same
                // label, link and spec format, and the action column opens the same listPartImages
                // URL.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                StringField col1 = new StringField(grid, Lang.as("品名规格"), "Code_", 12);
                col1.setShortName("");
                col1.createText((record, html) -> {
                    String desc = record.getString("Desc_");
                    String partCode = record.getString("Code_");
                    String spec = record.getString("Spec_");
                    if (!"".equals(spec)) {
                        spec = String.format("<font style=\"color: #666666;\">%s</font>", spec);
                    }

                    // 型号、子项标签
                    UISpan classify = null;
                    if (record.getInt("Classify_") > 0) {
                        classify = new UISpan();
                        classify.setRole("salesStatus");
                        if (record.getInt("Classify_") == 1) {
                            classify.setText(Lang.as("型号"));
                        } else if (record.getInt("Classify_") == 2) {
                            classify.setText(Lang.as("子项"));
                        }
                    }
                    UrlRecord url = new UrlRecord();
                    url.setSite("PartInfo");
                    url.setName(desc);
                    url.putParam("code", partCode);
                    url.setTarget("_blank");  // 新标签打开，不覆盖当前页
                    html.print("<a href=\"%s\" target=\"%s\">%s%s</a> %s",
                        url.getUrl(), url.getTarget(),
                        classify != null ? classify.toString() : "", url.getName(), spec);
                });
                new StringField(grid, Lang.as("单位"), "Unit_", 4);
                new DoubleField(grid, Lang.as("图片数量"), "FileNum_", 4);
                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                opera.setValue(Lang.as("图片管理"));
                opera.createUrl((record, url) -> {
                    url.setSite(TFrmPartImage.class.getSimpleName() + ".listPartImages");
                    url.putParam("partCode", record.getString("Code_"));
                });
            }
            // A message left in this form's buffer is shown once and then blanked so it does not
            // reappear on the next visit.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }
    
    /**
     * Shows one part's images: it counts the non-image attachments for the upload-file badge,
     * renders the image upload form that posts to uploadsImg, then lists main and secondary
     * images, each with a link to delete.
     */
    public IPage listPartImages() {
        Vine012Upload jspPage = new Vine012Upload(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmPartInfo.class.getSimpleName(), Lang.as("商品资料维护"));
        header.addLeftMenu(TFrmPartImage.class.getSimpleName(), Lang.as("商品图片维护"));
        header.setPageTitle(Lang.as("图片管理"));
        
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 帮助说明
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("商品附档管理"));
        section1.addLine(Lang.as("商品主图建议上传尺寸：800*800"));
        section1.addLine(Lang.as("商品附图建议上传尺寸：宽度800，高度不限"));
        section1.addLine(Lang.as("图片大小不宜超过2M，超过2M图片显示较慢"));
        
        // This buffer key is also opened by uploadsImg and delete, which leave their result
        // message in "msg" before redirecting here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                TFrmPartImage.class.getSimpleName() + ".listPartImages")) {

            String partCode = jspPage.getValue(buff, "partCode");
            // 图片上传
            UISheetUrl section2 = new UISheetUrl(toolbar);
            MyOss myOss = new MyOss(this);
            DataSet fileDs = myOss.getFileLinkList(partCode);

            // 去掉主图与附图，只统计其它附件
            while (fileDs.fetch()) {
                String fileType = fileDs.getString("key2_");
                if ("mainImages".equals(fileType) || "otherImages".equals(fileType)) {
                    fileDs.delete();
                }
            }
            NumBadgeItem numBadgeItem = new NumBadgeItem("fileNum", fileDs.size());
            // The badge opens uploadFile with an empty stepCode, which lists the part-level
            // attachments.
            numBadgeItem.setSite(TFrmPartImage.class.getSimpleName() + ".uploadFile")
                    .putParam("partCode", partCode)
                    .putParam("stepCode", "")
                    .setName(Lang.as("上传文件"));
            section2.addUrl(numBadgeItem.addScriptCode(jspPage)
                    .setTarget("_brank"));

            // The empty-code check comes after the toolbar is built, so the error page still has
            // its header, help and attachment link.
            if ("".equals(partCode)) {
                jspPage.setMessage(Lang.as("商品编号不允许为空"));
                return jspPage;
            }

            // The form posts the hidden partCode together with the selected files to uploadsImg.
            UploadView upload = jspPage.createUploadView(buff);
            upload.setAction(TFrmPartImage.class.getSimpleName() + ".uploadsImg");
            new StringField(upload, Lang.as("商品料号"), "partCode").setHidden(true);
            new StringField(upload, Lang.as("品名规格"), "descSpec").setReadonly(true);
            // descSpec shows "desc,spec", or only the description when the spec is empty; when no
            // part entity is found for the code, the field stays blank.
            BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(this, PartinfoEntity.class);
            partList.get(partCode).ifPresent(item -> {
                if (Utils.isEmpty(item.getSpec_())) {
                    upload.current().setValue("descSpec", item.getDesc_());
                } else {
                    upload.current().setValue("descSpec",
                            String.join(",", item.getDesc_(), item.getSpec_()));
                }
            });
            new UploadField(upload, Lang.as("商品主图"), 商品主图).setMultiple(true);
            new UploadField(upload, Lang.as("商品附图"), 商品附图).setMultiple(true);
            upload.current().setValue("partCode", partCode);
            new ButtonField(upload.getButtons(), Lang.as("上传图片"), "submit", "upload");
            upload.readAll();

            // 显示图片
            DataSet ds = myOss.getFileLinkList(partCode);
            // When the part has no links at all, the image group is not drawn.
            if (!ds.eof()) {
                UIGroupBox group = new UIGroupBox(jspPage.getContent());
                group.setCssClass("scrollArea");
                UIImageList uiMainFiles = new UIImageList(group, Lang.as("商品主图"));
                UIImageList uiOtherFiles = new UIImageList(group, Lang.as("商品附图"));
                // Two passes over the same rows, each rewound first, place all main images in the
                // first list and all secondary images in the second, whatever their stored order.
                ds.first();
                while (ds.fetch()) {
                    if ("mainImages".equals(ds.getString("key2_"))) {
                        // When no URL is available for a file id, an empty string is passed as the
                        // image source.
                        Optional<String> myUrl = myOss.getUrl(ds.getString("file_id_"), null);
                        UrlRecord deleteUrl = new UrlRecord();
                        deleteUrl.setSite(TFrmPartImage.class.getSimpleName() + ".delete");
                        deleteUrl.putParam("fileId", ds.getString("file_id_"));
                        deleteUrl.putParam("partCode", partCode);
                        deleteUrl.putParam("fileField", "mainImages");
                        // The delete URL carries the file id, part code and field name that delete
                        // needs; every "+" in the built URL is rewritten to %20.
                        uiMainFiles.add(myUrl.orElse(""), deleteUrl.getUrl().replaceAll("\\+", "%20"));
                    }
                }

                ds.first();
                while (ds.fetch()) {
                    if ("otherImages".equals(ds.getString("key2_"))) {
                        Optional<String> myUrl = myOss.getUrl(ds.getString("file_id_"), null);
                        UrlRecord deleteUrl = new UrlRecord();
                        deleteUrl.setSite(TFrmPartImage.class.getSimpleName() + ".delete");
                        deleteUrl.putParam("fileId", ds.getString("file_id_"));
                        deleteUrl.putParam("partCode", partCode);
                        deleteUrl.putParam("fileField", "otherImages");
                        uiOtherFiles.add(myUrl.orElse(""), deleteUrl.getUrl().replaceAll("\\+", "%20"));
                    }
                }
            }

            // The upload or delete result left in the buffer is shown once and then cleared.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }
    
    /**
     * Handles the image upload form: without update permission the files become a change request
     * instead of being stored; otherwise each non-empty file must be detected as an image, is
     * uploaded, is linked to the part as a main or secondary image, and adds 1 to the part's file
     * count.
     */
    public IPage uploadsImg() throws Exception {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                TFrmPartImage.class.getSimpleName() + ".listPartImages")) {

            String partCode = this.getRequest().getParameter("partCode");
            // A missing part code stops the upload with an exception before any file is read.
            if (Utils.isEmpty(partCode)) {
                throw new DataValidateException("part is null");
            }
            // Every normal exit redirects back to the image page of the same part, where the
            // buffered message is shown.
            String redirect = UrlRecord.builder("TFrmPartImage.listPartImages")
                    .put("partCode", partCode)
                    .build()
                    .getUrl();

            // The uploaded items are read from the session, including plain form fields, which the
            // loop below skips.
            List<DiskFileItem> uploadFiles = MultipartFiles.get(this.getSession());

            // Without update permission nothing is stored here; ChangeApplyUtils builds a change
            // request from the files, and its result row picks the message: errorMsg means the
            // request could not be created, OAErrorMsg means it was created but not sent for
            // approval, and neither means it was created and sent.
            if (!SecurityPolice.check(this, "base.product.manage", "update")) {
                // 没有商品资料修改权限，自动生成图片附件变更申请及审批流程

                DataRow errorMsg = ChangeApplyUtils.createChangeApply(this, uploadFiles,
                        TFrmPartInfo.class.getSimpleName(), partCode);
                if (errorMsg.hasValue("errorMsg")) {
                    String msg = String.format(Lang.as("您没有商品资料修改权限，自动生成文件变更申请单失败：%s，请联系客服！"),
                            errorMsg.getString("errorMsg"));
                    buff.setValue("msg", msg);
                } else if (errorMsg.hasValue("OAErrorMsg")) {
                    String msg = String.format(Lang.as("您没有商品资料修改权限，文件变更申请单自动送签失败：%s，请前往手动送签！"),
                            errorMsg.getString("OAErrorMsg"));
                    buff.setValue("msg", msg);
                } else {
                    String msg = Lang.as("您没有商品资料修改权限，已自动生成文件变更申请单，请联系签核人员进行审核！");
                    buff.setValue("msg", msg);
                }
                return new RedirectPage(this, redirect);
            }

            // fileName holds the name of the last stored image; it stays "" when no non-empty file
            // item exists, which selects the "choose an image first" message below.
            String fileName = "";
            for (DiskFileItem fileItem : uploadFiles) {
                if (!fileItem.isFormField()) {
                    if (fileItem.getSize() > 0) {
                        // 判斷文件类型是否为图片
                        String type = this.getMimeType(fileItem.getInputStream());
                        log.debug("file type {}", type);
                        if (!type.contains("image/")) {
                            throw new DataValidateException(Lang.as("上传失败,请确认上传的文件存在并且类型是图片!"));
                        }

                        // The lowercased original file name is set as the item's field name before
                        // upload.
                        fileName = fileItem.getName().toLowerCase();
                        log.debug(Lang.as("接收并保存文件：{}"), fileName);

                        MyOss myOss = new MyOss(this);
                        // Items from the file1 input are linked as mainImages, and items from
                        // every other input as otherImages; both links carry TFrmPartInfo as key1
                        // and the part code in data0.
                        if (fileItem.getFileId() == 商品主图) {
                            // 以原始文件名作为字段名
                            fileItem.setFieldName(fileName);
                            String fileId = myOss.upload(fileItem);
                            myOss.appendLink(fileId, partCode, item -> {
                                item.key1(TFrmPartInfo.class.getSimpleName());
                                item.key2("mainImages");
                                item.data0(partCode);
                            });
                        } else {
                            // 以原始文件名作为字段名
                            fileItem.setFieldName(fileName);
                            String fileId = myOss.upload(fileItem);
                            myOss.appendLink(fileId, partCode, item -> {
                                item.key1(TFrmPartInfo.class.getSimpleName());
                                item.key2("otherImages");
                                item.data0(partCode);
                            });
                        }
                        // 调用新增或减少OSS图片附件数量
                        var svr = SpringBean.get(ApiPartInfo.class)
                                .UpdateFileNum(this, DataRow.of(
                                "Code_", partCode, "Value_", 1));
                        // The count is raised by 1 for each stored image; when the service fails,
                        // the exception is thrown after that file's upload and link already exist.
                        if (!svr.isOk()) {
                            throw new WorkingException(svr.message());
                        }
                    }
                }
            }

            // The change notice is queued once per request, not once per file, and only when at
            // least one image was stored.
            if (!"".equals(fileName)) {
                // 向队列发送数据(OSS图片修改)
                PartAccessoryChangeSendMsgData data = new PartAccessoryChangeSendMsgData();
                data.setPartCode(partCode);
                data.setOperateType(PartAccessoryChangeSendMsgData.OperateType.新增);
                SpringBean.get(QueuePartAccessoryNotice.class).appendToLocal(this, data);

                buff.setValue("msg", Lang.as("图片上传成功！"));
            } else {
                buff.setValue("msg", Lang.as("请先选择需要上传的图片，并且后缀为.jpg！"));
            }

            JspPageDialog jspPage = new JspPageDialog(this);
            jspPage.put("partCode", partCode);

            return new RedirectPage(this, redirect);
        }
    }
    
    /**
     * Detects a stream's MIME type with Tika: the empty parser map leaves AutoDetectParser with
     * detection only, which sets the Content-Type metadata without extracting content; parse
     * errors are logged and whatever metadata was set is returned.
     */
    private String getMimeType(InputStream stream) {
        AutoDetectParser parser = new AutoDetectParser();
        parser.setParsers(new HashMap<>());
        Metadata metadata = new Metadata();
        try {
            parser.parse(stream, new DefaultHandler(), metadata, new ParseContext());
            stream.close();
        } catch (TikaException | SAXException | IOException e) {
            log.error(e.getMessage(), e);
        }
        return metadata.get("Content-Type");
    }
    
    /**
     * Deletes one image link: after the permission check it removes matching links from customers'
     * mapped parts, removes the part's own link for the given field, lowers the part's count by 1
     * and queues a delete notice, leaving a message for listPartImages.
     */
    public IPage delete() throws DataValidateException {
        String fileId = this.getRequest().getParameter("fileId");
        String partCode = this.getRequest().getParameter("partCode");
        String fileField = this.getRequest().getParameter("fileField");

        // The redirect is built before the permission check, so a denied request also lands back
        // on the same part's image page.
        String redirect = UrlRecord.builder("TFrmPartImage.listPartImages")
                .put("partCode", partCode)
                .build()
                .getUrl();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                TFrmPartImage.class.getSimpleName() + ".listPartImages")) {
            // 增加图片附件删除无权限管理限制
            if (!SecurityPolice.check(this, "base.product.manage", "update")) {
                buff.setValue("msg", Lang.as("您没有商品资料修改权限，不允许删除图片！"));
                return new RedirectPage(this, redirect);
            }
            MyOss myOss = new MyOss(this);
            // The customer copies are cleared before the part's own link, using the same file id
            // and image type.
            if ("mainImages".equals(fileField)) {
                deleteCusPart(partCode, fileId, "mainImages");
                myOss.deleteLink(fileId, partCode, item -> {
                    item.key1(TFrmPartInfo.class.getSimpleName());
                    item.key2("mainImages");
                });
            } else if ("otherImages".equals(fileField)) {
                deleteCusPart(partCode, fileId, "otherImages");
                myOss.deleteLink(fileId, partCode, item -> {
                    item.key1(TFrmPartInfo.class.getSimpleName());
                    item.key2("otherImages");
                });
            } else {
                // Any other field value throws before anything is deleted or counted.
                throw new DataValidateException(Lang.as("不支持的字段名称：") + fileField);
            }
            // 调用新增或减少OSS图片附件数量
            var svr = SpringBean.get(ApiPartInfo.class)
                    .UpdateFileNum(this, DataRow.of(
                            "Code_", partCode, "Value_", -1));
            // A failed count update throws after the links are already gone, so no notice is
            // queued and no success message is set.
            if (svr.isFail()) {
                throw new DataValidateException(svr.message());
            }

            // 向队列发送数据(OSS图片修改)
            PartAccessoryChangeSendMsgData data = new PartAccessoryChangeSendMsgData();
            data.setPartCode(partCode);
            data.setOperateType(PartAccessoryChangeSendMsgData.OperateType.删除);
            SpringBean.get(QueuePartAccessoryNotice.class).appendToLocal(this, data);

            buff.setValue("msg", Lang.as("该图片已删除！"));
        }
        return new RedirectPage(this, redirect);
    }

    /**
     * 删除下游客户对应商品中关联的同一图片，并更新其图片数量
     */
    private void deleteCusPart(final String partCode, final String fileId, final String imagesType) {
        // Finds the part_cus rows mapping this company's part to customer companies and customer
        // part codes; for each one it removes the same file link in the customer company, recounts
        // that customer part's remaining main and secondary image links, and sends the count to
        // the customer's server.
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "part_cus");
        query.addWhere().eq("CorpNo_", this.getCorpNo()).eq("PartCode_", partCode).build();
        // The mapping rows are only read, never edited.
        query.openReadonly();
        query.first();
        final MyOss myOss = new MyOss(this);
        while (query.fetch()) {
            String cusPartCode = query.getString("CusPart_");
            String cusCorpNo = query.getString("CusCorpNo_");
            myOss.deleteLink(cusCorpNo, fileId, cusPartCode, item -> {
                item.key1(TFrmPartInfo.class.getSimpleName());
                item.key2(imagesType);
            });
            // 调用新增或减少OSS图片附件数量
            DataSet mongoNet = myOss.getFileLinkList(cusCorpNo, cusPartCode);
            if (!mongoNet.eof()) {
                // Only mainImages and otherImages links count; for example, 2 main images, 1
                // secondary image and 1 document left give a Value_ of 3.0.
                final List<DataRow> list = mongoNet.records().stream()
                        .filter(f -> "mainImages".equals(f.getString("key2_"))
                                || "otherImages".equals(f.getString("key2_")))
                        .toList();
                double size = list.size();
                // Unlike the +1 and −1 calls elsewhere, this sends the recounted number with
                // UpdateTotal set, and it goes to the customer company's server through ErpServer.
                ErpServer.target(ApiPartInfo.class, cusCorpNo).UpdateFileNum(this, DataRow.of("Code_", cusPartCode,
                        "Value_", size, "UpdateTotal", true));
            } else {
                // With no links left, 0.0 is sent.
                ErpServer.target(ApiPartInfo.class, cusCorpNo).UpdateFileNum(this, DataRow.of("Code_", cusPartCode,
                        "Value_", 0.0, "UpdateTotal", true));
            }
        }
    }
    
    /**
     * Shows the attachments of a part, or of one step of it when stepCode is given, with an upload
     * form posting to upload, an image viewer, and per-row download and delete links; its buffer
     * key is shared with upload and deleteFile.
     */
    public IPage uploadFile() {
        Vine012Upload jspPage = new Vine012Upload(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("附件"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        // 帮助说明
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("商品资料附件管理"));

        // 用于图片放大展开查看
        jspPage.addScriptFile("js/modifyDocument-7.js");
        // The viewer script makes images in #grid open from their data-original attribute in a
        // rotatable viewer; clicks on elements with imgGridClass have their propagation stopped.
        jspPage.addScriptCode(html -> {
            html.println("$('#grid').viewer({");
            html.println("  url: 'data-original',");
            html.println("  rotatable: true,");
            html.println("  scalable: false,");
            html.println("  fullscreen: false,");
            html.println("  title: false,");
            html.println("});");
            html.println("$('.imgGridClass').click(function(event) {");
            html.println("  event.stopPropagation();");
            html.println("});");
        });

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                TFrmPartImage.class.getSimpleName() + ".uploadFile")) {

            String partCode = jspPage.getValue(buff, "partCode");
            String stepCode = jspPage.getValue(buff, "stepCode");
            // The back link to listPartImages carries the part code in its query string.
            header.addLeftMenu(TFrmPartImage.class.getSimpleName() + ".listPartImages?partCode=" + partCode,
                    Lang.as("图片管理"));

            UploadView upload = jspPage.createUploadView(buff);
            // On phones a tip is added for when picking a file fails to open the camera.
            if (this.getClient().isPhone()) {
                // 用于处理相机拍照时，点击选择文件按钮出现相机拍照失败问题
                upload.setTips(Lang.as("温馨提示：点击上面【选择文件】按钮，出现相机拍照失败时，请先使用手机自带相机拍照，再返回本应用选择刚才拍的图片进行上传。"));
            }
            upload.setAction(TFrmPartImage.class.getSimpleName() + ".upload");
            new StringField(upload, Lang.as("商品编号"), "partCode").setHidden(true);
            new StringField(upload, Lang.as("工序"), "stepCode").setHidden(true);
            new UploadField(upload, Lang.as("附件"), 附件).setMultiple(true);
            upload.current().setValue("partCode", partCode);
            upload.current().setValue("stepCode", stepCode);
            new ButtonField(upload.getButtons(), Lang.as("上传"), "submit", "upload");
            upload.readAll();

            MyOss myOss = new MyOss(this);
            DataSet ds = new DataSet();
            // An empty stepCode lists the part-level attachments; otherwise the step's attachments
            // are fetched with the step code as their key.
            if (Utils.isEmpty(stepCode)) {
                ds = myOss.getFileLinkList(partCode, true);
            } else {
                // 工序附件
                ds = myOss.getFileLinkList(null, partCode, null, stepCode, true);
            }

            // Image links are removed so only attachments appear in the grid.
            while (ds.fetch()) {
                String fileType = ds.getString("key2_");
                if ("mainImages".equals(fileType) || "otherImages".equals(fileType)) {
                    ds.delete();
                }
            }
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), ds);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("文件名"), "name_", 10);
            col1.setShortName("");
            // On phones, image files get no site, so the name does not navigate; all other files
            // open their stored URL in a new tab.
            col1.createUrl((record, url) -> {
                String myUrl = record.getString("url_");
                if (this.getClient().isPhone() && FileIcon.isImage(myUrl)) {
                    url.setSite(null);
                } else {
                    url.setSite(myUrl);
                    url.setTarget("_blank");
                }
            });

            StringField fileType = new StringField(grid, Lang.as("文件类型"), "imageBox", 6);
            // Image files drop imgGridClass, so their clicks are not stopped; phone image
            // thumbnails are drawn at 2rem height, and other icons are capped at 1.25rem.
            fileType.createText((data, html) -> {
                String myUrl = data.getString("url_");
                String imgGridClass = "imgGridClass";
                String iconString = "<img style='max-height:1.25rem;' src='%s' class='%s'>";
                // 判断手机端浏览图片
                if (FileIcon.isImage(myUrl)) {
                    imgGridClass = "";
                    if (this.getClient().isPhone()) {
                        iconString = "<img style='height: 2rem;width: auto;' src='%s' class='%s'>";
                    }
                }
                String icon = FileIcon.getIcon(myUrl);
                html.print(iconString, icon, imgGridClass);
            });

            DoubleField col2 = new DoubleField(grid, Lang.as("文件大小"), "size_", 4);
            col2.createText((record, html) -> {
                // The byte size is shown in kilobytes with up to two decimals; for example, 1536
                // bytes shows as "1.5KB".
                html.print(Utils.formatFloat("#.##", record.getDouble("size_") / 1024) + "KB");
            });
            DateTimeField col3 = new DateTimeField(grid, Lang.as("上传时间"), "create_time_");
            OperaField opera1 = new OperaField(grid);
            // The download link passes the file id, the display name and the part code that
            // download needs.
            opera1.setShortName("").setValue(Lang.as("下载")).createUrl((record, url) -> {
                url.setSite(TFrmPartImage.class.getSimpleName() + ".download");
                url.putParam("fileId", record.getString("file_id_"));
                url.putParam("fileName", record.getString("name_"));
                url.putParam("partCode", partCode);
            });

            OperaField opera2 = new OperaField(grid);
            // The delete link also carries stepCode, so deleteFile can unlink with the right key
            // and redirect back to the same list.
            opera2.setShortName("").setValue(Lang.as("删除")).createUrl((record, url) -> {
                url.setSite(TFrmPartImage.class.getSimpleName() + ".deleteFile");
                url.putParam("fileId", record.getString("file_id_"));
                url.putParam("fileName", record.getString("name_"));
                url.putParam("partCode", partCode);
                url.putParam("stepCode", stepCode);
            });

            // Phone rows show number, name and actions on one line and the icon on a second; on
            // every client, size and upload time go into a table line.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera1, opera2);
                grid.addLine().addItem(fileType);
            }
            PhoneLine line = grid.addLine().addItem(col2).setTable(true);
            if (col3 != null) {
                line.addItem(col3);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }
    
    /**
     * Stores the file3 attachments for a part, adding the step code as key2 when given, then
     * queues an add notice and redirects back to uploadFile with the same part and step.
     */
    public IPage upload() throws IOException, FileUploadException, DataValidateException {
        String partCode = this.getRequest().getParameter("partCode");
        String stepCode = this.getRequest().getParameter("stepCode");

        String fileName = "";
        List<DiskFileItem> uploadFiles = MultipartFiles.get(this.getSession());
        for (DiskFileItem fileItem : uploadFiles) {
            if (!fileItem.isFormField()) {
                // 直接保存，不加任何限制
            }
        }

        for (DiskFileItem fileItem : uploadFiles) {
            if (!fileItem.isFormField()) {
                if (fileItem.getSize() > 0) {
                    // The empty part code check runs only once a non-empty file is found, so a
                    // request with no files reaches the message step without it.
                    if ("".equals(partCode))
                        throw new DataValidateException("partCode is null");
                    fileName = fileItem.getName().toLowerCase();
                    // 根据斜杠进行解析 ie使用反斜杠进行路径分割
                    String[] arr = fileName.split("\\\\");
                    for (String name : arr) {
                        if (name.contains(".")) {
                            fileName = name;
                            break;
                        }
                    }

                    if (fileItem.getFileId() == 附件) {
                        MyOss myOss = new MyOss(this);
                        String fileId = myOss.upload(fileItem);
                        // Each attachment link carries TFrmPartInfo as key1 and the part code in
                        // data0; the step code is added as key2 only when it is not empty.
                        myOss.appendLink(fileId, partCode, item -> {
                            item.key1(TFrmPartInfo.class.getSimpleName());
                            if (Utils.isNotEmpty(stepCode))
                                item.key2(stepCode);
                            item.data0(partCode);
                        });
                    }
                }
            }
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                TFrmPartImage.class.getSimpleName() + ".uploadFile")) {

            // "".endsWith(fileName) is true only when fileName is empty, meaning no non-empty file
            // item was processed.
            if ("".endsWith(fileName)) {
                buff.setValue("msg", Lang.as("请先选择需要上传的附件！"));
            } else {
                // 向队列发送数据(OSS图片修改)
                PartAccessoryChangeSendMsgData data = new PartAccessoryChangeSendMsgData();
                data.setPartCode(partCode);
                data.setOperateType(PartAccessoryChangeSendMsgData.OperateType.新增);
                SpringBean.get(QueuePartAccessoryNotice.class).appendToLocal(this, data);

                buff.setValue("msg", Lang.as("附件上传成功！"));
            }
        }

        // The redirect keeps partCode and stepCode so uploadFile shows the same list again.
        UrlRecord url = new UrlRecord();
        url.setSite(TFrmPartImage.class.getSimpleName() + ".uploadFile");
        url.putParam("partCode", partCode);
        url.putParam("stepCode", stepCode);

        return new RedirectPage(this, url.getUrl());
    }

    /**
     * Streams one stored file as a download: headers are set first, then, only if the file id is
     * found, the download counter is updated and the content is copied to the response; when it is
     * not found, the response has the headers and an empty body.
     */
    public void download() throws IOException {
        String fileId = this.getRequest().getParameter("fileId");
        String fileName = this.getRequest().getParameter("fileName");
        String partCode = this.getRequest().getParameter("partCode");

        // reset clears any buffered body and headers before the download headers are set.
        this.getResponse().reset();
        this.getResponse().setContentType("application/octet-stream;charset=UTF-8");

        // 兼容移动端中文文件名乱码问题
        fileName = Utils.encode(fileName, StandardCharsets.UTF_8.name());

        // 将fileName进行UTF-8编码，这样无论在ie和火狐都能正确显示。
        this.getResponse().addHeader("Content-Disposition", "attachment;filename=" + fileName);

        MyOss myOss = new MyOss(this);
        Optional<GridFSFile> file = myOss.findById(fileId);
        if (file.isPresent()) {
            myOss.updateDownloadTimes(fileId, partCode, "*", "*");
            MongoOSS.bucket().downloadToStream(file.get().getId(), this.getResponse().getOutputStream());
        }
    }

    /**
     * 从附件中删除
     */
    public IPage deleteFile() {

        // Removes one attachment link after a permission check and redirects back to uploadFile
        // with the same part and step.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                TFrmPartImage.class.getSimpleName() + ".uploadFile")) {

            String fileId = this.getRequest().getParameter("fileId");
            String fileName = this.getRequest().getParameter("fileName");
            String partCode = this.getRequest().getParameter("partCode");
            String stepCode = this.getRequest().getParameter("stepCode");
            if (!SecurityPolice.check(this, "base.product.manage", "update")) {
                buff.setValue("msg", Lang.as("您没有商品资料修改权限，不允许删除附件！"));
                return new RedirectPage(this, TFrmPartImage.class.getSimpleName() + ".uploadFile")
                        .put("partCode", partCode).put("stepCode", stepCode);
            }
            // The success message is written before deletion and is replaced by the exception text
            // if unlinking or queuing fails.
            buff.setValue("msg", fileName + Lang.as("已删除！"));

            try {
                MyOss myOss = new MyOss(this);
                // key2 is set to the step code only when it is present, the same as in upload, so
                // the key matches the link being removed.
                myOss.deleteLink(fileId, partCode, item -> {
                    item.key1(TFrmPartInfo.class.getSimpleName());
                    if (Utils.isNotEmpty(stepCode)) {
                        item.key2(stepCode);
                    }
                });
                PartAccessoryChangeSendMsgData data = new PartAccessoryChangeSendMsgData();
                data.setPartCode(partCode);
                data.setOperateType(PartAccessoryChangeSendMsgData.OperateType.删除);
                SpringBean.get(QueuePartAccessoryNotice.class).appendToLocal(this, data);
            } catch (Exception e) {
                buff.setValue("msg", e.getMessage());
            }

            return new RedirectPage(this, TFrmPartImage.class.getSimpleName() + ".uploadFile")
                    .put("partCode", partCode).put("stepCode", stepCode);
        }
    }

    /**
     * 检查文件链接与存储地址是否正确
     */
    public IPage checkFiles() throws IOException {
        // Reads this company's template records from Mongo, checks in parallel that each one with
        // a part code has a GridFS file at /corpNo/template/partCode/fileName, logs each missing
        // one, and returns the number missing as the result message.
        String corpNo = this.getCorpNo();
        MongoQuery ds = new MongoQuery(this);
        ds.add("select * from %s", MongoTable.getTemplate());
        ds.add("where corpNo_='%s'", corpNo);
        ds.open();
        // 并行遍历，需使用线程安全的列表
        List<Template> list = Collections.synchronizedList(new ArrayList<>());
        ds.records().stream().parallel().forEach(row -> {
            String partCode = row.getString("partCode_");
            if (Utils.isEmpty(partCode)) {
                return;
            }
            String fileName = row.getString("fileName_");
            // For example, company "C1", part "P1" and file "a.pdf" give "/C1/template/P1/a.pdf";
            // rows with an empty part code are skipped.
            String ossFile = String.format("/%s/template/%s/%s", corpNo, partCode, fileName);
            GridFSFile result = MongoOSS.bucket().find(new BasicDBObject("filename", ossFile)).first();
            if (result == null) {
                Template template = new Template(partCode, fileName, ossFile);
                list.add(template);
            }
        });
        list.forEach(template -> {
            LogUtils.info(String.format("料号 %s，文件 %s，路径 %s", template.partCode(), template.fileName(), template.ossFile()));
        });
        // The result message is the count of missing files, for example "0" when every template
        // file exists.
        return new JsonPage(this).setResultMessage(true, String.valueOf(list.size()));
    }

    /**
     * Holds one missing template file's part code, file name and expected storage path for
     * logging.
     */
    record Template(
            String partCode,
            String fileName,
            String ossFile) {

    }

    // 无规则调用请使用 _call 方法
    public String _call(String funcId) throws Exception {
        // Calls with no matching method are routed through callDefault.
        return super.callDefault(funcId);
    }
}
