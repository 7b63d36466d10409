// Stand-in for the host platform's ListView: the rows of an entity through its data provider, with selection and list operations.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.HyperLinkClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.DateListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.data.Meta;
import kd.bos.stub.host.FormView;
import kd.bos.stub.host.Texts;

public class ListView extends FormView implements IListView {
    /**
     * This stub reads a single batch of at most this many rows, from offset 0, on each refresh and
     * has no paging, whereas the platform's list reads one grid page at a time.
     */
    private static final int LIMIT = 1000;
    private final List<ListColumn> columns = new ArrayList<>();
    private final List<QFilter> defaultFilters = new ArrayList<>();
    private ListDataProvider provider;
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private Object focusPk;
    private List<QFilter> lastFilters = new ArrayList<>();

    public ListView(FormShowParameter param, FormView parent, String entityId, JSONObject form, List<String> plugins) {
        super(param, parent, entityId, form, plugins);
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> l = new ArrayList<>();
        for (AbstractFormPlugin p : plugins()) {
            if (p instanceof AbstractListPlugin) {
                l.add((AbstractListPlugin) p);
            }
        }
        return l;
    }

    @Override
    protected void loadData() {
        super.loadData();
        List<FilterColumn> filterColumns = new ArrayList<>();
        for (IDataEntityProperty p : model.getDataEntityType().getFields().values()) {
            filterColumns.add(new FilterColumn(p.getName()));
        }
        FilterContainerInitArgs init = new FilterContainerInitArgs(this, filterColumns);
        for (AbstractListPlugin p : listPlugins()) {
            p.filterContainerInit(init);
        }
        for (FilterColumn c : filterColumns) {
            if (c.getDefaultValue() != null) {
                defaultFilters.add(new QFilter(c.getFieldName(), "=", c.getDefaultValue()));
            }
        }
        JSONArray keys = (JSONArray) formSetting("listColumns");
        if (keys != null) {
            for (int i = 0; i < keys.size(); i++) {
                IDataEntityProperty p = model.getDataEntityType().findProperty(keys.getString(i));
                columns.add(p instanceof DateTimeProp ? new DateListColumn(keys.getString(i)) : new ListColumn(keys.getString(i)));
            }
        } else {
            for (IDataEntityProperty p : model.getDataEntityType().getFields().values()) {
                if (!(p instanceof MulBasedataProp)) {
                    columns.add(p instanceof DateTimeProp ? new DateListColumn(p.getName()) : new ListColumn(p.getName()));
                }
            }
        }
        BeforeCreateListColumnsArgs colArgs = new BeforeCreateListColumnsArgs(this, columns);
        for (AbstractListPlugin p : listPlugins()) {
            p.beforeCreateListColumns(colArgs);
        }
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        for (AbstractListPlugin p : listPlugins()) {
            p.beforeCreateListDataProvider(providerArgs);
        }
        provider = providerArgs.getListDataProvider() != null ? providerArgs.getListDataProvider() : new ListDataProvider();
    }

    @Override
    public boolean start(boolean skipPreOpen) {
        if (!super.start(skipPreOpen)) {
            return false;
        }
        refresh();
        return true;
    }

    @Override
    protected Control defaultControl(String key) {
        if ("billlistap".equalsIgnoreCase(key)) {
            return new BillList();
        }
        return super.defaultControl(key);
    }

    private String selectFields() {
        StringBuilder b = new StringBuilder("id");
        for (ListColumn c : columns) {
            if (!"id".equals(c.getListFieldKey())) {
                b.append(',').append(c.getListFieldKey());
            }
        }
        Object extra = formSetting("listFields");
        return extra == null ? b.toString() : b.append(',').append(extra).toString();
    }

    /** A list setting of the form section, else of the entity's form section, or null. */
    private Object formSetting(String key) {
        JSONObject entityForm = Meta.json(entityId).getJSONObject("form");
        return form.get(key) != null || entityForm == null ? form.get(key) : entityForm.get(key);
    }

