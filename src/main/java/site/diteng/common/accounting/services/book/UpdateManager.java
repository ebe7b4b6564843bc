/*
 * Collects stock changes and book updaters, then applies every change to every registered book
 * when execute runs.
 */
package site.diteng.common.accounting.services.book;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.IHandle;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockTotalBook;

// 帐本更新：收集变动，execute 时逐笔记入各帐本
public class UpdateManager {
    private final IHandle handle;
    private final List<StockTotalBook> books = new ArrayList<>();
    private final List<MrpNumStockData> items = new ArrayList<>();
    private String bookMonth;

    public UpdateManager(IHandle handle) {
        this.handle = handle;
    }

    public void setBookMonth(String bookMonth) {
        this.bookMonth = bookMonth;
    }

    public void addBook(StockTotalBook book) {
        books.add(book);
    }

    public MrpNumStockData add(MrpNumStockData data) {
        items.add(data);
        return data;
    }

    public void execute() {
        // Each change is booked in the year-month of its own date, or in bookMonth when it has no
        // date. Books stay registered, but the changes are cleared, so a second call does not
        // repeat them.
        for (MrpNumStockData data : items)
            for (StockTotalBook book : books)
                book.update(handle, data.getDate() != null ? data.getDate().getYearMonth() : bookMonth, data);
        items.clear();
    }
}
