/*
 * Manages image links stored through MyOss, each tied to the current corporation, a menu page in
 * key1 and a key2 that is either a '-'-joined SrcType_-Source_[-UrlType_] string or, for
 * promotional ads, a bare source name. append, modify and salesAppendUrl write links; search and
 * download read them back and split key2 on '-' to filter by the input head. salesSearch keeps
 * only the bare-source entries that salesAppendUrl writes. Each method builds its own MyOss from
 * this service, so no state is shared between calls beyond the service context that supplies
 * getCorpNo().
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IStatus;

import java.util.Arrays;
import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.services.FileLink;
import site.diteng.common.my.services.MyOss;

@Scope("prototype")
@Component
public class SvrImage extends CustomService {

    /**
     * Hands this class to ServiceSign.buildSourceCode; none of the service methods call it.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrImage.class);
    }

    // 只保留促销类型的广告，其余的从结果中移除
    @Description("图片管理 查询促销类型广告")
    public boolean salesSearch() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("菜单代码不允许为空!"), !headIn.hasValue("OwnerPage_"));

        // key2 must equal one of these names exactly, so "SaleUrl_" is kept while a composite key
        // such as "P-SaleUrl_" written by append is removed.
        String[] source = { "ToppingUrl_", "NewProUrl_", "HotMeltUrl_", "SaleUrl_", "ClassicsUrl_",
                "PromotionUrl_" };
        List<String> sourceList = Arrays.asList(source);

        MyOss myOss = new MyOss(this);
        DataSet imageFile = myOss.getFileLinkList(null, this.getCorpNo(), headIn.getString("OwnerPage_"),
                null, true);
        // Rows are deleted from imageFile while it is being fetched, so only rows that passed the
        // check are left for dataOut.
        while (imageFile.fetch()) {
            String key2 = imageFile.getString("key2_");
            if (!sourceList.contains(key2)) {
                imageFile.delete();
            }
        }
        this.dataOut().appendDataSet(imageFile);

        return true;
    }

    @Description("图片管理 查询图片")
    public IStatus search(DataSet dataIn, DataSet dataOut) throws DataValidateException {
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun(Lang.as("来源类型不允许为空!"), !headIn.hasValue("SrcType_"));
        DataValidateException.stopRun(Lang.as("菜单代码不允许为空!"), !headIn.hasValue("OwnerPage_"));

        // An explicit CorpNo_ in the request overrides the session corporation, so links of
        // another corporation can be listed.
        String corpNo = headIn.hasValue("CorpNo_") ? headIn.getString("CorpNo_") : this.getCorpNo();
        MyOss myOss = new MyOss(this);
        DataSet imageFile = myOss.getFileLinkList(corpNo, null, corpNo,
                headIn.getString("OwnerPage_"), null, true);
        while (imageFile.fetch()) {
            // key2 "P-Banner-2" splits into ["P","Banner","2"]; a two-segment key such as
            // "P-Banner" gives length 2, so the UrlType_ filter below is skipped and the row
            // passes it.
            String[] arr = imageFile.getString("key2_").split("-");
            // Each filter applies only when the request sets that field and key2 has that segment;
            // a row whose key2 lacks the segment is kept.
            if (headIn.hasValue("SrcType_") && arr.length > 0) {
                if (!headIn.getString("SrcType_").equals(arr[0])) {
                    imageFile.delete();
                    // continue skips the remaining filters once the row is deleted, so a row is
                    // never deleted twice.
                    continue;
                }
            }
            if (headIn.hasValue("Source_") && arr.length > 1) {
                if (!headIn.getString("Source_").equals(arr[1])) {
                    imageFile.delete();
                    continue;
                }
            }
            if (headIn.hasValue("UrlType_") && arr.length > 2) {
                if (!headIn.getString("UrlType_").equals(arr[2])) {
                    imageFile.delete();
                    continue;
                }
            }
        }
        dataOut.appendDataSet(imageFile);

        return success();
    }

    @Description("图片管理 添加图片")
    public IStatus append(DataSet dataIn, DataSet dataOut) throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            // At least one file row is required; the header alone is not enough.
            DataValidateException.stopRun(Lang.as("上传的文件不允许为空!"), dataIn.eof());

            // 输入参数检查
            DataRow headIn = dataIn.head();
            DataValidateException.stopRun(Lang.as("来源不允许为空!"), !headIn.hasValue("Source_"));
            DataValidateException.stopRun(Lang.as("来源类型不允许为空!"), !headIn.hasValue("SrcType_"));
            DataValidateException.stopRun(Lang.as("菜单代码不允许为空!"), !headIn.hasValue("OwnerPage_"));

            MyOss myOss = new MyOss(this);
            String ownerPage = headIn.getString("OwnerPage_");

            // Every row in dataIn becomes its own link, and all rows share the header's page,
            // source and type values.
            while (dataIn.fetch()) {
                String fileId = dataIn.getString("FileId_");
                // Checked per row inside the transaction, so a blank FileId_ on a later row stops
                // the run before commit is reached.
                DataValidateException.stopRun(Lang.as("文件ID不允许为空!"), Utils.isEmpty(fileId));

                myOss.appendLink(fileId, this.getCorpNo(), item -> {
                    item.key1(ownerPage);
                    if (headIn.hasValue("UrlType_")) {
                        // With SrcType_ "P", Source_ "Banner" and UrlType_ "2" this gives
                        // "P-Banner-2"; search splits on '-', so each value must not itself
                        // contain '-' or its segment shifts.
                        item.key2(headIn.getString("SrcType_") + "-" + headIn.getString("Source_") + "-"
                                + headIn.getString("UrlType_"));
                    } else {
                        item.key2(headIn.getString("SrcType_") + "-" + headIn.getString("Source_"));
                    }

                    // data0 always records the session corporation, even though search can read by
                    // an explicit CorpNo_.
                    item.data0(this.getCorpNo());

                    if (headIn.hasValue("PartCode_")) {
                        item.data1(headIn.getString("PartCode_"));
                    }

                    if (headIn.hasValue("ExternalLinks_")) {
                        item.data2(headIn.getString("ExternalLinks_"));
                    }

                    if (headIn.hasValue("Summary_")) {
                        item.data3(headIn.getString("Summary_"));
                    }
                });
            }
            // Commit is reached only after every row has passed its check and been appended.
            tx.commit();
        }

        return success();
    }

    @Description("图片管理 删除图片")
    public IStatus delete(DataSet dataIn, DataSet dataOut) throws DataValidateException {
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun(Lang.as("文件ID不允许为空!"), !headIn.hasValue("FileId_"));
        DataValidateException.stopRun(Lang.as("菜单代码不允许为空!"), !headIn.hasValue("OwnerPage_"));
        String ownerPage = headIn.getString("OwnerPage_");

        MyOss myOss = new MyOss(this);
        // The file id and the session corporation are passed, and the callback limits the match to
        // the requested page through key1.
        myOss.deleteLink(headIn.getString("FileId_"), this.getCorpNo(), item -> item.key1(ownerPage));

        return success();
    }

      @Description("图片管理 加载图片")
      public IStatus download(DataSet dataIn, DataSet dataOut) throws DataValidateException {
          // 输入参数检查
          DataRow headIn = dataIn.head();
          DataValidateException.stopRun(Lang.as("文件ID不允许为空!"), !headIn.hasValue("FileId_"));
          DataValidateException.stopRun(Lang.as("菜单代码不允许为空!"), !headIn.hasValue("OwnerPage_"));

          String fileId = headIn.getString("FileId_");

          MyOss myOss = new MyOss(this);
          // The FileId_ is passed as the first argument here, where search passes a corporation
          // number.
          DataSet imageFile = myOss.getFileLinkList(fileId, this.getCorpNo(), headIn.getString("OwnerPage_"),
                  null, true);
         DataRow dataRow = new DataRow();
          while (imageFile.fetch()) {
              String[] arr = imageFile.getString("key2_").split("-");
              if (headIn.hasValue("SrcType_") && arr.length > 0) {
                  if (!headIn.getString("SrcType_").equals(arr[0])) {
                      imageFile.delete();
                      continue;
                  }
              }
              if (headIn.hasValue("Source_") && arr.length > 1) {
                  if (!headIn.getString("Source_").equals(arr[1])) {
                      imageFile.delete();
                      continue;
                  }
              }
              if (headIn.hasValue("UrlType_") && arr.length > 2) {
                  if (!headIn.getString("UrlType_").equals(arr[2])) {
                      imageFile.delete();
                      continue;
                  }
              }
              // Each surviving row overwrites dataRow, so when several links pass the filters the
              // last one fetched is returned.
              dataRow.setValue("FileId_", imageFile.getString("file_id_"));
              // Missing segments become empty strings; key2 "P-Banner" yields Source_ "Banner" and
              // UrlType_ "".
              dataRow.setValue("Source_", arr.length > 1 ? arr[1] : "");
              dataRow.setValue("UrlType_", arr.length > 2 ? arr[2] : "");
              dataRow.setValue("PartCode_", imageFile.getString("data1_"));
              dataRow.setValue("ExternalLinks_", imageFile.getString("data2_"));
              dataRow.setValue("Summary_", imageFile.getString("data3_"));
              dataRow.setValue("FileUrl_", imageFile.getString("url_"));
          }

          DataValidateException.stopRun(Lang.as("找不到要操作的记录！"), imageFile.eof());
        dataOut.head().copyValues(dataRow);

          return success();
      }


    @Description("图片管理 修改图片")
    public IStatus modify(DataSet dataIn, DataSet dataOut) throws DataValidateException {
        // 输入参数检查
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun(Lang.as("来源不允许为空!"), !headIn.hasValue("Source_"));
        DataValidateException.stopRun(Lang.as("来源类型不允许为空!"), !headIn.hasValue("SrcType_"));
        DataValidateException.stopRun(Lang.as("菜单代码不允许为空!"), !headIn.hasValue("OwnerPage_"));

        // Rows in dataIn mean a new file: the old link for the header FileId_ is removed, then
        // append links the row files, so the header still needs FileId_ and OwnerPage_ as delete
        // requires.
        if (!dataIn.eof()) {
            // 保存图片
            delete(dataIn, dataOut);
            append(dataIn, dataOut);
            dataOut.head().setValue("FileId_", dataIn.getString("FileId_"));
        } else {
            // 更新附加资料
            MyOss myOss = new MyOss(this);

            FileLink fileLink = new FileLink();

            // Always joined with three segments, unlike append, which drops the third when
            // UrlType_ is absent.
            fileLink.key2(headIn.getString("SrcType_") + "-" + headIn.getString("Source_") + "-"
                    + headIn.getString("UrlType_"));

            fileLink.data1(headIn.getString("PartCode_"));
            fileLink.data2(headIn.getString("ExternalLinks_"));
            fileLink.data3(headIn.getString("Summary_"));

            // The match item selects by page in key1 with "*" as key2, and fileLink carries the
            // new key2 and data1 to data3 values.
            myOss.updateLink(headIn.getString("FileId_"), this.getCorpNo(),
                    item -> item.key1(headIn.getString("OwnerPage_")).key2("*"), fileLink);
            dataOut.head().setValue("FileId_", headIn.getString("FileId_"));
        }

        return success();
    }

    @Description("图片管理 新增促销类型广告")
    public IStatus salesAppendUrl(DataSet dataIn, DataSet dataOut) throws DataValidateException {
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun(Lang.as("来源不允许为空!"), !headIn.hasValue("Source_"));
        DataValidateException.stopRun(Lang.as("菜单代码不允许为空!"), !headIn.hasValue("OwnerPage_"));

        String source = headIn.getString("Source_");
        String ownerPage = headIn.getString("OwnerPage_");

        DataValidateException.stopRun(Lang.as("文件ID不允许为空!"), !headIn.hasValue("FileId_"));

        MyOss myOss = new MyOss(this);

        try (Transaction tx = new Transaction(this)) {
            // Looks up the link already stored for this page and bare source name, the form
            // salesSearch keeps.
            DataSet imageFile = myOss.getFileLinkList(null, this.getCorpNo(), ownerPage, source);
            // Only the first link found is removed, so a page holds one ad per source after the
            // append below.
            if (!imageFile.eof()) {
                myOss.deleteLink(imageFile.getString("file_id_"), this.getCorpNo(),
                        item -> item.key1(ownerPage).key2(source));
            }
            myOss.appendLink(headIn.getString("FileId_"), this.getCorpNo(), item -> {
                item.key1(ownerPage);
                // key2 is the bare source with no SrcType_ prefix, so search and download do not
                // split it the same way as append's keys.
                item.key2(source);

                item.data0(this.getCorpNo());
                if (headIn.hasValue("PartCode_")) {
                    item.data1(headIn.getString("PartCode_"));
                }
            });
            tx.commit();
        }

        return success();
    }
}
