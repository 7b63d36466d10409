// Stand-in's runner: does the platform's part for a plain script, one step a line, and prints what each step showed.
package kd.bos.stub.runner;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.EntryProp;
import kd.bos.ext.fi.fatvs.skilldata.ISkillRunnable;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.list.ListShowParameter;
import kd.bos.mq.MessageConsumer;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.stub.data.Meta;
import kd.bos.stub.data.StubDb;
import kd.bos.stub.host.FormView;
import kd.bos.stub.host.Host;
import kd.bos.stub.host.Texts;

public class Runner {
    private final PrintStream out;
    private final Path dir;
    private final Map<String, Object> params = new HashMap<>();
    private final List<String> plugins = new ArrayList<>();
    private int centerSent;
    private int yzjSent;

    public Runner(PrintStream out, Path dir) {
        this.out = out;
        this.dir = dir;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Runner <script>");
            System.exit(2);
        }
        Path script = Path.of(args[0]);
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        Runner r = new Runner(out, script.toAbsolutePath().getParent());
        int failed = 0;
        for (String line : Files.readAllLines(script, StandardCharsets.UTF_8)) {
            if (!r.run(line)) {
                failed++;
            }
        }
        System.exit(failed == 0 ? 0 : 1);
    }

    /** Runs one step and prints it with what it showed; false when the step failed. */
    public boolean run(String line) {
        String s = line.trim();
        if (s.isEmpty() || s.startsWith("#")) {
            return true;
        }
        out.println("> " + s);
        boolean ok = true;
        try {
            step(s);
        } catch (Throwable e) {
            // Reflective calls wrap the plug-in's exception; unwrapping prints the real cause.
            Throwable c = e.getCause() != null && e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
            out.println("  ! " + c);
            ok = false;
        }
        // Lines logged during the step are printed even when it failed, and draining keeps them
        // from showing under the next step.
        for (String shown : Host.drain()) {
            out.println("  " + shown);
        }
        printMessages();
        return ok;
    }

    private void step(String s) throws Exception {
        String[] w = s.split("\\s+", 2);
        String rest = w.length > 1 ? w[1].trim() : "";
        String[] a = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        // tail keeps the original spacing after the first argument, so JSON or text values with
        // spaces reach value() whole.
        String tail = a.length > 0 ? rest.substring(a[0].length()).trim() : "";
        switch (w[0]) {
            case "user":
                RequestContext.get().setCurrUserId(Long.parseLong(a[0]));
                break;
            case "data":
                StubDb.runScript(resolve(rest));
                break;
            case "sql":
                out.println(indent(StubDb.format(rest)));
                break;
            case "param":
                params.put(a[0], value(tail));
                break;
            case "plugin":
                plugins.add(a[0]);
                break;
            case "open":
            case "start":
                if (a.length > 0 && "list".equals(a[0])) {
                    openList(a[1], "start".equals(w[0]));
                } else {
                    open(a[0], a.length > 1 ? a[1] : null, "start".equals(w[0]));
                }
                break;
            case "list":
                openList(a[0], false);
                break;
            case "set":
                set(a, rest, tail);
                break;
            case "addrow":
                out.println("  row " + (view().getModel().createNewEntryRow(a[0]) + 1) + " added to " + a[0]);
                break;
            case "click":
                view().click(a[0]);
                break;
            case "item":
                view().itemClick(a[0]);
                break;
            case "op":
                view().invokeOperation(a[0]);
                break;
            case "hyperlink":
                hyperlink(a);
                break;
            case "f7":
                // Script rows start at 1 and the view takes 0-based indexes, so row 0 is used when
                // none is given.
                view().f7(a[0], a.length > 1 ? Integer.parseInt(a[1]) - 1 : 0);
                break;
            case "confirm":
                view().answerConfirm("yes".equalsIgnoreCase(a[0]) || "ok".equalsIgnoreCase(a[0]));
                break;
            case "close":
                view().close();
                break;
            case "return":
                view().returnDataToParent(value(rest));
                view().close();
                break;
            case "filter":
                filter(a);
                break;
            case "back":
                // Only makes the parent current; the child stays open and registered.
                Host.setCurrent(view().getParent());
                break;
            case "page":
                page(a[0]);
                break;
            case "select":
                select(a);
                break;
            case "selectpk":
                ((ListView) view()).selectPks(Arrays.stream(a).map(Runner::value).toArray());
                break;
            case "refresh":
                ((ListView) view()).refresh();
                break;
            case "search":
                ((ListView) view()).search();
                break;
            case "tick":
                Control bar = view().getControl(a.length > 0 ? a[0] : "progressbarap");
                if (!(bar instanceof ProgressBar) || !((ProgressBar) bar).tick()) {
                    out.println("  progress bar not running");
                }
                break;
            case "custom":
                view().customEvent(a[0], a.length > 1 ? tail : null);
                break;
            case "task":
                task(a[0], tail);
                break;
            case "mq":
                mq(a[0], tail);
                break;
            case "skill":
                SkillRunContext ctx = JSON.parseObject(tail, SkillRunContext.class);
                out.println("  result: " + ((ISkillRunnable) newInstance(a[0])).pullData(ctx));
                break;
            case "show":
                show(view());
                break;
            default:
                throw new IllegalArgumentException("unknown step " + w[0]);
        }
    }

    private String resolve(String file) {
        Path p = Path.of(file);
        if (!p.isAbsolute() && dir != null && Files.exists(dir.resolve(p))) {
            return dir.resolve(p).toString();
        }
        return file;
    }

    /** A JSON object/array/number/true/false as such, "null" as null, anything else as the text. */
    private static Object value(String text) {
        if ("null".equals(text)) {
            return null;
        }
        if (text.startsWith("{") || text.startsWith("[") || text.matches("-?\\d+") || "true".equals(text) || "false".equals(text)) {
            Object v = JSON.parse(text);
            // Small whole numbers come back from fastjson as Integer and are widened to Long;
            // larger ones stay as fastjson parses them.
            return v instanceof Integer ? Long.valueOf((Integer) v) : v;
        }
        return text;
    }

    private FormView view() {
        FormView v = Host.current();
        if (v == null) {
            throw new IllegalStateException("no open form");
        }
        return v;
    }

    /**
     * Params and plug-ins queued by earlier steps go only to the next form opened, and then they
     * are cleared.
     */
    private FormShowParameter takeParams(FormShowParameter p) {
        p.getCustomParams().putAll(params);
        for (String cls : plugins) {
            p.addCustPlugin(cls);
        }
        params.clear();
        plugins.clear();
        return p;
    }

    private void open(String formId, String pk, boolean behindPreOpen) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        if (pk != null) {
            p.setPkId(pk.matches("\\d+") ? (Object) Long.valueOf(pk) : pk);
            p.setStatus(OperationStatus.EDIT);
        }
        report(Host.open(takeParams(p), null, behindPreOpen), formId);
    }

    private void openList(String entity, boolean behindPreOpen) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(entity);
        report(Host.open(takeParams(p), null, behindPreOpen), entity);
    }

    private void report(FormView v, String formId) {
        if (v == null && Meta.json(formId) == null) {
            out.println("  (no metadata for " + formId + ")");
        }
    }

    private void set(String[] a, String rest, String tail) {
        IDataModel m = view().getModel();
        int dot = a[0].indexOf('.');
        if (dot > 0) {
            // For entry.field the line splits into key, 1-based row and value, so "set items.qty 2
            // 5" sets qty on row index 1 to 5.
            String[] parts = rest.split("\\s+", 3);
            m.setValue(a[0].substring(dot + 1), value(parts.length > 2 ? parts[2] : ""), Integer.parseInt(parts[1]) - 1);
        } else {
            m.setValue(a[0], value(tail));
        }
    }

    private void hyperlink(String[] a) {
        FormView v = view();
        if (v instanceof ListView && a[1].startsWith("id=")) {
            ((ListView) v).hyperlinkPk(a[0], Long.valueOf(a[1].substring(3)), -1);
            return;
        }
        int row = Integer.parseInt(a[1]);
        if (v instanceof ListView) {
            ((ListView) v).hyperlink(a[0], row);
            return;
        }
        String entry = a[0].substring(0, a[0].indexOf('.'));
        v.getModel().setEntryCurrentRowIndex(entry, row - 1);
        EntryGrid grid = v.getControl(entry);
        grid.getEntryState().setFocusRow(row - 1);
        grid.fireHyperLink(a[0].substring(entry.length() + 1), row - 1);
    }

    private void select(String[] a) {
        FormView v = view();
        boolean list = v instanceof ListView;
        // On a list every argument is a 0-based row; on a form the first argument names the entry
        // grid and the rows are 1-based.
        int from = list ? 0 : 1;
        int[] rows = new int[a.length - from];
        for (int i = from; i < a.length; i++) {
            rows[i - from] = Integer.parseInt(a[i]) - (list ? 0 : 1);
        }
        if (list) {
            ((ListView) v).select(rows);
        } else {
            EntryGrid grid = v.getControl(a[0]);
            grid.selectRows(rows, rows.length > 0 ? rows[0] : 0);
            v.getModel().setEntryCurrentRowIndex(a[0], rows.length > 0 ? rows[0] : 0);
        }
    }

    /** The user adds a row (field, compare type, values) to a filter grid, or clears its rows. */
    private void filter(String[] a) {
        List<SimpleFilterRow> rows = ((FilterGrid) view().getControl(a[0])).getFilterGridState().getFilterCondition().getFilterRow();
        if ("clear".equals(a[1])) {
            rows.clear();
            return;
        }
        SimpleFilterRow r = new SimpleFilterRow();
        r.setFieldName(a[1]);
        r.setCompareType(a[2]);
        for (int i = 3; i < a.length; i++) {
            FilterValue v = new FilterValue();
            v.setValue(a[i]);
            r.getValue().add(v);
        }
        rows.add(r);
    }

    private void page(String formId) {
        for (FormView v : Host.pages()) {
            // There is no break, so when several pages match, the last opened one becomes current.
            if (v.getFormId().equals(formId) || v.getEntityId().equals(formId)) {
                Host.setCurrent(v);
            }
        }
        out.println("  current page: " + (Host.current() == null ? "none" : Host.current().getFormId()));
    }

    private static Object newInstance(String cls) throws ReflectiveOperationException {
        return Class.forName(cls).getDeclaredConstructor().newInstance();
    }

    @SuppressWarnings("unchecked")
    private void task(String cls, String json) throws Exception {
        Map<String, Object> p = json.isEmpty() ? new HashMap<>() : JSON.parseObject(json, Map.class);
        ((AbstractTask) newInstance(cls)).execute(RequestContext.get(), p);
        out.println("  task done");
    }

    private void mq(String cls, String json) throws Exception {
        String id = "msg" + System.nanoTime();
        List<String> acks = new ArrayList<>();
        Object msg = JSON.parse(json);
        // Copied into a plain HashMap or ArrayList, so the consumer gets standard collection types
        // rather than fastjson's.
        if (msg instanceof Map) {
            msg = new HashMap<>((Map<?, ?>) msg);
        } else if (msg instanceof List) {
            msg = new ArrayList<>((List<?>) msg);
        }
        ((MessageConsumer) newInstance(cls)).onMessage(msg, id, false, acks::add);
        out.println("  " + (acks.contains(id) ? "acked" : "not acked"));
    }

    private void printMessages() {
        // The counters remember how many sent messages were already printed, so each one is
        // printed once across steps.
        while (centerSent < MessageCenterServiceHelper.SENT.size()) {
            out.println("  message centre sent: " + JSON.toJSONString(MessageCenterServiceHelper.SENT.get(centerSent++)));
        }
        while (yzjSent < MessageServiceHelper.SENT.size()) {
            out.println("  yunzhijia sent: " + JSON.toJSONString(MessageServiceHelper.SENT.get(yzjSent++)));
        }
    }

    /** The state of a view: its values, entry rows, hidden/disabled keys, control states, page cache. */
    private void show(FormView v) {
        out.println("  form " + v.getFormId() + " (" + v.getEntityId() + ") page " + v.getPageId() + " status "
                + v.getFormShowParameter().getStatus());
        if (v instanceof ListView) {
            out.println("  filters " + ((ListView) v).filters());
            ((ListView) v).rowTexts().forEach(row -> out.println("  " + row));
        } else if (v.getModel().getDataEntity() != null) {
            out.println("  values " + values(v.getModel().getDataEntity()));
        }
        if (!v.visibility().isEmpty()) {
            out.println("  visible " + v.visibility());
        }
        if (!v.enablement().isEmpty()) {
            out.println("  enabled " + v.enablement());
        }
        v.controls().forEach((k, c) -> {
            String d = c.describe();
            if (d != null) {
                out.println("  control " + c.getKey() + ": " + d);
            }
        });
        v.controlMetadataUpdates().forEach((k, m) -> out.println("  metadata " + k + " " + m));
        if (!v.getPageCache().values().isEmpty()) {
            out.println("  page cache " + v.getPageCache().values());
        }
    }

    private static String values(DynamicObject d) {
        StringBuilder b = new StringBuilder("{");
        StringBuilder rows = new StringBuilder();
        for (IDataEntityProperty p : d.getDataEntityType().getProperties()) {
            Object val = d.get(p.getName());
            // Entry rows follow the header fields, each on its own indented line, numbered from 1
            // and printed by recursing into the row.
            if (p instanceof EntryProp && val instanceof Collection) {
                int n = 0;
                for (Object row : (Collection<?>) val) {
                    rows.append("\n    ").append(p.getName()).append(" #").append(++n).append(' ').append(values((DynamicObject) row));
                }
            } else if (val != null && !(val instanceof Collection && ((Collection<?>) val).isEmpty())) {
                b.append(b.length() > 1 ? ", " : "").append(p.getName()).append('=').append(Texts.show(val));
            }
        }
        return b.append('}').append(rows).toString();
    }

    private static String indent(String text) {
        return "  " + text.replace("\n", "\n  ");
    }
}
