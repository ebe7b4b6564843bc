/*
 * Builds the data for the outer-box barcode report by calling a TAppPartStock service for each
 * requested part and appending its output to one result data set. Parts come from codeAndNum, a
 * JSON data set with a per-row code, quantity and list price, or, when that is empty, from codes,
 * a JSON string array that shares the request's RptNum_. Each row gets a Name_ of description and
 * spec. The head copies the first row with the longest Name_. No advertisement or list-price
 * suppression is applied here.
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
import site.diteng.common.stock.services.TAppPartStock;

@Component
public class PrinterTRptOutBoxBarcode implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow params) {
        try {
            String codeAndNum = params.getString("codeAndNum");
            // 接收的条码编号
            String codes = params.getString("codes");
            String type = params.getString("Type_");
            int reportNum = params.getInt("RptNum_");
            DataSet dataSet = new DataSet();

            if (!Utils.isEmpty(codeAndNum)) {
                DataSet ds = new DataSet();
                // Rows are expected to hold PartCode_, ListUP_ and either IDCodeNum or BoxNum.
                ds.setJson(codeAndNum);
                int row = 0;
                while (ds.fetch()) {
                    // 打印内部条码或打印外箱参数
                    reportNum = "idCode1".equals(type) ? ds.getInt("IDCodeNum") : ds.getInt("BoxNum");
                    // Code_ and Type_ are set on the service input before printBarCodePDF(), and
                    // dataOut's current row then receives the extra fields.
                    TAppPartStock obj = Application.getBean(handle, TAppPartStock.class);
                    obj.dataIn().head().setValue("Code_", ds.getString("PartCode_"));
                    obj.dataIn().head().setValue("Type_", type);
                    obj.printBarCodePDF();
                    DataSet dataOut = obj.dataOut();
                    dataOut.setValue("RptNum_", reportNum);
                    // 吊牌价
                    dataOut.setValue("ListUP_", ds.getDouble("ListUP_"));
                    // Name_ joins Desc_ and Spec_ with a comma, e.g. "Box,40x30".
                    String name = dataOut.getString("Desc_") + "," + dataOut.getString("Spec_");
                    dataOut.setValue("Name_", name);
                    dataSet.appendDataSet(dataOut);

                    // The head follows the longest Name_: lengths 3, 9, 5 leave the head on the
                    // second row, and an equal length keeps the earlier row.
                    if (row == 0 || name.length() > row) {
                        dataSet.head().copyValues(dataOut.current());
                    }
                    row = dataSet.head().getString("Name_").length();
                }
            } else {
                ObjectMapper mapper = new ObjectMapper();
                // codes must parse as a JSON string array, e.g. ["P001"]; bad JSON raises
                // JsonProcessingException.
                String[] array = mapper.readValue(codes, String[].class);
                int row = 0;
                for (String s : array) {
                    TAppPartStock obj = Application.getBean(handle, TAppPartStock.class);
                    obj.dataIn().head().setValue("Code_", s);
                    obj.dataIn().head().setValue("Type_", type);
                    obj.printBarCodePDF();
                    DataSet dataOut = obj.dataOut();
                    // In this branch every part shares the single RptNum_ from the request.
                    dataOut.setValue("RptNum_", reportNum);
                    String name = dataOut.getString("Desc_") + "," + dataOut.getString("Spec_");
                    dataOut.setValue("Name_", name);
                    dataSet.appendDataSet(dataOut);

                    if (row == 0 || name.length() > row) {
                        dataSet.head().copyValues(dataOut.current());
                    }
                    row = dataSet.head().getString("Name_").length();
                }
            }
            return dataSet;

        } catch (
                DataValidateException | JsonProcessingException e) {
            // Wraps the checked failures as unchecked, keeping only the message text.
            throw new RuntimeException(e.getMessage());
        }
    }

    @Override
    public String getRptClass() {
        return "TRptOutBoxBarcode";
    }

    @Override
    public String getRptName() {
        return Lang.as("外箱条码");
    }
}
