/*
 * Builds its own corp J15001 with two users: J15a holds every permission ('*') and J15b holds only
 * purchase.report.total. The tests sign in as each user and match substrings of the module pages.
 * setUp wipes the corp's rows in six tables and deletes every Redis key containing the corp
 * number, so no value left by an earlier run is read back. The first test seeds parts, a supplier
 * and one approved order line, then checks the card figures derived from them. The second test
 * checks what a narrower permission hides.
 */
package site.diteng.common.my.forms.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

import cn.cerc.db.redis.JedisFactory;

// Module pages Pdm, TPur and Scm: links to their pages and the dashboard cards of their group (own corp J15001)
class ModuleFormTest extends WebTestCase {
    static final String CORP = "J15001";

    @BeforeEach
    void setUp() throws Exception {
        // Every statement binds CORP as a parameter, so only this corp's rows are touched.
        for (String table : new String[] { "s_ourinfo", "s_userinfo", "partinfo", "supinfo", "purh", "purb" })
            sql("delete from " + table + " where CorpNo_ = ?", CORP);
        sql("insert into s_ourinfo (CorpNo_, Status_, Name_, ShortName_) values (?, 1, 'J15测试', 'J15测试')", CORP);
        sql("insert into s_userinfo (CorpNo_, Code_, Name_, Enabled_, Permissions_) values (?, 'J15a', '全权', 1, '*')", CORP);
        sql("insert into s_userinfo (CorpNo_, Code_, Name_, Enabled_, Permissions_) values (?, 'J15b', '采购', 1, "
                + "'purchase.report.total')", CORP);
        // try-with-resources hands the Redis connection back even if a delete fails.
        try (var jedis = JedisFactory.getJedis()) {
            for (String key : jedis.keys("*" + CORP + "*"))
                jedis.del(key);
        }
    }

    @Test
    void modulePagesShowLinksAndCards() throws Exception {
        // Parts J15P1 and J15P2 get class 文具 and J15P3 to J15P6 get 类3 to 类6, one part each. The
        // class card keeps 文具 (2) and three of the single-part classes, which leaves one class
        // counted as 其他 with 1. All six share brand J15牌.
        for (int i = 1; i <= 6; i++)
            sql("insert into partinfo (CorpNo_, Code_, Desc_, Class1_, Brand_, Used_) values (?, ?, '笔', ?, 'J15牌', 0)",
                    CORP, "J15P" + i, i <= 2 ? "文具" : "类" + i);
        sql("insert into supinfo (CorpNo_, Code_, ShortName_, Disable_) values (?, 'J15S1', 'J15厂', 0)", CORP);
        // curdate() puts the order in the current month, which the Scm check at the end reads
        // back.
        sql("insert into purh (CorpNo_, TBNo_, TB_, TBDate_, SupCode_, Status_, Final_) values (?, 'J15DA1', 'DA', "
                + "curdate(), 'J15S1', 1, 1)", CORP);
        // The expected TPur row shows 30, this line's OriAmount_, and 0.5, which equals InNum_ 5
        // over Num_ 10.
        sql("insert into purb (CorpNo_, TBNo_, It_, PartCode_, Num_, InNum_, OriAmount_, LastInDate_, Approval_) values (?, "
                + "'J15DA1', 1, 'J15P1', 10, 5, 30, curdate(), 1)", CORP);
        signIn(CORP, "J15a");

        String page = get("forms/Pdm");
        assertTrue(page.contains("管理产品档案与BOM等资料") && page.contains("<a href='FrmUnitDictionary'>"), page);
        // class card: the 4 biggest classes, the rest as 其他; brand card; summary card counts the parts
        assertTrue(page.contains("<td>文具</td><td>2</td>") && page.contains("<td>其他</td><td>1</td>"), page);
        assertTrue(page.contains("<td>J15牌</td><td>6</td>") && page.contains("<td>当前商品总数量</td><td>all_total_</td><td>6</td>"), page);

        page = get("forms/TPur");
        assertTrue(page.contains("管理供应商与采购单等数据") && page.contains("进货达成数据分析"), page);
        assertTrue(page.contains("<td>J15厂</td><td>1</td><td>1</td><td>30</td><td>0.5</td>"), page);

        page = get("forms/Scm");
        // Either supplier page link is accepted.
        assertTrue(page.contains("<a href='TFrmSupInfo'>") || page.contains("<a href='FrmPerSupInfo'>"), page);
        assertTrue(page.contains("<td>总供应商数量</td><td>manufacturer_total_</td><td>1</td>")
                && page.contains("<td>新增请购审核数</td><td>add_quotation_total_</td><td>1</td>"), page);
        LocalDate today = LocalDate.now(); // the approved order line counts in this month's quotes
        assertTrue(page.contains(String.format("<td>%d-%d</td><td>1</td>", today.getYear(), today.getMonthValue())), page);
    }

    @Test
    void cardsFollowPermissionAndShowServiceMessage() throws Exception {
        signIn(CORP, "J15b");
        // no base.product.manage: the Pdm cards stay hidden; no purchase orders: the card shows the service's message
        assertFalse(get("forms/Pdm").contains("产品数据摘要"));
        // setUp deleted the corp's purh rows and this test adds none, so the purchase card has no
        // orders to show.
        assertTrue(get("forms/TPur").contains("您暂时未与任何供应商进行交易"));
    }
}
