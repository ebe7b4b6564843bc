/*
 * Checks the CO search list: an estimate whose part exists is shown with the part's name from
 * partinfo, one whose part code has no partinfo row is left out, and it shows once its part code
 * points at an existing part.
 */
package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

class FrmTranCOTest extends WebTestCase {

    @Test
    void searchShowsPartNamesAndHidesRowsWithoutPart() throws Exception {
        sql("delete from p_cost_estimate_h where corp_no_ = '000000' and tb_no_ like 'COCC%'");
        sql("delete from partinfo where CorpNo_ = '000000' and Code_ = 'CCP1'");
        sql("insert into partinfo (CorpNo_, Code_, Desc_, Spec_, Used_) values ('000000', 'CCP1', 'CC笔', '红', 0)");
        // COCC1 points at CCP1; COCC2 points at CCNOPART, which has no partinfo row.
        for (String[] row : new String[][] { { "COCC1", "CCP1" }, { "COCC2", "CCNOPART" } })
            sql("insert into p_cost_estimate_h (corp_no_, tb_no_, tb_date_, tb_, part_code_, cus_code_, status_, create_user_, create_time_, update_time_) values ('000000', ?, curdate(), 'CO', ?, '', 0, 'admin', now(), now())",
                    row[0], row[1]);
        signIn("000000", "admin");
        // COCC* matches both estimates, and the date range is today at both ends, matching their
        // curdate() dates.
        String[] form = { "submit", "search", "tb_no_", "COCC*", "date_from", java.time.LocalDate.now().toString(),
                "date_to", java.time.LocalDate.now().toString() };
        String page = post("forms/FrmTranCO", form);
        assertTrue(page.contains("COCC1") && page.contains("CC笔") && !page.contains("COCC2"), page);

        // Repointing COCC2 at CCP1 must bring it into the same search.
        sql("update p_cost_estimate_h set part_code_ = 'CCP1' where corp_no_ = '000000' and tb_no_ = 'COCC2'");
        page = post("forms/FrmTranCO", form);
        assertTrue(page.contains("COCC2"), page);
    }
}
