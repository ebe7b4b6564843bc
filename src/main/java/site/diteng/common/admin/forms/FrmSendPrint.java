/*
 * A two-step remote print page. execute shows the report's name and a copies form, and that form
 * posts to print, which returns the report data as JSON. Both steps read the same per-user buffer
 * named "FrmSendPrint", so the calling page must fill it before it sends the user here. The
 * printer is the IRemotePrinter bean whose report class equals printClassName. execute takes that
 * name from the buffer, but print takes it from the assembled head, so a request parameter of that
 * name replaces the buffered one.
 */
package site.diteng.common.admin.forms;

import java.util.Iterator;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.Permission;
import cn.cerc.ui.core.UIComponent;
import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.admin.report.UpdateReportPrintTimes;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;

// Remote print: the report the calling page left in this page's buffer (printClassName, tbNo, codes, params, lastUrl);
// .print gives the print client the report's data (IRemotePrinter bean of that report class) and raises the print count.
@Component
@Scope("prototype")
@Permission("users")
public class FrmSendPrint extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        // The buffer is closed when the try block ends, so every value used from it is read inside
        // the block.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            // When the caller stored lastUrl, lastName labels a menu link back to the calling
            // page.
            if (buff.exists("lastUrl"))
                page.addMenuPath(buff.getString("lastUrl"), buff.getString("lastName"));
            // An unknown report class gives null from printer(), and the page shows a message
            // instead of the form.
            IRemotePrinter printer = printer(buff.getString("printClassName"));
            if (printer == null)
                return page.setMessage(String.format(Lang.as("打印类别 %s 不存在"), buff.getString("printClassName")));
            // The report name is escaped because it goes into HTML; RptNum_ defaults to 1 copy and
            // is posted to print with the form.
            page.appendContent(html -> html.print("<form method='post' action='FrmSendPrint.print'><h4>%s</h4>"
                    + "<label>%s <input name='RptNum_' value='1'></label> <button>%s</button></form>",
                    UIComponent.escape(printer.getRptName()), Lang.as("份数"), Lang.as("打印")));
        }
        return page;
    }

    // the print data as JSON: head = the buffer's values, its params and the request's parameters
    public IPage print() throws Exception {
        JsonPage page = new JsonPage(this);
        DataRow head = new DataRow();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            // Starts from every buffered value, so printClassName, lastUrl and any other stored
            // key are also in the head.
            head.copyValues(buff.getRecord());
            // The buffer's tbNo and type are stored as TBNo_ and Type_, and TBNo_ is what the
            // print-count step splits below.
            head.setValue("TBNo_", buff.getString("tbNo")).setValue("Type_", buff.getString("type"));
            // params is a JSON object, and each field is set as text over any same-named buffer
            // value; for example {"qty":2} sets qty to "2".
            if (!Utils.isEmpty(buff.getString("params"))) {
                Iterator<Map.Entry<String, JsonNode>> it = new ObjectMapper().readTree(buff.getString("params")).fields();
                while (it.hasNext()) {
                    var item = it.next();
                    head.setValue(item.getKey(), item.getValue().asText());
                }
            }
        }
        // Request parameters are applied last, so they win over the buffer and params; only the
        // first value of each parameter is kept.
        for (var item : getRequest().getParameterMap().entrySet())
            head.setValue(item.getKey(), item.getValue()[0]);
        // The report class is looked up again from the merged head, so it may differ from the one
        // execute showed.
        IRemotePrinter printer = printer(head.getString("printClassName"));
        if (printer == null)
            return page.setResultMessage(false,
                    String.format(Lang.as("打印类别 %s 不存在"), head.getString("printClassName")));
        try {
            DataSet data = printer.getPrintData(this, head);
            // The print count is raised only when the printer also implements
            // UpdateReportPrintTimes and the head has a TBNo_.
            if (printer instanceof UpdateReportPrintTimes times && head.hasValue("TBNo_")) {
                // TBNo_ may join several numbers with commas, and only the part before a backquote
                // is counted; "AB001`1,AB002" counts AB001 and AB002.
                for (String tbNo : head.getString("TBNo_").split(","))
                    times.updatePrintTimes(this, getCorpNo(), tbNo.split("`")[0]);
            }
            // data.json() is parsed back into a tree, so "data" is embedded as a JSON object
            // rather than a quoted string.
            return page.setResultMessage(true, printer.getRptName()).put("rptClass", printer.getRptClass())
                    .put("data", new ObjectMapper().readTree(data.json()));
        } catch (Exception e) {
            // A failure in fetching the data or in counting is returned as a failed result that
            // carries the exception's message.
            return page.setResultMessage(false, e.getMessage());
        }
    }

    private IRemotePrinter printer(String rptClass) {
        // Every call scans all IRemotePrinter beans, and the first one whose report class equals
        // rptClass wins; a null rptClass matches none of them.
        for (IRemotePrinter item : Application.getContext().getBeansOfType(IRemotePrinter.class).values())
            if (item.getRptClass().equals(rptClass))
                return item;
        return null;
    }
}
