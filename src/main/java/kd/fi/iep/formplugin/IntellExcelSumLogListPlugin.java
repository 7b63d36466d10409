/*
 * Serves gl_intelschemasumlog records through IntellSchemaAndDetailsProvider, opens related forms
 * from hyperlink cells, and shows the failure total only on the first row listed for each schema.
 * packageData keeps a map from schema id to the index of that first row, carries it between pages
 * in the page cache, and blanks failsumquantity on other rows of the same schema. Refresh,
 * base-data search and quick filter clear or flag that cache so the map restarts. A hidden repair
 * button, revealed by a shift+m shortcut, recounts detail-log rows and writes the count to the
 * schema's latest summary log.
 */
package kd.fi.iep.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.filter.events.SetFilterContainerBaseDataSearchClosedEvent;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.iep.util.IntellSchemaAndDetailsProvider;
import kd.fi.iep.util.LogORMHelper;
import kd.fi.iep.util.OpenBillUtils;

public class IntellExcelSumLogListPlugin extends AbstractListPlugin {
    /**
     * Maps schema id, as a string, to the row index first met for that schema; packageData
     * rebuilds it at the first row of each page and writes it back at the last.
     */
    private  Map<String,Integer> newestRowindex = new HashMap<>(1);
    /**
     * Page-cache key that holds the JSON form of newestRowindex between requests.
     */
    private final static String newestRowindexCache = "newestRowindexCache";
    /**
     * Page-cache key whose value "true" tells packageData to drop the cached index map on the
     * first page.
     */
    private final static String KEY_FILTER="filter";

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        args.setCancel(true);
        String fieldName = args.getFieldName();
        BillList billList = this.getControl("billlistap");
        Long id = (Long)billList.getFocusRowPkId();
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle(id, "gl_intelschemasumlog");
        openFormByField(fieldName, dyn);
    }

    private void openFormByField(String fieldId, DynamicObject dyn) {
        IFormView view = this.getView();
        Map<String, BiConsumer<IFormView, DynamicObject>> map = new HashMap<>(4);
        map.put("intelschemaid_number", OpenBillUtils::openSchema);
        map.put("quantity", OpenBillUtils::openExecOperLog);
        map.put("execstatus", OpenBillUtils::openExecOperDetailLog);
        map.put("failsumquantity", OpenBillUtils::openExecDetailLog);
        // Each of the four hyperlink fields maps to its own OpenBillUtils opener, and each opener
        // gets the view and the loaded summary record.
        map.get(fieldId).accept(view, dyn);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // super is not called here; the provider built here supplies the rows that packageData
        // later sees.
        args.setListDataProvider(new IntellSchemaAndDetailsProvider());
    }

    /**
     * 刷新时回到首页并清除错误次数缓存
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate=(FormOperate) args.getSource();
        String operateKey=formOperate.getOperateKey();
        if("refresh".equals(operateKey)){
            BillList billList = this.getControl("billlistap");
            AbstractGrid.GridState entryState=billList.getEntryState();
            // Going back to page 0 while the index map is dropped makes the next packageData pass
            // rebuild it from the first row.
            entryState.setCurrentPageIndex(0);
            getView().getPageCache().remove(newestRowindexCache);
        }

    }

    /**
     *基础模糊查询 清除错误次数缓存
     */
    @Override
    public void filterContainerSetBaseDataSearchClosed(SetFilterContainerBaseDataSearchClosedEvent args) {
        super.filterContainerSetBaseDataSearchClosed(args);
        // A new search changes which rows appear, so indexes recorded for the old result no longer
        // apply.
        getView().getPageCache().remove(newestRowindexCache);
    }

    /**
     * 快速过滤标记
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The flag is set only once; packageData removes it again when a full page has been
        // loaded.
        if(getView().getPageCache().get(KEY_FILTER)==null) {
            getView().getPageCache().put(KEY_FILTER, "true");
        }
    }
    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // The schema id is used as a string so it matches keys after the map has been through
        // JSON, where keys are strings.
        String intelschemaid = String.valueOf(e.getRowData().get("intelschemaid.id"));
        // Column 0 holds the row number counted across all pages and starting at 1, which is
        // compared with startRow below.
        Integer rowIndex = (Integer) e.getRowData().get(0);
        BillList billList = this.getControl("billlistap");
        AbstractGrid.GridState entryState=billList.getEntryState();
        // Page index 0 and 1 both give start row 0; e.g. page 3 with 20 rows per page gives
        // startRow 40, so the page's first rowIndex is 41 and its last is 60.
        int startRow=entryState.getCurrentPageIndex()<=1?0:(entryState.getCurrentPageIndex()-1)*entryState.getPageRows();
        //每页的第一行，读取缓存数据
        if(startRow+1 ==rowIndex){
            //首页且有过滤标记时，清除缓存
            if(startRow==0 && "true".equals(getView().getPageCache().get(KEY_FILTER))) {
                getView().getPageCache().remove(newestRowindexCache);
            }
            String cachedJson=getView().getPageCache().get(newestRowindexCache);
            // This replaces the field's map, so rows on this page compare against indexes
            // recorded on earlier pages; without a cache (first page, after refresh or filter) it
            // starts empty, as the indexes of an earlier load no longer match.
            newestRowindex = Objects.nonNull(cachedJson) ? SerializationUtils.fromJsonString(cachedJson, Map.class) : new HashMap<>(1);
        }
        Integer newestRowIndex = this.newestRowindex.get(intelschemaid);
        //如果缓存没有值，设置为当前值便于后续判断。
        if(Objects.isNull(newestRowIndex)){
            this.newestRowindex.put(intelschemaid,rowIndex);
        }
        //判断是否最新行索引
        if(!rowIndex.equals(this.newestRowindex.get(intelschemaid))){
            // Any other row of the same schema has a different index, so its failure total is
            // blanked and only the recorded row shows it.
            e.getRowData().set("failsumquantity",null);
        }
        //当前页数据装载完毕记录最新状态
        if(startRow+billList.getPageRow()==rowIndex){
            getView().getPageCache().put(newestRowindexCache, SerializationUtils.toJsonString(this.newestRowindex));
            //清除过滤标记
            getView().getPageCache().remove(KEY_FILTER);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The repair button starts hidden each time the list is created and appears only through
        // the shortcut handled in customEvent.
        this.getView().setVisible(false, new String[]{"btn_repair"});
        this.setShortCuts();
    }

    private void setShortCuts() {
        JSONArray arrayItem = new JSONArray();
        JSONObject item = new JSONObject();
        item.put("type", "keyUp");
        item.put("shortCuts", "shift+m");
        arrayItem.add(item);
        IFormView formView = this.getView();
        // Sends the shift+m keyUp binding to the client; customEvent listens for the shortCuts
        // event name.
        IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
        JSONArray action = new JSONArray();
        action.add(arrayItem);
        clientViewProxy.addAction("setShortCuts", action);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        if (e.getEventName().equalsIgnoreCase("shortCuts")) {
            String key = e.getEventArgs();
            // Only this exact argument string reveals the repair button; any other key is ignored.
            if ("[16,77]".equals(key)) {
                this.getView().setVisible(true, new String[]{"btn_repair"});
            }
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("btn_repair".equals(key)) {
            ListSelectedRowCollection listSelectedRows = ((ListView)this.getView()).getSelectedRows();
            // Exactly one selected row is required, because the repair works on the schema of that
            // one record.
            if (listSelectedRows.size() != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据进行操作。", "IntellExcelSumLogListPlugin_0", "fi-iep-formplugin", new Object[0]));
            } else {
                DynamicObject dynSelect = BusinessDataServiceHelper.loadSingleFromCache(listSelectedRows.get(0).getPrimaryKeyValue(), "gl_intelschemasumlog");
                long intelschemaid = dynSelect.getLong("intelschemaid.id");
                // Counts the detail-log rows for this schema whose srcbillid is greater than 0.
                int count = LogORMHelper.count("iep_intellexecdetaillog", new QFilter[]{new QFilter("intelschemaid", "=", intelschemaid), new QFilter("srcbillid", ">", 0)});
                // Sorting by execstartdate descending with a limit of 1 means only the schema's
                // latest summary log gets the new count.
                DynamicObject[] dynUpdates = BusinessDataServiceHelper.load("gl_intelschemasumlog", "id,failsumquantity", new QFilter[]{new QFilter("intelschemaid", "=", intelschemaid)}, "execstartdate desc", 1);

                for (DynamicObject dynUpdate : dynUpdates) {
                    dynUpdate.set("failsumquantity", count);
                }

                SaveServiceHelper.save(dynUpdates);
                this.getView().showSuccessNotification(ResManager.loadKDString("方案累计错误数据修正成功。", "IntellExcelSumLogListPlugin_1", "fi-iep-formplugin", new Object[0]));
            }
        }

    }

}
