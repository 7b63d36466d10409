// Stand-in's form data model: a data entity of the form's entity type; value changes fire the plug-ins' propertyChanged.
package kd.bos.stub.host;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormModel extends AbstractFormDataModel implements IBillModel {
    private final FormView view;
    private MainEntityType type;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private boolean dataChanged;

    public FormModel(FormView view, MainEntityType type) {
        this.view = view;
        this.type = type;
    }

    void setEntityType(MainEntityType type) {
        this.type = type;
    }

    void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
        dataChanged = false;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return type.findProperty(key);
    }

    @Override
    public <T> T getService(Class<T> service) {
        return service.isInstance(this) ? service.cast(this) : null;
    }

    /** The entry holding field {@code key}, or null for a head field. */
    private String entryOf(String key) {
        IDataEntityProperty head = type.getProperties().get(key);
        IDataEntityProperty p = type.getAllFields().get(key);
        // A field that an entry declares under the name of the head's primary key is the entry's.
        if (head != null && (head instanceof FieldProp || p == null)) {
            return null;
        }
        return p != null && p.getParent() instanceof EntryType ? p.getParent().getName() : null;
    }

    /** The row type of entry {@code entryKey} (the parent of its fields), or null when it is no entry. */
    EntryType entryType(String entryKey) {
        IDataEntityProperty p = type.findProperty(entryKey);
        return p instanceof EntryProp ? ((EntryProp) p).getItemType() : null;
    }

    private DynamicObject target(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        return getValue(key, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject obj = target(key, row);
        return obj == null ? null : obj.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject obj = target(key, row);
        if (obj == null) {
            return;
        }
        IDataEntityProperty p = type.findProperty(key);
        Object old = obj.get(key);
        if (p instanceof MulBasedataProp) {
            DynamicObjectCollection c = obj.getDynamicObjectCollection(key);
            c.clear();
            for (Object id : ids(value)) {
                c.addNew().set("fbasedataid", id);
            }
            value = c;
        } else {
            obj.set(key, convert(p, value));
        }
        dataChanged = true;
        Object now = obj.get(key);
        if (initDepth == 0 && p != null && !same(old, now)) {
            PropertyChangedArgs args = new PropertyChangedArgs(this, p, new ChangeData[] {new ChangeData(now)});
            for (AbstractFormPlugin plugin : view.plugins()) {
                plugin.propertyChanged(args);
            }
        }
    }

    private static Object[] ids(Object value) {
        if (value == null) {
            return new Object[0];
        }
        if (value instanceof Object[]) {
            return (Object[]) value;
        }
        if (value instanceof Collection) {
            Collection<?> c = (Collection<?>) value;
            Object[] ids = new Object[c.size()];
            int i = 0;
            for (Object o : c) {
                ids[i++] = o instanceof DynamicObject ? idOf((DynamicObject) o) : o;
            }
            return ids;
        }
        return new Object[] {value};
    }

    private static Object idOf(DynamicObject o) {
        return o.getDataEntityType().getProperties().get("fbasedataid") != null ? o.get("fbasedataid_id") : o.getPkValue();
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a instanceof DynamicObjectCollection || b instanceof DynamicObjectCollection) {
            return false;
        }
        return a == null ? b == null : a.equals(b);
    }

    /** The value as the field's type keeps it (texts, whole numbers, decimals, flags, references by id). */
    static Object convert(IDataEntityProperty p, Object v) {
        if (v == null || p == null) {
            return v;
        }
        if (p instanceof BasedataProp) {
            return "".equals(v) ? null : v;
        }
        if (p instanceof TextProp || p instanceof ComboProp) {
            return v instanceof String ? v : String.valueOf(v);
        }
        if ("".equals(v)) {
            return null;
        }
        if (p instanceof IntegerProp) {
            return v instanceof Number ? ((Number) v).intValue() : new BigDecimal(v.toString().trim()).intValue();
        }
        if (p instanceof BigIntProp) {
            return v instanceof Number ? ((Number) v).longValue() : new BigDecimal(v.toString().trim()).longValue();
        }
        if (p instanceof DecimalProp) {
            return v instanceof BigDecimal ? v : new BigDecimal(v.toString().trim());
        }
        if (p instanceof BooleanProp) {
            return v instanceof Boolean ? v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
        }
        if (p instanceof DateTimeProp && !(v instanceof Date)) {
            return Texts.parseDate(v.toString());
        }
        return v;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return insertEntryRow(entryKey, getEntryRowCount(entryKey));
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.add(row, new DynamicObject(entryType(entryKey)));
        currentRows.put(entryKey, row);
        dataChanged = true;
        return row;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        for (Object[] values : setter.getRows()) {
            int row = createNewEntryRow(entryKey);
            for (int i = 0; i < values.length && i < setter.getFields().size(); i++) {
                setValue(setter.getFields().get(i), values[i], row);
            }
        }
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row >= 0 && row < rows.size()) {
            rows.remove(row);
            dataChanged = true;
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public void setPKValue(Object pk) {
        dataEntity.set("id", pk);
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }
}