    @Override
    public void refresh() {
        List<QFilter> filters = new ArrayList<>(defaultFilters);
        if (param instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) param).getListFilterParameter().getQFilters());
        }
        Object order = formSetting("listOrder");
        SetFilterEvent e = new SetFilterEvent(this, filters, order == null ? "id" : order.toString());
        for (AbstractListPlugin p : listPlugins()) {
            p.setFilter(e);
        }
        lastFilters = e.getQFilters();
        provider.setQuery(entityId, selectFields(), e.getQFilters(), e.getOrderBy());
        rows = provider.getData(0, LIMIT);
        for (DynamicObject row : rows) {
            for (ListColumn c : columns) {
                // Here the event carries only the row, not the column or the cell's value, so each
                // plug-in sees the same row once per column and cannot change a cell's shown text;
                // the platform's event names the column of each cell it packages.
                PackageDataEvent pe = new PackageDataEvent(this, row);
                for (AbstractListPlugin p : listPlugins()) {
                    p.packageData(pe);
                }
            }
        }
        record(rows.size() + " row(s)");
        for (String line : rowTexts()) {
            record("  " + line);
        }
    }

    /** The rows as the list shows them: "#n col=value ...". */
    public List<String> rowTexts() {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            StringBuilder b = new StringBuilder("#").append(i + 1).append(" id=").append(rows.get(i).getPkValue());
            for (ListColumn c : columns) {
                b.append(' ').append(c.getListFieldKey()).append('=').append(c.format(show(rows.get(i).get(c.getListFieldKey()))));
            }
            lines.add(b.toString());
        }
        return lines;
    }

    private static Object show(Object v) {
        return v instanceof java.util.Date || v == null ? v : Texts.show(v);
    }

    public DynamicObjectCollection rows() {
        return rows;
    }

    /** The filters of the last read (after the plug-ins' setFilter). */
    public List<QFilter> filters() {
        return lastFilters;
    }

    /** The user selects rows by number (1 = first). */
    public void select(int... numbers) {
        selected.clear();
        for (int n : numbers) {
            if (n < 1 || n > rows.size()) {
                record("no row " + n);
                continue;
            }
            selected.add(new ListSelectedRow(rows.get(n - 1).getPkValue(), nameOf(rows.get(n - 1))));
        }
        focusPk = selected.isEmpty() ? null : selected.get(0).getPrimaryKeyValue();
        record("selected " + selected);
    }

    /** The client selects rows by primary key, shown or not (e.g. in a list a plug-in's filter emptied). */
    public void selectPks(Object... pks) {
        selected.clear();
        for (Object pk : pks) {
            selected.add(new ListSelectedRow(pk, nameOf(BusinessDataServiceHelper.loadSingle(pk, entityId))));
        }
        focusPk = selected.isEmpty() ? null : selected.get(0).getPrimaryKeyValue();
        record("selected " + selected);
    }

    /** The name (else the number) a selected row carries. */
    private static String nameOf(DynamicObject row) {
        return row == null ? null : Texts.has(row, "name") ? row.getString("name") : Texts.has(row, "number") ? row.getString("number") : null;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    public void clearSelection() {
        selected.clear();
    }

    public Object getFocusRowPkId() {
        return focusPk;
    }

    /** The user clicks the hyperlink of column {@code field} in row {@code number} (1 = first). */
    public void hyperlink(String field, int number) {
        if (number < 1 || number > rows.size()) {
            record("no row " + number);
            return;
        }
        hyperlinkPk(field, rows.get(number - 1).getPkValue(), number - 1);
    }

    /** The client clicks the hyperlink of column {@code field} in the row with key {@code pk} (shown or not, e.g. an emptied list). */
    public void hyperlinkPk(String field, Object pk, int rowIndex) {
        focusPk = pk;
        BillList list = getControl("billlistap");
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(list, field));
        for (AbstractListPlugin p : listPlugins()) {
            p.billListHyperLinkClick(args);
        }
        if (!args.isCancel()) {
            BillShowParameter bp = new BillShowParameter();
            bp.setFormId(entityId);
            bp.setPkId(focusPk);
            bp.setStatus(OperationStatus.VIEW);
            showForm(bp);
        }
    }

    /** The user searches with the filter panel. */
    public void search() {
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(this);
        for (AbstractListPlugin p : listPlugins()) {
            p.filterContainerSearchClick(args);
        }
        refresh();
    }

    @Override
    protected boolean hearsItems(AbstractFormPlugin p, String toolbar, String itemKey) {
        return true;
    }

    /** True for an operation that runs on the selected rows: delete, or another the entity's metadata lists. */
    private static boolean onRows(String type, JSONObject opMeta) {
        return !List.of("new", "refresh", "close").contains(type) && (opMeta != null || "delete".equals(type));
    }

    /** An operation on list rows needs a selected row. */
    @Override
    protected String refusal(String type, JSONObject opMeta) {
        return onRows(type, opMeta) && selected.isEmpty() ? "Select the rows to run the operation on." : null;
    }

    @Override
    protected OperationResult runOperation(String key, String type, JSONObject opMeta) {
        switch (type) {
            case "new": {
                BillShowParameter bp = new BillShowParameter();
                bp.setFormId(entityId);
                bp.setStatus(OperationStatus.ADDNEW);
                bp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showForm(bp);
                return ok();
            }
            case "refresh":
                refresh();
                return ok();
            case "close":
                close();
                return null;
            default:
                if (!onRows(type, opMeta)) {
                    return ok();
                }
                OperationResult r = OperationServiceHelper.executeOperate(key, entityId, pks(selected), OperateOption.create());
                refresh();
                return r;
        }
    }

    @Override
    public void close() {
        if (param instanceof ListShowParameter && ((ListShowParameter) param).isLookUp() && getReturnData() == null && !selected.isEmpty()) {
            returnDataToParent(selected);
        }
        super.close();
    }
}
