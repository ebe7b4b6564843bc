/*
 * Drives the substitute-part and part-coding services over HTTP as the admin of corp 000000, then
 * checks the JSON replies and the rows left in the database. Each test first deletes the rows
 * whose codes start with its own prefix (J18R or J18K) and then seeds parts, stock, BOMs, orders
 * and picking lists with plain SQL, so a rerun starts from the same state. substitutes() is one
 * chain in which each step reads what the step before it wrote: register a substitute, search,
 * move quantity on the purchase plan and then on a picking list, and read the log.
 * partCodingConfigurator() builds its coding rule through the form pages before it queries the
 * rule through the service.
 */
package com.sytenix.pdm.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

/** Substitutes and the part-coding configurator through POST /services/<Service>.<method>. */
public class SubstituteServiceTest extends WebTestCase {

    /**
     * Posts the JSON as the dataIn form field to services/<Service>.<method> and returns the raw
     * reply, which the tests match as text rather than parse.
     */
    String call(String service, String json) throws Exception {
        return post("services/" + service, "dataIn", json);
    }

    @BeforeEach
    void setUp() throws Exception {
        // Runs before each test, and every query below is scoped to CorpNo_ '000000', the corp
        // signed in here.
        signIn("000000", "admin");
    }

    // main part J18R1 with J18R2 (in stock) and J18R3 as substitutes, on order J18ROD line 1 (product J18RP)
    @Test
    void substitutes() throws Exception {
        // The cleanup key differs by table: parts by Code_, substitute tables by PartCode_,
        // documents by TBNo_, the purchase plan by OrdNo_ and t_material_replace by its snake_case
        // tb_no_.
        for (String t : new String[] { "partinfo", "partstock" })
            sql("delete from " + t + " where CorpNo_='000000' and Code_ like 'J18R%'");
        for (String t : new String[] { "t_part_replace", "t_part_replace_log" })
            sql("delete from " + t + " where CorpNo_='000000' and PartCode_ like 'J18R%'");
        for (String t : new String[] { "bomh", "bomb", "boml1", "ordh", "ordb", "tranc2h", "tranc2b" })
            sql("delete from " + t + " where CorpNo_='000000' and TBNo_ like 'J18R%'");
        sql("delete from makelistb where CorpNo_='000000' and OrdNo_ like 'J18R%'");
        sql("delete from t_material_replace where corp_no_='000000' and tb_no_ like 'J18R%'");
        sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Used_,Classify_) values ('000000','J18RP','J18R产品','p','PCS',0,0),"
                + "('000000','J18R1','J18R料一','r1','PCS',0,0),('000000','J18R2','J18R料二','r2','PCS',0,0),('000000','J18R3','J18R料三','r3','PCS',0,0)");
        // J18R2 gets 5 in stock for the search check below, and J18R3 is given no stock row.
        sql("insert into partstock (CorpNo_,Code_,Stock_) values ('000000','J18R1',1),('000000','J18R2',5)");
        // The body is a table whose first row names the columns and whose later rows are one
        // record each; "state":1 marks success.
        assertTrue(call("SvrPartReplace.appendReplacePartCode", "{\"head\":{\"PartCode_\":\"J18R1\"},\"body\":[[\"RePartCode_\"],[\"J18R2\"]]}")
                .contains("\"state\":1"));
        // The expected row is J18R2, then three empty fields, then its stock of 5 shown as 5.0.
        assertTrue(call("SvrPartReplace.searchPartinfo", "{\"head\":{\"SearchText_\":\"J18R料\"}}").contains("\"J18R2\",\"\",\"\",\"\",5.0"));
        // the order line's product BOM swaps J18R1 for J18R3
        sql("insert into bomh (CorpNo_,TBNo_,Status_,Final_,CusCode_) values ('000000','J18RBOM',1,1,'')");
        // Bill J18RBOM makes final product J18RP from one J18R1, and the enabled
        // t_material_replace row lets J18R3 stand in for J18R1 within that bill.
        sql("insert into bomb (CorpNo_,TBNo_,It_,PartCode_,Final_) values ('000000','J18RBOM',1,'J18RP',1)");
        sql("insert into boml1 (CorpNo_,TBNo_,It_,PartCode_,AssNum_,BaseNum_,Final_,BomType_) values ('000000','J18RBOM',1,'J18R1',1,1,1,'')");
        sql("insert into t_material_replace (corp_no_,tb_no_,part_code_,repart_code_,enable_) values ('000000','J18RBOM','J18R1','J18R3',1)");
        sql("insert into ordh (CorpNo_,TBNo_,TB_,CusCode_,Status_,TBDate_) values ('000000','J18ROD','OD','',1,'2026-12-01')");
        sql("insert into ordb (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Num_) values ('000000','J18ROD',1,'J18RP','J18R产品','p',10)");
        String out = call("SvrMaterialReplace.searchReplacePart", "{\"head\":{\"PartCode_\":\"J18R1\",\"OrdNo_\":\"J18ROD\",\"OrdIt_\":\"1\"}}");
        assertTrue(out.contains("[\"J18R2\",\"J18R料二\"") && out.contains("[\"J18R3\",\"J18R料三\""), out);
        // With OrdIt_ "0" the BOM swap J18R3 is still reached through order J18ROD.
        assertTrue(call("SvrMaterialReplace.searchReplacePart", "{\"head\":{\"PartCode_\":\"J18R1\",\"OrdNo_\":\"J18ROD\",\"OrdIt_\":\"0\"}}")
                .contains("\"J18R3\""));
        // in the purchase plan, then on a draft picking list
        sql("insert into makelistb (CorpNo_,TBDate_,OrdNo_,OrdIt_,PartCode_,NeedNum_,TakeNum_) values ('000000','2026-12-01','J18ROD',1,'J18R1',10,0)");
        // Moves 4 of the line's NeedNum_ of 10 to J18R2, so 10 - 4 = 6 stays on J18R1 and a row of
        // 4 appears for J18R2.
        call("SvrPartReplace.replacePart", "{\"head\":{\"OrdNo_\":\"J18ROD\",\"OrdIt_\":\"1\",\"PartCode_\":\"J18R1\",\"ReplaceNum_\":4},"
                + "\"body\":[[\"RePartCode_\",\"ReplaceNum_\"],[\"J18R2\",4]]}");
        assertEquals("6.0000", one("select NeedNum_ from makelistb where OrdNo_='J18ROD' and PartCode_='J18R1'"));
        assertEquals("4.0000", one("select NeedNum_ from makelistb where OrdNo_='J18ROD' and PartCode_='J18R2'"));
        sql("insert into tranc2h (CorpNo_,TBNo_,TB_,Status_,TBDate_) values ('000000','J18RBA','BA',0,'2026-12-01')");
        sql("insert into tranc2b (CorpNo_,TBNo_,It_,PartCode_,Num_,Num1_,Rate1_,OriUP_,SpareNum_,CostUP_,CurStock_,OriAmount_,OrdNo_,OrdIt_) "
                + "values ('000000','J18RBA',1,'J18R1',5,5,1,0,0,0,0,0,'J18ROD',1),('000000','J18RBA',2,'J18R1',1,1,1,0,0,0,0,0,'J18ROD',1)");
        call("SvrPartReplace.replacePartBA", "{\"head\":{\"TBNo_\":\"J18RBA\",\"It_\":\"1\",\"ReplaceNum_\":2},"
                + "\"body\":[[\"RePartCode_\",\"ReplaceNum_\"],[\"J18R2\",2]]}");
        assertEquals("3.0000", one("select Num_ from tranc2b where TBNo_='J18RBA' and PartCode_='J18R1'"));
        assertEquals("2.0000", one("select Num_ from tranc2b where TBNo_='J18RBA' and PartCode_='J18R2'"));
        // only the chosen line gives up the quantity, not the order's other line of the part
        assertEquals("1.0000", one("select Num_ from tranc2b where TBNo_='J18RBA' and It_=2"));
        // The log search spans the whole test period and filters by the final product J18RP.
        out = call("SvrPartReplace.logSearch", "{\"head\":{\"PartCode_\":\"J18R1\",\"start_date_time_\":\"2026-01-01\","
                + "\"end_date_time_\":\"2099-01-01\",\"FinalPartCodeText_\":\"J18RP\"}}");
        // Three pieces after the split means the text "J18ROD",1 occurs twice, which the test
        // expects as one entry for each of the two replacements above.
        assertEquals(3, out.split("\"J18ROD\",1").length, out);
    }

    @Test
    void substituteErrors() throws Exception {
        // Each call here is checked only for its error text: the same main and substitute code, an
        // unknown main part, an empty request, an unknown order, a missing order number, an order
        // with no purchase plan and an unknown document.
        assertTrue(call("SvrPartReplace.appendReplacePartCode", "{\"head\":{\"PartCode_\":\"J18R1\"},\"body\":[[\"RePartCode_\"],[\"J18R1\"]]}")
                .contains("主商品编号和替换商品编号不能相同"));
        assertTrue(call("SvrPartReplace.appendReplacePartCode", "{\"head\":{\"PartCode_\":\"J18R9\"},\"body\":[[\"RePartCode_\"],[\"J18R1\"]]}")
                .contains("主商品J18R9不存在，无法替换"));
        assertTrue(call("SvrPartReplace.appendReplacePartCode", "{}").contains("主商品编号不能为空"));
        assertTrue(call("SvrMaterialReplace.searchReplacePart", "{\"head\":{\"PartCode_\":\"J18R1\",\"OrdNo_\":\"J18R99\",\"OrdIt_\":\"0\"}}")
                .contains("找不到订单编号：J18R99"));
        assertTrue(call("SvrMaterialReplace.searchReplacePart", "{\"head\":{\"PartCode_\":\"J18R1\"}}").contains("订单编号 不允许为空"));
        assertTrue(call("SvrPartReplace.replacePart", "{\"head\":{\"OrdNo_\":\"J18R99\",\"OrdIt_\":\"1\",\"PartCode_\":\"J18R1\"}}")
                .contains("订单 J18R99 没有对应的采购计划！无法替换！"));
        assertTrue(call("SvrPartReplace.replacePartBA", "{\"head\":{\"TBNo_\":\"J18R99\",\"It_\":\"1\"}}").contains("单据编号不存在：J18R99"));
    }

    // class J18K五金 > name J18K螺丝 (KJ): name, separator, colour spec (红色 = 01), 3-digit flow no., made on the pages
    @Test
    void partCodingConfigurator() throws Exception {
        // Lines are deleted before their heads, because the subquery finds the lines through the
        // heads' names.
        sql("delete from codeprincipleb where CorpNo_='000000' and Code_ in (select Code_ from codeprincipleh where Class1_ like 'J18K%')");
        sql("delete from codeprincipleh where CorpNo_='000000' and Class1_ like 'J18K%'");
        sql("delete from partspecb where CorpNo_='000000' and Code_ in (select Code_ from partspech where Name_ like 'J18K%')");
        sql("delete from partspech where CorpNo_='000000' and Name_ like 'J18K%'");
        sql("delete from partinfo where CorpNo_='000000' and Code_='J18KLJ'");
        sql("delete from partstock where CorpNo_='000000' and Code_='J18KLJ'");
        // principle codes are 4 digits (max + 1, from 1001): keep them so when other data holds non-numeric codes
        if ("0".equals(one("select count(*) from codeprincipleh where CorpNo_='000000' and Code_*1>=1000")))
            sql("insert into codeprincipleh (CorpNo_,Code_,Parent_,Class1_,Name_,AppDate_,UpdateDate_) values ('000000','1000','','J18K根','',now(),now())");
        // Creates spec J18K颜色 with 2-character value codes, and its generated Code_ is read back
        // by name.
        post("forms/FrmPartSpec.append", "opera", "1", "Name_", "J18K颜色", "CodeLen_", "2");
        String spec = one("select Code_ from partspech where CorpNo_='000000' and Name_='J18K颜色'");
        // The value post names no spec, so it is kept directly after the spec's append.
        post("forms/FrmPartSpec.saveBody", "description", "红色", "customCode", "RD");
        // Parent_ 1000 is the root principle that the check above makes sure exists.
        post("forms/FrmPartPrinciple.append", "opera", "1", "Parent_", "1000", "Class1_", "J18K五金", "Unit_", "PCS");
        post("forms/FrmPartPrinciple.appendName", "name", "J18K螺丝", "customCode", "KJ");
        // The generated code of the name keys every SvrPartPrinciple query below.
        String code = one("select Code_ from codeprincipleh where CorpNo_='000000' and Name_='J18K螺丝'");
        // The segments are added in this order: the name KJ (2 characters), a '-' separator (1),
        // the colour spec (2) and a 3-digit flow number.
        post("forms/FrmPartPrinciple.appendBody", "Type_", "1", "specCode", "KJ", "specName", "J18K螺丝", "specSize", "2");
        post("forms/FrmPartPrinciple.appendBody", "Type_", "2", "specCode", "-", "specName", "分隔符", "specSize", "1");
        post("forms/FrmPartPrinciple.appendBody", "Type_", "0", "specCode", spec, "specName", "J18K颜色", "specSize", "2");
        post("forms/FrmPartPrinciple.appendBody", "Type_", "3", "specSize", "3");

        assertTrue(call("SvrPartPrinciple.getClassList", "{}").contains("\"J18K五金\""));
        // A class filter lists that class's names, each with a true flag and its code.
        assertTrue(call("SvrPartPrinciple.getClassList", "{\"head\":{\"Class1_\":\"J18K五金\"}}").contains("\"J18K螺丝\",true,\"" + code + "\""));
        // A spec filter lists that spec's values, each with a flag and its custom code.
        assertTrue(call("SvrPartPrinciple.getClassList", "{\"head\":{\"SpecCode_\":\"" + spec + "\",\"currentCode\":\"" + spec + "\"}}")
                .contains("\"红色\",true,\"RD\""));
        assertTrue(call("SvrPartPrinciple.getConfigList", "{\"head\":{\"Code_\":\"" + code + "\"}}").contains("\"configName\""));
        assertTrue(call("SvrPartPrinciple.getPrincipleConfig2", "{\"head\":{\"Code_\":\"" + code + "\"}}").contains("\"J18K螺丝\""));
        // A2-B2C3 lines up with the segment lengths: 2, the separator, 2 and 3.
        assertTrue(call("SvrPartPrinciple.getPrinciplePartInfo2", "{\"head\":{\"Code_\":\"" + code + "\"}}").contains("\"Rule_\":\"A2-B2C3\""));
        // an existing part's long code (class code + 01) decodes back to its choices
        sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,LongCode_,Brand_) values ('000000','J18KLJ','J18K螺丝','红色','PCS',?,'J18K牌')",
                code + "01");
        sql("insert into partstock (CorpNo_,Code_,Stock_) values ('000000','J18KLJ',0)");
        // J18KLJ's LongCode_ is the name's code plus 01, the value code of 红色, and the reply
        // decodes it back to custom code RD, value code 01, the value and the spec name.
        String out = call("SvrPartPrinciple.getPrincipleConfig", "{\"head\":{\"oldPartCode\":\"J18KLJ\"}}");
        assertTrue(out.contains("\"RD\",\"01\",\"红色\",\"J18K颜色\""), out);
        out = call("SvrPartPrinciple.getPrinciplePartInfo", "{\"head\":{\"oldPartCode\":\"J18KLJ\"}}");
        // The part lookup returns the stored brand and the long code as seeded.
        assertTrue(out.contains("\"Brand_\":\"J18K牌\"") && out.contains("\"LongPartCode_\":\"" + code + "01\""), out);
        // J18RP is seeded by substitutes() without a LongCode_, which leads to the no-long-code
        // error.
        assertTrue(call("SvrPartPrinciple.getPrincipleConfig", "{\"head\":{\"oldPartCode\":\"J18RP\"}}").contains("商品没有长编码获取配置失败"));
        assertTrue(call("SvrPartPrinciple.getPrinciplePartInfo", "{\"head\":{\"oldPartCode\":\"J18K99\"}}").contains("商品编号：J18K99，不存在，请确认"));
        // Empty requests fail on the missing old part code and on the missing principle code.
        assertTrue(call("SvrPartPrinciple.getPrincipleConfig", "{}").contains("旧商品料号不允许为空!"));
        assertTrue(call("SvrPartPrinciple.getPrincipleConfig2", "{}").contains("编码代码不允许为空!"));
    }
}
