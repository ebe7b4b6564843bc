package com.sytenix.sup.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DiskFileItem;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.MultipartFiles;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.UploadField;
import cn.cerc.ui.grid.PhoneLine;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.other.option.IObjOption;
import site.diteng.common.doc.utils.ChangeApplyUtils;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.Vine012Upload;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.utils.FileIcon;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.CsmServices;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "Scm", name = "供应商资料维护", group = MenuGroupEnum.日常操作)
@Permission("purchase.base.manage")
@Component
@Scope("prototype")
public class TFrmSupInfo extends CustomForm {
  private static final MultipartFiles.MultipartFileEnum 附件 = MultipartFiles.MultipartFileEnum.file1;

  public IPage supUploadFile() {
    var jspPage = new Vine012Upload(this);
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

    var header = jspPage.getHeader();
    header.addLeftMenu("TFrmSupInfo.modify", Lang.as("修改供应商资料"));
    header.setPageTitle(Lang.as("附档"));

    setName(Lang.as("夹带附档"));

    try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSupInfo.supUploadFile")) {
      var supCode = jspPage.getValue(buff, "supCode");
      if (Utils.isEmpty(supCode)) {
        jspPage.setMessage(Lang.as("供应商代码不允许为空"));
        return jspPage;
      }
      jspPage.addScriptFile("js/modifyDocument-7.js");
      var toolbar = jspPage.getToolBar(this);

      // 添加说明
      var section1 = new UISheetHelp(toolbar);
      section1.addLine(Lang.as("查看和上传附档文件"));
      // 显示编辑区
      var upload = jspPage.createUploadView(buff);
      if (getClient().isPhone()) {
        upload.setTips(Lang.as("温馨提示：点击上面【选择文件】按钮，出现相机拍照失败时，请先使用手机自带相机拍照，再返回本应用选择刚才拍的图片进行上传。"));
      }
      upload.setAction("TFrmSupInfo.uploadFile");
      var field01 = new StringField(upload, Lang.as("供应商代码"), "supCode");
      field01.setHidden(true);
      var field02 = new UploadField(upload, Lang.as("附件"), 附件);
      field02.setMultiple(true);
      upload.current().setValue("supCode", supCode); //设定默认值
      var buttons = new ButtonField(upload.getButtons(), Lang.as("上传"), "submit", "upload");
      buttons.setOnclick("updateStatus()");
      upload.readAll();

      // 显示附档列表
      var myOss = new MyOss(this);
      // Rows with a non-empty key2_ are removed, so the list keeps only links that have no
      // secondary key.
      var ds = myOss.getFileLinkList(supCode, true);
      while (ds.fetch()) {
        if (Utils.isNotEmpty(ds.getString("key2_"))) {
          ds.delete();
        }
      }

      var grid = jspPage.createGrid(jspPage.getContent(), ds);
      var col0 = new ItField(grid);
      var col1 = new StringField(grid, Lang.as("文件名"), "name_", 10);
      col1.setShortName("");
      // File name links are only rendered for users with export permission.
      if (SecurityPolice.check(this, "purchase.base.manage", "export")) {
        col1.createUrl((record_, url) -> {
          var myUrl = record_.getString("url_");
          if (getClient().isPhone() && FileIcon.isImage(myUrl)) { //如果是图片且为手机端，则不显示下载链接
            url.setSite(null);
          } else {
            url.setSite(myUrl);
            url.setTarget("_blank");
          }
        });
      }

      var col2_ = new StringField(grid, Lang.as("文件类型"), "imageBox", 6);
      col2_.createText((data, html) -> {
        var url = data.getString("url_");
        // Image icons get no imgGridClass, so their clicks bubble up to the viewer on #grid. Other
        // icons keep the class, and the click handler in the page script stops propagation, so no
        // preview opens for them.
        var imgGridClass = "imgGridClass";
        var iconString = "<img style='max-height:1.25rem;' src='%s' class='%s'>";
        if (FileIcon.isImage(url)) {
          imgGridClass = "";
          if (getClient().isPhone()) {
            iconString = "<img style='height: 2rem;width: auto;' src='%s' class='%s'>";
          }
        }
        String icon = FileIcon.getIcon(url);
        html.print(iconString, icon, imgGridClass);
      });

      var col2 = new DoubleField(grid, Lang.as("文件大小"), "size_", 4);
      // size_ is divided by 1024 and shown with at most two decimals. For example, 1536 is shown
      // as 1.5KB and 2048 as 2KB.
      col2.createText((record_, html) -> html.print(Utils.formatFloat("#.##", record_.getDouble("size_") / 1024) + "KB"));
      var col3 = new DateTimeField(grid, Lang.as("上传时间"), "create_time_");

      OperaField opera1 = null;
      // The download column exists only off phone; on phone opera1 stays null.
      if (this.getClient().isPhone() ? false : true) {
        opera1 = new OperaField(grid);
        opera1.setShortName("").setValue(Lang.as("下载")).createUrl((record_, url) -> {
          url.setSite("TFrmSupInfo.downloadFile");
          url.putParam("fileId", record_.getString("file_id_"));
          url.putParam("fileName", record_.getString("name_"));
          url.putParam("supCode", supCode);
        });
      }

      OperaField opera2 = null;
      opera2 = new OperaField(grid);
      opera2.setShortName("").setValue(Lang.as("删除")).createUrl((record_, url) -> {
        url.setSite("TFrmSupInfo.deleteFile");
        url.putParam("fileId", record_.getString("file_id_"));
        url.putParam("fileName", record_.getString("name_"));
        url.putParam("supCode", supCode);
      });

      // 手机端单独排列序号、文件名、下载、删除及文件类型
      if (this.getClient().isPhone()) {
        // 序，文件名，下载，删除
        grid.addLine().addItem(col0, col1, opera1, opera2);
        // On phone, the type icon gets its own line below the number, name and action row.
        grid.addLine().addItem(col2_);
      }
      PhoneLine line = grid.addLine().addItem(col2).setTable(true);
      if (col3 != null) {
        line.addItem(col3);
      }

      // 显示提示信息
      String msg = jspPage.getValue(buff, "msg");
      // The message is shown once and then cleared, so a page refresh does not repeat it.
      if (!"".equals(msg)) {
        jspPage.setMessage(msg);
        buff.setValue("msg", "");
      }
    }
    return jspPage;
  }

  public IPage uploadFile() throws DataValidateException, IOException {
    var supCode = getRequest().getParameter("supCode");
    var uploadFiles = MultipartFiles.get(this);

    // Messages are written to the supUploadFile buffer so they appear on that page after the
    // redirect, where they are shown once and then cleared.
    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSupInfo.supUploadFile")) {
      // 检查是否有本档的上传权限，如果没有，就尝试生成一张变更申请单
      if (!SecurityPolice.check(this, "purchase.base.manage", "insert")) {
        // Without insert permission, no file is stored. The uploaded files go into a change
        // application instead, and only its outcome is reported back.
        var errorMsg = ChangeApplyUtils.createChangeApply(this, uploadFiles, TFrmSupInfo.class.getSimpleName(), supCode);
        if (errorMsg.hasValue("errorMsg")) {
          String msg = String.format(Lang.as("您没有上传权限，自动生成文件变更申请单失败：%s，请联系客服！"), errorMsg.getString("errorMsg"));
          buff.setValue("msg", msg);
        } else if (errorMsg.hasValue("OAErrorMsg")) {
          String msg = String.format(Lang.as("您没有上传权限，文件变更申请单自动送签失败：%s，请前往手动送签！"), errorMsg.getString("OAErrorMsg"));
          buff.setValue("msg", msg);
        } else {
          String msg = Lang.as("您没有上传权限，已自动生成文件变更申请单，请联系签核人员进行审核！");
          buff.setValue("msg", msg);
        }
        // When the request carries no supCode, the code is taken from the upload page's buffer so
        // the redirect returns to the same supplier.
        return new RedirectPage(this, String.format("TFrmSupInfo.supUploadFile?supCode=%s", Utils.isEmpty(supCode) ? buff.getValue("supCode") : supCode));
      }
    }

    String fileName = "";
    for (var fileItem : uploadFiles) {
      if (!fileItem.isFormField()) {
        if (fileItem.getSize() > 0) {
          if (Utils.isEmpty(supCode))
            throw new DataValidateException(Lang.as("供应商代码不能为空"));

          // fileName is only tested for emptiness after the loop to choose the result message. The
          // stored object keeps the name that the upload call reads from fileItem.
          fileName = fileItem.getName().toLowerCase().replace("=", " ").replace(">=", " ").replace("<=", " ").replace("<>", " ").replace(">", " ").replace("<", " ");
          // Only parts from the 附件 upload field are stored. Other non-empty file parts still count
          // toward the success message.
          if (TFrmSupInfo.附件 == fileItem.getFileId()) {
            MyOss myOss = new MyOss(this);
            var fileId = myOss.upload(fileItem);
            String supCode_ = supCode;
            // The lambda needs an effectively final copy because supCode can be reassigned by a
            // later form field in this loop.
            myOss.appendLink(fileId, supCode, item -> {
              item.key1(TFrmSupInfo.class.getSimpleName());
              item.data0(supCode_);
            });
          }
        }
      } else {
        if ("supCode".equals(fileItem.getFieldName())) {
          // Multipart form fields arrive decoded as ISO-8859-1, so the raw bytes are re-read as
          // UTF-8 to recover a non-ASCII supplier code. This value takes effect only for file
          // parts that come after this field; an earlier file part with no request parameter fails
          // the empty check above.
          supCode = new String(fileItem.getString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        }
      }
    }
    try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSupInfo.supUploadFile")) {
      if (!"".equals(fileName))
        buff.setValue("msg", Lang.as("附件上传成功！"));
      else
        buff.setValue("msg", Lang.as("请先选择需要上传的附件！"));
    }
    return new RedirectPage(this, String.format("TFrmSupInfo.supUploadFile?supCode=%s", supCode));
  }

  public IPage upload() {
    List<DiskFileItem> uploadFiles = MultipartFiles.get(this);
    DiskFileItem fileItem = uploadFiles.get(0);
    if (fileItem.isFormField()) {
      fileItem = uploadFiles.stream()
          .filter((f) -> (!f.isFormField() && f.getSize() != 0))
          .findFirst().orElse(fileItem);
    }
    return null;
  }

  public IPage downloadFile() throws IOException {
    var fileId = getRequest().getParameter("fileId");
    var fileName = getRequest().getParameter("fileName");
    var supCode = getRequest().getParameter("supCode");
    try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSupInfo.supUploadFile")) {
      if (!SecurityPolice.check(this, "purchase.base.manage", "export")) {
        buff.setValue("msg", Lang.as("您没有下载权限，请您与管理员联系！"));
        return new RedirectPage(this, String.format("TFrmSupInfo.supUploadFile?supCode=%s", supCode));
      }
    }

    // Reset discards anything already buffered in the response before the attachment headers are
    // set.
    getResponse().reset();
    getResponse().setContentType("application/octet-stream;charset=UTF-8");
    // The file name is URL-encoded so non-ASCII names survive in the Content-Disposition header.
    fileName = Utils.encode(fileName, StandardCharsets.UTF_8.name());
    getResponse().addHeader("Content-Disposition", "attachment;filename=" + fileName);
    // 将文档写到客户端
    final var myOss = new MyOss(this);
    var file = myOss.findById(fileId);
    // When no stored file matches fileId, the download headers are still sent with an empty body.
    if (file.isPresent()) {
      // The download count is updated before streaming starts, so an interrupted transfer still
      // counts.
      myOss.updateDownloadTimes(fileId, supCode, "*", "*");
      MongoOSS.bucket().downloadToStream(file.get().getId(), getResponse().getOutputStream());
    }
    return null;
  }

  public IPage deleteFile() {
    try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSupInfo.supUploadFile")) {
      var fileId = getRequest().getParameter("fileId");
      var fileName = getRequest().getParameter("fileName");
      var supCode = getRequest().getParameter("supCode");
      if (!SecurityPolice.check(this, "purchase.base.manage", "nullify")) {
        buff.setValue("msg", Lang.as("您没有删除权限，请您与管理员联系！"));
        return new RedirectPage(this, String.format("TFrmSupInfo.supUploadFile?supCode=%s", supCode));
      }
      // The success message is set first and is replaced by the exception message if removing the
      // link fails.
      buff.setValue("msg", fileName + Lang.as("已删除！"));
      try {
        var myOss = new MyOss(this);
        // Only the link under this supplier and this form's key1 is removed.
        myOss.deleteLink(fileId, supCode, item -> item.key1(TFrmSupInfo.class.getSimpleName()));
      } catch (Exception e) {
        buff.setValue("msg", e.getMessage());
      }
      return new RedirectPage(this, String.format("TFrmSupInfo.supUploadFile?supCode=%s", supCode));
    }
  }

  public IPage syncSupToCsm() throws Exception {
    try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebSup")) {
      String[] items = getRequest().getParameterValues("checkBoxName");
      List<Object> list = new ArrayList<Object>();
      // With no boxes checked, the list stays empty and the query below has no filter, so every
      // supplier is sent.
      if (items != null && items.length > 0) {
        list.addAll(Arrays.asList(items));
      }

      //获取供应商对象
      var entity = EntityMany.open(this, SupInfoEntity.class, (Consumer<SqlWhere>) where -> {
        if (!list.isEmpty()) {
          where.in("Code_", list);
        }
      });

      var dataSet = entity.dataSet().setReadonly(false);
      //设置当前账套
      dataSet.head().setValue("net_corp_no_", this.getCorpNo());
      String asyncCorpNo = getRequest().getParameter("asyncCorpNo");
      // The remote call is made against the account named by asyncCorpNo, not the current one.
      var svr = CsmServices.SvrCsmSupInfo.asyncSupInfo.callRemote(new RemoteToken(this, asyncCorpNo), dataSet);

      if (svr.isFail()) {
        buff.setValue("msg", svr.message());
        return new RedirectPage(this, "TFrmSupInfo");
      }

      buff.setValue("msg", Lang.as("操作成功！"));
      return new RedirectPage(this, "TFrmSupInfo");
    }
  }

  public IPage ownerDetail() throws DataException {
    var jspPage = new UICustomPage(this);
    String objCode = getRequest().getParameter("objCode");

    var header = jspPage.getHeader();
    header.addLeftMenu("TFrmSupInfo.modify?code=" + objCode, Lang.as("供应商资料"));
    header.setPageTitle(Lang.as("供应商参数设置"));
    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSupInfo.ownerDetail")) {
      var svr = FinanceServices.SvrObjOption.searchSupOption
          .callLocal(this, DataRow.of("obj_code_", objCode, "obj_option_", 1));
      if (svr.isFail()) {
        return jspPage.setMessage(svr.message());
      }

      var dataOut = svr.dataOut();
      var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
      var it = new ItField(grid).setAlign("center");
      var name = new StringField(grid, Lang.as("参数描述"), "name_", 30);
      var value = new StringField(grid, Lang.as("当前状态"), "value_", 10).setAlign("center");
      value.setShortName("");
      value.createText((row_, html_) -> {
        var valueStr = row_.getString("value_");
        var beanName = row_.getString("code_");
        // The bean name is derived from code_. If its first two characters are not both upper
        // case, the first letter is lowercased; for example, "SupOption" becomes "supOption",
        // while "CSOption" is kept as is. code_ must be at least two characters long.
        if (!beanName.substring(0, 2).toUpperCase().equals(beanName.substring(0, 2))) {
          beanName = row_.getString("code_").substring(0, 1).toLowerCase() + row_.getString("code_").substring(1);
        }
        // Each code_ must name a registered IObjOption bean, which turns the stored value into its
        // display text.
        IObjOption cusOption = (IObjOption) Application.getBean(this, beanName);
        html_.println(cusOption.getFieldName(valueStr));
      });
      var setting = new OperaField(grid);
      setting.setShortName("");
      setting.setValue(Lang.as("设置"));
      setting.createUrl((record_, url_) -> {
        url_.setSite("TFrmSupInfo.ownerModify");
        url_.putParam("obj_code_", objCode);
        url_.putParam("code_", record_.getString("code_"));
      });

      // The phone layout shows the number and settings link on one line, with the description and
      // status as a table below.
      if (this.getClient().isPhone()) {
        // 序号、设置；参数描述、当前状态
        grid.addLine().addItem(it, setting);
        grid.addLine().addItem(name, value).setTable(true);
      }
    }

    return jspPage;
  }

}
