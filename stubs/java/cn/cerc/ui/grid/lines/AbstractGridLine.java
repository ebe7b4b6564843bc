// Stand-in for the outside framework cn.cerc.*: one line of a list row; holds the fields shown on it.
package cn.cerc.ui.grid.lines;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.DataSource;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

public abstract class AbstractGridLine extends UIComponent implements DataSource {
    private final List<AbstractField> fields = new ArrayList<>();
    private final List<RowCell> cells = new ArrayList<>();
    protected boolean table;

    public static class RowCell {
        private int colSpan = 1;
        final List<AbstractField> fields = new ArrayList<>();

        public RowCell setColSpan(int colSpan) {
            this.colSpan = colSpan;
            return this;
        }
    }

    public AbstractGridLine(UIComponent owner) {
        super(owner);
    }

    @Override
    public void addComponent(UIComponent child) {
        super.addComponent(child);
        if (child instanceof AbstractField f)
            addField(f);
    }

    public void addField(AbstractField field) {
        if (fields.contains(field))
            return;
        fields.add(field);
        RowCell cell = new RowCell();
        cell.fields.add(field);
        cells.add(cell);
    }

    public AbstractGridLine setTable(boolean table) {
        this.table = table;
        return this;
    }

    public AbstractGridLine addItem(AbstractField... items) {
        for (AbstractField f : items)
            if (f != null)
                addField(f);
        return this;
    }

    public List<AbstractField> getFields() {
        return fields;
    }

    public RowCell getCell(int index) {
        return cells.get(index);
    }

    protected List<RowCell> getCells() {
        return cells;
    }

    @Override
    public DataSet dataSet() {
        DataSource ds = DataSource.of(getOwner());
        return ds == null ? null : ds.dataSet();
    }

    // One row of the list for the current record.
    public abstract void outputRow(HtmlWriter html);

    @Override
    public void output(HtmlWriter html) {
    }

    protected static void outputCell(HtmlWriter html, RowCell cell) {
        html.print("<td");
        if (cell.colSpan > 1)
            html.print(" colspan=\"%d\"", cell.colSpan);
        AbstractField f0 = cell.fields.get(0);
        html.print(" role=\"%s\"", f0.getField());
        if (f0.getAlign() != null)
            html.print(" align=\"%s\"", f0.getAlign());
        html.print(">");
        for (AbstractField f : cell.fields)
            if (!f.isHidden())
                f.outputCell(html);
        html.print("</td>");
    }
}
