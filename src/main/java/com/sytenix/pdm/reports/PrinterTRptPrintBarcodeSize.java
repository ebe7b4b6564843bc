/*
 * Builds the data for the old-barcode report from a JSON array of part codes. Each code is run
 * through TAppPartStock.printBarCodePDF. Its output row gets the request's RptNum_, a Barcode_
 * copied from Code_, and a Spec_ rewritten as description plus spec. The rows are appended to one
 * data set, and the first row's values are always copied into its head.
 */
package com.sytenix.pdm.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.stock.services.TAppPartStock;

@Component
public class PrinterTRptPrintBarcodeSize implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow params) {
        try {
            DataSet dataSet = new DataSet();
            // 接收的条码编号
            String codes = params.getString("codes");
            String type = params.getString("Type_");
            int reportNum = params.getInt("RptNum_");
            {
                ObjectMapper mapper = new ObjectMapper();
                // codes must be a JSON string array such as ["P001","P002"]; malformed input
                // throws JsonProcessingException, caught below.
                String[] array = mapper.readValue(codes, String[].class);
                int row = 0;
                for (String s : array) {
                    TAppPartStock obj = Application.getBean(handle, TAppPartStock.class);
                    obj.dataIn().head().setValue("Code_", s);
                    obj.dataIn().head().setValue("Type_", type);
                    // The service input head takes Code_ and Type_ before printBarCodePDF() fills
                    // its dataOut.
                    obj.printBarCodePDF();
                    DataSet dataOut = obj.dataOut();
                    dataOut.setValue("RptNum_", reportNum);
                    // Barcode_ is filled from the same row's Code_.
                    dataOut.setValue("Barcode_",dataOut.getString("Code_"));
                    String name = dataOut.getString("Desc_") + "," + dataOut.getString("Spec_");
                    // Spec_ is overwritten with the combined text, e.g. Desc_ "Cup" and Spec_
                    // "500ml" become Spec_ "Cup,500ml".
                    dataOut.setValue("Spec_", name);
                    dataSet.appendDataSet(dataOut);

                    // The row counter starts at 0, so the first appended row is always copied into
                    // the head.
                    if (row == 0 || name.length() > row) {
                        dataSet.head().copyValues(dataOut.current());
                    }
                    row = dataSet.head().getString("Name_").length();
                }
            }
            return dataSet;

        } catch (
                DataValidateException | JsonProcessingException e) {
            // Only the message text is rethrown, without the original cause.
            throw new RuntimeException(e.getMessage());
        }
    }

    @Override
    public String getRptClass() {
        return "TRptPrintBarcodeSize";
    }

    @Override
    public String getRptName() {
        return Lang.as("旧条码");
    }
}
