// Stand-in's control factory: builds a control from its metadata type or from the field it edits.
package kd.bos.stub.host;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.IntegerEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.TimeRangeEdit;
import kd.bos.list.BillList;

public final class Controls {
    private Controls() {
    }

    /** A control from a metadata map: "key" (or "id"), "type", and for type "field" its "fieldType". */
    @SuppressWarnings("unchecked")
    public static Control create(Map<String, Object> meta) {
        String type = String.valueOf(meta.get("type"));
        if ("field".equals(type) && meta.get("fieldType") != null) {
            type = String.valueOf(meta.get("fieldType"));
        }
        Control c = ofType(type);
        c.setKey(keyOf(meta));
        if (c instanceof Container && meta.get("items") instanceof List) {
            for (Object item : (List<Object>) meta.get("items")) {
                ((Container) c).getItems().add(create((Map<String, Object>) item));
            }
        }
        return c;
    }

    /** A control metadata map's "key", else its "id", or null. */
    static String keyOf(Map<String, Object> meta) {
        Object key = meta.get("key") != null ? meta.get("key") : meta.get("id");
        return key == null ? null : key.toString();
    }

    public static Control ofType(String type) {
        switch (type == null ? "" : type) {
            case "button":
                return new Button();
            case "label":
                return new Label();
            case "image":
                return new Image();
            case "container":
            case "flexpanel":
                return new Container();
            case "entrygrid":
                return new EntryGrid();
            case "cardentry":
                return new CardEntry();
            case "filtergrid":
                return new FilterGrid();
            case "progressbar":
                return new ProgressBar();
            case "combo":
                return new ComboEdit();
            case "basedata":
            case "ref":
            case "mulref":
                return new BasedataEdit();
            case "text":
                return new TextEdit();
            case "integer":
            case "int":
                return new IntegerEdit();
            case "timerange":
                return new TimeRangeEdit();
            case "field":
            case "boolean":
                return new FieldEdit();
            case "billlist":
                return new BillList();
            default:
                return new Control();
        }
    }

    /** The edit control of a model field. */
    public static Control forField(IDataEntityProperty p) {
        Control c;
        if (p instanceof BasedataProp || p instanceof MulBasedataProp) {
            c = new BasedataEdit();
        } else if (p instanceof ComboProp) {
            c = new ComboEdit();
        } else if (p instanceof IntegerProp) {
            c = new IntegerEdit();
        } else if (p instanceof TextProp) {
            c = new TextEdit();
        } else {
            c = new FieldEdit();
        }
        c.setKey(p.getName());
        return c;
    }
}
