package com.sytenix.sup.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.local.cn.amap.AMapInfo;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.FormQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;

import com.sytenix.sup.services.TAppSupInfo;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jxl.write.WriteException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.amap.UIHotMap;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.ScmServices;

/**
 * Prototype scope gives each lookup its own instance, so per-request state is not shared between
 * users.
 */
@Webform(module = "Scm", name = "供应商资料维护", group = MenuGroupEnum.日常操作)
@Permission("purchase.base.manage")
@Component
@Scope("prototype")
public class TFrmSupInfo extends CustomForm {
    private static final Logger log = LoggerFactory.getLogger(TFrmSupInfo.class);
    @Autowired
    private ImageConfig imageConfig;

    public IPage deleteCusObject() throws Exception {
        String form = FormQuery.call(this, "TFrmMoveCategory.deleteCusObject");
        // An empty result from the called form ends the request with no page.
        if (Utils.isEmpty(form))
            return null;
        // Strips the 9-character "redirect:" prefix. Any other value is only logged and is still
        // used as the redirect target as it stands.
        if (form.startsWith("redirect:")) {
            form = form.substring(9);
        } else {
            log.warn("错误的重定向方式：{}", form);
        }
        return new RedirectPage(this, form);
    }

    public IPage stop() throws WorkingException {
        JspPageDialog jspPage = new JspPageDialog(this);
        String code = getRequest().getParameter("code");
        // The request parameter carries the current state, so it is inverted to get the new one. A
        // missing or non-"true" value parses as false, which makes forbid true and disables the
        // supplier.
        boolean forbid = !Boolean.parseBoolean(getRequest().getParameter("forbid"));
        String ownerPage = getRequest().getParameter("ownerPage");
        if (ownerPage == null || "".equals(ownerPage))
            ownerPage = "SelectSupInfo";
        jspPage.put("ownerPage", ownerPage);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebSup")) {
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("NewDisable", forbid);
            dataIn.head().setValue("MaxRecord_", 5000);
            // With no code, no detail row is added and the service receives only the head flags.
            if (code != null && !"".equals(code)) {
                dataIn.append();
                dataIn.setValue("Code_", code);
            }

            ServiceSign svr = ScmServices.TAppSupInfo.update_SupInfo_Disable.callLocal(this, dataIn);
            if (svr.isFail()) {
                throw new WorkingException(svr.dataOut().message());
            }
            // The message goes into the "TWebSup" buffer rather than the page, so the modify page
            // reached by the redirect can show it.
            if (forbid)
                buff.setValue("msg", Lang.as("该供应商已成功停用！"));
            else
                buff.setValue("msg", Lang.as("该供应商已成功启用！"));
            return new RedirectPage(this, "TFrmSupInfo.modify?code=" + code);
        }
    }

    public IPage createCorpNo() {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebSup")) {
            String code = jspPage.getValue(buff, "code");
            if ("".equals(code)) {
                buff.setValue("msg", Lang.as("协力商代码不允许为空！"));
                return new RedirectPage(this, "TFrmSupInfo.modify");
            }

            // On failure the service message is stored for the modify page. On success the new
            // link card number from the service head decides where the redirect goes.
            ServiceSign svr = ScmServices.TAppSupInfo.createCorpNo.callLocal(this, DataRow.of("Code_", code));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmSupInfo.modify");
            }

            DataRow headOut = svr.dataOut().head();
            String linkCard = headOut.getString("LinkCard_");

            UrlRecord url = new UrlRecord();
            url.setSite("TFrmVineLinkEnroll.detail");
            url.putParam("cardNo", linkCard);
            return new RedirectPage(this, url.getUrl());
        }
    }

    public IPage importExcel() throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmSupInfo", Lang.as("供应商资料维护"));
        header.setPageTitle(Lang.as("导入资料"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("注：若excel文件数据较多，建议您分多次进行导入！"));
        section.addLine(Lang.as("付款方式取值为：0=现金；1=月结(默认)，进价折扣率可不填，默认值为1"));

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");

        new UIText(form).setText(String.format("<p style=\"margin: 1em 0 1em 1em\">%s</p>", Lang.as("请选择要上传的excel文件：")));

        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");

        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");

        jspPage.addScriptCode((html) -> {
            html.println("$('button[name=%s]').click(function(){", btn2.getId());
            html.println("    showMsg('%s');", Lang.as("系统正在导入您的客户资料..."));
            html.println("});");
            html.println("$(\"#%s\").css('margin-left', '1em');", input.getId());
        });

        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmSupInfo.importExcel");
            imp.init(this);

            // The template download is checked before the import. exportTemplate writes straight
            // to the response, so no page is returned.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }

            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dataSet = imp.dataSet();
                if (dataSet.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    // Each row of the request data set is one uploaded file, and it is read and
                    // appended separately.
                    while (dataSet.fetch()) {
                        DataSet data = imp.readFileData(dataSet.current());
                        excelAppend(data, form);
                    }
                }
            }
        } catch (ColumnValidateException err) {
            // Row and column are shown 1-based: an error at row 0, column 2 reads as row 1, column
            // 3.
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(String.format(Lang.as("第%d行第%d列：%s"), err.getRow() + 1, err.getCol() + 1, err.getMessage()))));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(e.getMessage())));
        }
        return jspPage;
    }

    private void excelAppend(DataSet data, UIForm form) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSupInfo.importExcel")) {
            // The buffer is cleared on every call. When several files are uploaded in one request,
            // it ends up holding only the last file's result rows for resultExport.
            buff.clear();
            Map<String, List<String>> msgMap = new HashMap<>();
            msgMap.put("success", new ArrayList<>());
            msgMap.put("fail", new ArrayList<>());
            msgMap.put("ignore", new ArrayList<>());

            DataSet success = new DataSet();  //添加成功
            DataSet fail = new DataSet();   //失败
            DataSet ignore = new DataSet(); //重复忽略

            data.first();
            while (data.fetch()) {
                DataRow dataIn = new DataRow();
                dataIn.copyValues(data.current());
                dataIn.setValue("GetLastUP_", false);
                // A blank or non-numeric pay type falls back to 1, matching the default stated in
                // the sheet help.
                dataIn.setValue("PayType_", Utils.strToIntDef(dataIn.getString("PayType_"), 1));

                ServiceSign svr = ScmServices.TAppSupInfo.Append.callLocal(this, dataIn);
                if (svr.isFail()) {
                    // Duplicates are recognised only by the service message containing this
                    // localized text. If the service wording or the session language differs,
                    // duplicates are counted as failures.
                    if (svr.dataOut().message().contains(Lang.as("不允许重复"))) {
                        msgMap.get("ignore").add(svr.dataOut().message());
                        // The result sets keep the original spreadsheet row, not dataIn. The
                        // exported file therefore shows the values as uploaded, before the pay
                        // type default was applied.
                        ignore.append().copyRecord(data.current());
                    } else {
                        fail.append().copyRecord(data.current());
                        msgMap.get("fail").add(String.format(Lang.as("客户简称 %s 导入失败，原因：%s"), data.getString("ShortName_"), svr.dataOut().message()));
                    }
                    continue;
                }
                String msg = String.format(Lang.as("[%s,%s]导入成功！"), svr.dataOut().head().getString("Code_"), dataIn.getString("ShortName_"));
                msgMap.get("success").add(msg);
                success.append().copyRecord(data.current());
            }

            new UIText(form).setText(String.format("<p>%s<a href='TFrmSupInfo.resultExport?type=success'>%s</a></p>", Lang.as("导入成功:"), Lang.as("点击下载导入成功的供应商资料")));
            // Message lists are escaped inside getListString before they are placed in the
            // textarea.
            new UIText(form).setText("<textarea rows='5' style='width: 60%' readonly='readonly' class='improtArea'>" + getListString(msgMap.get("success")) + "</textarea>");
            new UIText(form).setText(String.format("<p>%s<a href='TFrmSupInfo.resultExport?type=fail'>%s</a></p>", Lang.as("导入失败:"), Lang.as("点击下载导入失败的供应商资料")));
            new UIText(form).setText("<textarea rows='5' style='width: 60%' readonly='readonly' class='improtArea'>" + getListString(msgMap.get("fail")) + "</textarea>");
            new UIText(form).setText(String.format("<p>%s<a href='TFrmSupInfo.resultExport?type=ignore'>%s</a></p>", Lang.as("重复导入忽略:"), Lang.as("点击下载忽略的供应商资料")));
            new UIText(form).setText("<textarea rows='5' style='width: 60%' readonly='readonly' class='improtArea'>" + getListString(msgMap.get("ignore")) + "</textarea>");
            // The keys "success", "fail" and "ignore" must match the type values in the download
            // links above, since resultExport reads the buffer by that parameter.
            buff.setValue("success", success.json());
            buff.setValue("fail", fail.json());
            buff.setValue("ignore", ignore.json());
        }

    }

    public void resultExport() throws WriteException, IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSupInfo.importExcel")) {
            String type = getRequest().getParameter("type");
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmSupInfo.importExcel");
            imp.init(this);
            DataSet dataOut = new DataSet();
            // The same template id as the import is used, so the exported columns line up with the
            // import template.
            dataOut.setJson(buff.getString(type));
            imp.setDataSet(dataOut);
            imp.exportTemplate();
        }
    }

    /**
     * Joins the items with newlines and no trailing separator. An empty list gives "", and
     * ["a","b"] gives "a\nb".
     */
    private String getListString(List<String> list) {
        StringBuilder item = new StringBuilder();
        for (String str : list) {
            if (item.length() > 0) {
                item.append("\n").append(str);
            } else {
                item.append(str);
            }
        }
        return escapeHtml(item.toString());
    }

    /**
     * A null input returns null. Otherwise the five HTML-significant characters are replaced, so
     * "a<b" becomes "a&lt;b".
     */
    private String escapeHtml(String text) {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    public IPage hotmap() {
        // 初始化基本界面文件
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader top = jspPage.getHeader();
        top.addLeftMenu("TFrmSupInfo", Lang.as("供应商资料维护"));
        top.setPageTitle(Lang.as("供应商地图分布"));
        // 加载js脚本文件
        jspPage.addScriptFile("js/hotmap.js");
        jspPage.addScriptCode((html) -> html.println("initDeviceIcon('deviceBox');"));

        // 设置右侧表单帮助
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("1、滑动鼠标滚轮可放大和缩小地图页面"));
        section1.addLine(Lang.as("2、对着地图按住鼠标左键滑动可移动地图"));

        // 查询使用中供应商的总数量
        SupInfoPosition supInfo = Application.getBean(this, SupInfoPosition.class);
        UISheetHelp section2 = new UISheetHelp(toolbar);
        section2.setCaption(Lang.as("数据汇总"));
        section2.addLine(String.format(Lang.as("使用中供应商数量：%s"), supInfo.getTotal(this)));

        // The map loads its points from getPositionList through this form URL.
        UIHotMap map = new UIHotMap(jspPage, jspPage.getContent(), "TFrmSupInfo.getPositionList");
        map.setPosition("108.919244,34.539972");

        // 非手机端显示设备切换图标
        if (!getClient().isPhone()) {
            UIDiv deviceBox = new UIDiv(jspPage.getContent());
            deviceBox.setId("deviceBox");
            // The visible icon offers the other mode: the PC icon is shown in kanban mode and the
            // kanban icon otherwise. The second image is the hover variant and starts hidden.
            boolean isKanban = jspPage.getForm().getClient().isKanban();
            new UIImage(deviceBox).setSrc(isKanban ? imageConfig.Device_Pc() : imageConfig.Device_Kanban());
            new UIImage(deviceBox).setSrc(isKanban ? imageConfig.Device_Pc_Hover() : imageConfig.Device_Kanban_Hover()).setCssStyle("display: none;");
        }
        return jspPage;
    }

    public IPage getPositionList() {
        // 自定义返回json数据
        JsonPage jspPage = new JsonPage(this);
        SupInfoPosition supInfo = Application.getBean(this, SupInfoPosition.class);
        try {
            Set<AMapInfo> list = supInfo.getList(this);
            jspPage.put("list", list);
        } catch (Exception e) {
            return jspPage.setResultMessage(false, e.getMessage());
        }
        return jspPage.setResultMessage(true, "success");
    }

}
