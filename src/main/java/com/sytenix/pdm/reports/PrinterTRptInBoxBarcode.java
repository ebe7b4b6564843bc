/*
 * Builds the data for the in-box barcode report: for each requested part it asks a TAppPartStock
 * service for label data and appends that output to one result data set. Parts come either from
 * codeAndNum, a JSON data set with a per-row part code, quantity and list price, or, when that is
 * empty, from codes, a JSON string array sharing the request's RptNum_. Every row gets the
 * ReportBarcode option value as Advertisement and a combined Name_, and the NotPrintListUP option
 * zeroes ListUP_. The result head is copied from the first row with the longest Name_.
 */
package com.sytenix.pdm.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.admin.services.options.corp.NotPrintListUP;
import site.diteng.common.admin.services.options.corp.ReportBarcode;
import site.diteng.common.stock.services.TAppPartStock;

@Component
public class PrinterTRptInBoxBarcode implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow params) {
        try {
            String codeAndNum = params.getString("codeAndNum");
            // 接收的条码编号
            String codes = params.getString("codes");
            String type = params.getString("Type_");
            int reportNum = params.getInt("RptNum_");
            DataSet dataSet = new DataSet();
            // Read once per request and written into every output row as Advertisement.
            String ad = Application.getBean(ReportBarcode.class).getValue(handle);
            //服务参数项，开启时不打印吊牌价
            boolean notPrintListUP = NotPrintListUP.isOn(handle);

            if (!Utils.isEmpty(codeAndNum)) {
                DataSet ds = new DataSet();
                // Each row of this JSON data set must carry PartCode_, ListUP_ and either
                // IDCodeNum or BoxNum.
                ds.setJson(codeAndNum);
                int row = 0;
                while (ds.fetch()) {
                    // 打印内部条码或打印外箱参数
                    reportNum = "idCode1".equals(type) ? ds.getInt("IDCodeNum") : ds.getInt("BoxNum");
                    // The service input head gets Code_ and Type_ before printBarCodePDF() fills
                    // dataOut, whose current row is then edited and copied.
                    TAppPartStock obj = Application.getBean(handle, TAppPartStock.class);
                    obj.dataIn().head().setValue("Code_", ds.getString("PartCode_"));
                    obj.dataIn().head().setValue("Type_", type);
                    obj.printBarCodePDF();
                    DataSet dataOut = obj.dataOut();
                    dataOut.setValue("RptNum_", reportNum);
                    // 吊牌价
                    dataOut.setValue("ListUP_", ds.getDouble("ListUP_"));
                    dataOut.setValue("Advertisement", ad);
                    String name = dataOut.getString("Desc_") + "," + dataOut.getString("Spec_");
                    dataOut.setValue("Name_", name);
                    // Zeroing runs after the price is set, so the option overrides any supplied
                    // price.
                    if (notPrintListUP) {
                        dataOut.setValue("ListUP_", 0);
                    }
                    dataSet.appendDataSet(dataOut);

                    // Keeps the head on the row with the longest name, e.g. "A,B" (3), "Cup,500ml"
                    // (9), "Pen,X" (5) leave the second row in the head; ties keep the earlier
                    // row.
                    if (row == 0 || name.length() > row) {
                        dataSet.head().copyValues(dataOut.current());
                    }
                    row = dataSet.head().getString("Name_").length();
                }
            } else {
                ObjectMapper mapper = new ObjectMapper();
                // codes must be a JSON string array such as ["P001","P002"]; malformed JSON throws
                // JsonProcessingException, handled below.
                String[] array = mapper.readValue(codes, String[].class);
                int row = 0;
                for (String s : array) {
                    TAppPartStock obj = Application.getBean(handle, TAppPartStock.class);
                    obj.dataIn().head().setValue("Code_", s);
                    obj.dataIn().head().setValue("Type_", type);
                    obj.printBarCodePDF();
                    DataSet dataOut = obj.dataOut();
                    dataOut.setValue("RptNum_", reportNum);
                    dataOut.setValue("Advertisement", ad);
                    String name = dataOut.getString("Desc_") + "," + dataOut.getString("Spec_");
                    dataOut.setValue("Name_", name);
                    if (notPrintListUP) {
                        dataOut.setValue("ListUP_", 0);
                    }
                    dataSet.appendDataSet(dataOut);

                    if (row == 0 || name.length() > row) {
                        // 吊牌价
                        dataSet.head().setValue("ListUP_", dataOut.getDouble("ListUP_"));
                        dataSet.head().copyValues(dataOut.current());
                    }
                    row = dataSet.head().getString("Name_").length();
                }
            }
            return dataSet;

        } catch (
                DataValidateException | JsonProcessingException e) {
            // Only the message is kept; the original exception is not attached as the cause.
            throw new RuntimeException(e.getMessage());
        }
    }

    @Override
    public String getRptClass() {
        return "TRptInBoxBarcode";
    }

    @Override
    public String getRptName() {
        return Lang.as("商品(内部)条码");
    }
}
