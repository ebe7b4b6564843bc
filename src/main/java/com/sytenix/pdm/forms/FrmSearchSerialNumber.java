/*
 * Looks up a product by serial number, supported only on phones; the desktop page shows just a
 * notice. The phone page binds a search box to a per-user memory buffer and, once submitted, calls
 * the download service for that serial number. A found item is shown as a detail block, then its
 * scan history is fetched from a second service, using the part code from the first result, and
 * listed in scroll pages. Any message left in the buffer under msg is shown once and then cleared.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIText;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.PdmServices;

@Webform(module = "Pdm", name = "查询商品标识码", group = MenuGroupEnum.选购菜单)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class FrmSearchSerialNumber extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("查询商品标识码"));

        // The desktop side panel text is replaced with a notice that the desktop version isn't
        // supported.
        jspPage.addScriptCode(html -> html.print("$('.leftSide').text('暂不支持电脑版');"));

        // 帮助信息
        UIToolbar toolbar = jspPage.getToolBar(this);
        new UISheetHelp(toolbar).addLine(Lang.as("查询商品标识码请使用手机版！"));

        return jspPage;
    }

    public IPage execute_phone() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("查询商品标识码"));

        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm, this.getUserCode(), "FrmSearchSerialNumber")) {

            //格式组建
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.action("FrmSearchSerialNumber").buffer(buff).dataRow(dataIn).strict(false);
            // The template id comes from the class name, here
            // FrmSearchSerialNumber_execute_search.
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getString(Lang.as("序列号"), "SerialNumber")
                            .autofocus(true)));
            search.loadConfig(this);

            // The queries run only when the form reports a submission under submit; otherwise just
            // the search box and help are shown.
            if (search.readAll(this.getRequest(), "submit")) {
                DataSet dataOut;

                //查询流水号
                {
                    var svr = new LocalService(this, PdmServices.SvrSearchSerialNumber.download.id());
                    if (!svr.exec("SerialNumber_", search.dataRow().getString("SerialNumber"))) {
                        jspPage.setMessage(svr.message());
                        return jspPage;
                    }
                    //查询结果为空时提示
                    if ((svr.dataOut()).eof()) {
                        jspPage.setMessage(Lang.as("没有找到该序列号的信息，请检查是否输入有误！"));
                        return jspPage;
                    }
                    dataOut = svr.dataOut();
                }
                //格式组建
                {
                    SsrBlockStyleDefault blockStyle = new SsrBlockStyleDefault();
                    SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut).strict(false);
                    new VuiBlock1101(chunk).slot0(blockStyle.getRowString(Lang.as("生产供应商"), "ShortName_"));
                    new VuiBlock1101(chunk).slot0(blockStyle.getRowString(Lang.as("品名规格"), "DescSpec"));
                    new VuiBlock1101(chunk).slot0(blockStyle.getRowString(Lang.as("序列编号"), "SerialNumber_"));
                    // The labels give Status_ its text in index order: 0 unsold, 1 sold, 2 voided.
                    new VuiBlock1101(chunk).slot0(blockStyle.getRowNumber(Lang.as("销售状态"), "Status_")
                            .toList(new String[] { Lang.as("未销售"), Lang.as("已销售"), Lang.as("已作废") }));

                    new VuiBlock1101(chunk).slot0(chunkStyle.getCustomRowString(Lang.as("销售时间"), "UpdateDate_", () -> {
                        // UpdateDate_ counts as the sale time only when Status_ is 1; every other
                        // status shows a placeholder.
                        if (dataOut.getInt("Status_") == 1) {
                            return dataOut.getString("UpdateDate_");
                        } else {
                            return Lang.as("暂无");
                        }
                    }));


                    //扫描记录
                    new UIText(jspPage.getContent()).setText("<span style='margin: 0 0.5em;'>商品扫描记录：</span>");

                    var svr = new LocalService(this, PdmServices.SvrBatchNumber.scanDetail.id());
                    DataRow headIn = svr.dataIn().head();
                    headIn.setValue("SerialNumber_", search.dataRow().getString("SerialNumber"));
                    headIn.setValue("Type_", 1);
                    // The scan query is narrowed by the part code from the first result as well as
                    // by the serial number.
                    headIn.setValue("PartCode_", dataOut.getString("PartCode_"));
                    // At most 500 scan records are fetched; at 50 per scroll page that is no more
                    // than 10 pages.
                    headIn.setValue("MaxRecord_", 500);
                    if (!svr.exec()) {
                        jspPage.setMessage(svr.message());
                        return jspPage;
                    }
                    DataSet dataOut2 = svr.dataOut();
                    chunk = new VuiChunk(jspPage.getContent());
                    var muti = new ScrollMutiPage();
                    muti.setPageSize(50);
                    chunk.setPage(muti);
                    chunk.dataSet(dataOut2).strict(false);

                    VuiBlock2101 block1 = new VuiBlock2101(chunk);
                    block1.slot0(blockStyle.getIt());
                    block1.slot1(chunkStyle.getCustomHideTitle(Lang.as("扫描人员"), "AppName_", () -> {
                        // Each row reads as date then scanner name, e.g. "<AppDate_>，<AppName_>".
                        return String.format("%s，%s", dataOut2.getString("AppDate_"), dataOut2.getString("AppName_"));
                    }));
                }
            }

            // 帮助信息
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("商品标识码登记"));

            // Clearing the buffered message right after showing it makes it appear only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");

            }
        }
        return jspPage;
    }

    /**
     * Dispatch of the function id is left to the base class's default handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
