// Stand-in for the host platform's ListDataProvider: reads the rows a list shows (its entity, filters, order, fields).
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {
    private String entityId;
    private String selectFields;
    private List<QFilter> filters;
    private String orderBy;

    /** What the list host asks for before it reads (not a plug-in API). */
    public void setQuery(String entityId, String selectFields, List<QFilter> filters, String orderBy) {
        this.entityId = entityId;
        this.selectFields = selectFields;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    /** Rows start+1 .. start+limit; each row's first column ("fseq") is its number counted from 1. */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection found = QueryServiceHelper.query(entityId, selectFields, filters.toArray(new QFilter[0]), orderBy);
        DynamicObjectType rowType = new DynamicObjectType(entityId);
        DynamicProperty seq = new DynamicProperty();
        seq.setName("fseq");
        rowType.addProperty(seq);
        DynamicObjectType foundType = found.isEmpty() ? null : found.get(0).getDataEntityType();
        if (foundType != null) {
            for (IDataEntityProperty p : foundType.getProperties()) {
                DynamicProperty copy = new DynamicProperty();
                copy.setName(p.getName());
                rowType.addProperty(copy);
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (int i = start; i < found.size() && i < start + limit; i++) {
            DynamicObject row = new DynamicObject(rowType);
            for (IDataEntityProperty p : foundType.getProperties()) {
                row.set(p.getName(), found.get(i).get(p.getName()));
            }
            row.set("fseq", i + 1);
            rows.add(row);
        }
        return rows;
    }
}
