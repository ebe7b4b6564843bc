// Stand-in for the outside framework cn.cerc.*: a list of records, one table row (or phone card) per record.
package cn.cerc.ui.grid;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.DataSource;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.grid.lines.ChildGridLine;
import cn.cerc.ui.grid.lines.MasterGridLine;

public class DataGrid extends UIComponent implements DataSource {
    private DataSet dataSet;
    private final MasterGridLine masterLine;
    private final List<AbstractGridLine> lines = new ArrayList<>();
    private final List<PhoneLine> phoneLines = new ArrayList<>();
    private Consumer<AbstractGridLine> beforeOutput;
    private MutiPage pages = new MutiPage();

    public DataGrid(UIComponent owner) {
        super(owner);
        masterLine = new MasterGridLine(null);
        masterLine.setOwner(this);
        lines.add(masterLine);
        setCssClass("dbgrid");
    }

    @Override
    public void addComponent(UIComponent child) {
        super.addComponent(child);
        if (child instanceof AbstractField f)
            masterLine.addField(f);
    }

    public DataGrid setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    @Override
    public DataSet dataSet() {
        return dataSet;
    }

    @Override
    public boolean isReadonly() {
        return true;
    }

    public DataGrid setPrimaryKey(String primaryKey) {
        setCssProperty("data-key", primaryKey);
        return this;
    }

    public MasterGridLine getMasterLine() {
        return masterLine;
    }

    // Line 0 is the master line; higher indexes add child lines under each row.
    public AbstractGridLine getLine(int index) {
        while (lines.size() <= index)
            lines.add(new ChildGridLine(this, lines.size()));
        return lines.get(index);
    }

    public PhoneLine addLine() {
        PhoneLine line = new PhoneLine(this);
        phoneLines.add(line);
        return line;
    }

    // Called for each extra line (getLine(1..)) of every row before it is written.
    public DataGrid setBeforeOutput(Consumer<AbstractGridLine> beforeOutput) {
        this.beforeOutput = beforeOutput;
        return this;
    }

    public MutiPage getPages() {
        return pages;
    }

    public DataGrid setPage(MutiPage pages) {
        this.pages = pages;
        return this;
    }

    private Boolean phone; // set by the page; unset: cards whenever phone lines were added

    public DataGrid setPhone(boolean phone) {
        this.phone = phone;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        // Pages add phone lines (addLine) only on phones: then each record is a card.
        boolean cards = !phoneLines.isEmpty() && !Boolean.FALSE.equals(phone);
        setRootLabel(cards ? "div" : "table");
        beginOutput(html);
        if (!cards)
            masterLine.outputHead(html);
        if (dataSet != null) {
            dataSet.first();
            while (dataSet.fetch()) {
                if (cards)
                    html.print("<div class=\"card\">");
                for (AbstractGridLine line : cards ? new ArrayList<AbstractGridLine>(phoneLines) : lines) {
                    line.setVisible(true);
                    if (beforeOutput != null && line != masterLine && !cards)
                        beforeOutput.accept(line);
                    if (line.isVisible() || line != masterLine && !cards)
                        line.outputRow(html);
                }
                if (cards)
                    html.print("</div>");
            }
        }
        endOutput(html);
        for (UIComponent child : getComponents())
            if (!(child instanceof AbstractField) && !(child instanceof AbstractGridLine))
                child.output(html);
    }
}
