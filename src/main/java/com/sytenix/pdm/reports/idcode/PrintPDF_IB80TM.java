/*
 * Prints 60 by 40 goods barcode labels with no price. Each record contributes an EAN barcode cell
 * and a description cell, stacked in a one-column table. The header's ReportNum_ sets how many
 * copies of each record's pair are appended, and the table is added to the document after the last
 * record. fontSize (default 14) sizes the description and barHeight (default 20) sets the bars;
 * the setters matter only before output runs.
 */
package com.sytenix.pdm.reports.idcode;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BarcodeEAN;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;

// 商品条码标签（60*40）
public class PrintPDF_IB80TM extends PrintTemplate {
	private float fontSize;
    private float barHeight;
    public PrintPDF_IB80TM() {
        super();

        setPageWidth(60);//纸张mm
        setPageHeight(40);
        setMarginTop(10);//页边距mm
        setMarginBottom(0);
        setMarginLeft(-10);
        setMarginRight(-10);
        setFileName(Lang.as("打印商品条码"));
        this.fontSize = 14;
        this.barHeight = 20;
    }


    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        PdfContentByte cb = writer.getDirectContent();
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
        // Read from the head of the inherited dataSet before the local named dataSet shadows it;
        // the same count applies to every record, and zero or less prints nothing.
        int ReportNum_ = dataSet.head().getInt("ReportNum_");

        // 单列表格
        PdfPTable table = new PdfPTable(1);
        table.getDefaultCell().setMinimumHeight(5);//设置单元格高度
        table.setWidths(new int[]{120});
        Font f14 = new Font(bfChinese, fontSize, Font.NORMAL);
        
        DataSet dataSet = this.dataSet();
        dataSet.first();
        while (dataSet.fetch()) {
        	String desc = dataSet.getString("Desc_");
        	String spec = dataSet.getString("Spec_");
        	// A non-empty Spec_ is appended after a comma, e.g. "Pen" and "Blue" give "Pen,Blue".
        	if(!"".equals(spec)){
                desc = String.format("%s,%s",desc,spec);
        	}
            // 画一维码
            BarcodeEAN codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(barHeight);
            codeEAN.setCode(dataSet.getString("Code_"));
            codeEAN.setX(0.98f); // 条形码粗度，含空隙
            codeEAN.setTextAlignment(Element.ALIGN_CENTER);
            Image barcode = codeEAN.createImageWithBarcode(cb, null, null);
            PdfPCell cellImage = new PdfPCell();
            cellImage.setBorder(Rectangle.UNDEFINED); // 去边框
            cellImage.setImage(barcode);
            cellImage.setPaddingLeft(1);
            // The barcode and description rows are both fixed at 50, so each label takes 100 units
            // of height.
            cellImage.setFixedHeight(50);//图片行高
            
            //描述
            PdfPCell cellDesc = new PdfPCell();
            cellDesc.setBorder(Rectangle.UNDEFINED);
            cellDesc.setPhrase(new Paragraph(desc,f14));
            cellDesc.setHorizontalAlignment(Rectangle.ALIGN_CENTER);
            cellDesc.setFixedHeight(50);//描述行高
            
            // Two cells per copy: with ReportNum_ 2 a record adds barcode, description, barcode,
            // description.
            for (int i = 0; i < ReportNum_; i++) {
            	table.addCell(cellImage);
                table.addCell(cellDesc);
            }
        }
        document.add(table);
    }


	public float getBarHeight() {
		return barHeight;
	}


	public void setBarHeight(float barHeight) {
		this.barHeight = barHeight;
	}


	public float getFontSize() {
		return fontSize;
	}


	public void setFontSize(float fontSize) {
		this.fontSize = fontSize;
	}
}
