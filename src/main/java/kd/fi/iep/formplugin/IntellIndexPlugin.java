/*
 * Builds a same-day dashboard of intelligent accounting schemes that are enabled and last modified
 * by the users picked in the userinfo field. On creation it selects the current user, loads
 * everything, then starts a progress bar whose every tick reloads the whole page, as does a change
 * of the user field. Each load gathers the scheme ids, reads today's completion rows, and then
 * fills, in order, the running-scheme progress bars, a recent-completions entry, six four-hour
 * card grids and a summary label. The nostartCount field is reset at the start of each load and
 * only grows while the waiting and current-slot cards are built, so the summary must be written
 * after the card grids.
 */
package kd.fi.iep.formplugin;

import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.fi.iep.dao.FormDesignDao;
import kd.fi.iep.dao.IntellAccountSchemaExecLogDao;
import kd.fi.iep.info.IntellAcaountExeInfo;
import kd.fi.iep.info.IntellSchemeExecInfo;
import kd.fi.iep.util.DateUtil;
import kd.fi.iep.util.IntelAccountingConstant;
import kd.fi.iep.util.IntelExecShemaCalculate;

/**
 * 智能总览
 */
public class IntellIndexPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final Log logger = LogFactory.getLog(IntellIndexPlugin.class);
    /**
     * 进度条控件
     */
    private final static String PROGRESS_NAME = "progressbarap";

    /**
     * Prefix of the panels flexprogress0 to flexprogress4, each holding one running-scheme bar;
     * processOperationTotal hides them all, then setVisibleProgress shows the first n.
     */
    private final static String FLEX_NAME = "flexprogress";

    /**
     * Equals SHOWSIZE, so each running scheme kept for display has its own panel, bar and label.
     */
    private final static Integer FLEX_COUNT = 5;

    /**
     * Prefix of the model fields progresslabel0 to progresslabel4 that receive the scheme id shown
     * beside each bar.
     */
    private final static String PROGRESS_LABEL_NAME = "progresslabel";


    /**
     * Icon keys for the time axis: completed slots, the current slot, and slots not yet reached.
     */
    private final static String FINISH_IMG_KEY = "/icons/pc/state/completed_13_13.png";

    private final static String SELECT_IMG_KEY = "/icons/pc/state/selected_13_13.png";

    private final static String NO_START_IMG_KEY = "/icons/pc/state/not_passing_13_13.png";

    /**
     * Each slot card grid shows at most 8 rows; entries beyond that after sorting are dropped.
     */
    private final static Integer COLUMN_COUNT = 8;

    /**
     * Caps both the recent-completions list and the list of running schemes shown with bars.
     */
    private final static Integer SHOWSIZE = 5;

    /**
     * 当前所有的计划中执行的数量
     */
    private AtomicInteger nostartCount = new AtomicInteger(0);

    /**
     * The six day slots; each slot's index equals its position in the list, which every
     * CARD_SUFFIX_ARRAY.get(i) relies on. The column suffix builds entry names such as explanfirst
     * and field names such as schemafirst and cardtimefirst.
     */
    private final static List<BetweenHour> CARD_SUFFIX_ARRAY = new LinkedList<>();

    static {
        // Ranges are half-open [begin, end), so hour 4 belongs to "second", and the six slots
        // cover hours 0 to 23 without overlap.
        CARD_SUFFIX_ARRAY.add(new BetweenHour("first", 0, 0, 4));
        CARD_SUFFIX_ARRAY.add(new BetweenHour("second", 1, 4, 8));
        CARD_SUFFIX_ARRAY.add(new BetweenHour("third", 2, 8, 12));
        CARD_SUFFIX_ARRAY.add(new BetweenHour("fourth", 3, 12, 16));
        CARD_SUFFIX_ARRAY.add(new BetweenHour("fifth", 4, 16, 20));
        CARD_SUFFIX_ARRAY.add(new BetweenHour("sixth", 5, 20, 24));
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Subscribes this plugin to the main progress bar so each of its ticks arrives in onProgress.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // progressbarap drives the refresh; progressbarap0 to progressbarap4 show scheme progress,
        // and progressbarap5 shows how much of the day has passed.
        ProgressBar bar = this.getControl(PROGRESS_NAME);
        bar.addProgressListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Preselects the logged-in user; the multi-select field takes an array of ids.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        //选中当前用户
        getModel().setValue("userinfo", new Long[]{userId});
        // Data is loaded once before the bar starts, so the page is filled before the first tick.
        loadIntellData();
        ProgressBar bar = this.getControl(PROGRESS_NAME);
        bar.start();
    }

    @Override
    public void onProgress(ProgressEvent event) {
        // Every tick rebuilds all areas from scratch; nothing is updated incrementally.
        loadIntellData();
    }

    /**
     * 读取数据
     */
    private void loadIntellData() {
        // Reset because createNoStartColumn and createProcessingColumn add to this counter during
        // the load; without it the waiting count would grow on every tick.
        nostartCount.set(0);
        // Also sets the day progress bar via checkWhereTime.
        updateTimeLabel();
        //查询current用户
        Long[] userinfo = getUserInfoIds();
        //今日完成
        //当前日期
        Calendar instance = Calendar.getInstance();
        //已完成的计划|已开启的计划
        Set<Long> idSet = getAccomplishSchema(userinfo);
        // Sum of each scheme's compcount, added once per scheme.
        int finishCount = 0;
        //已完成的操作
        List<Map<String, Object>> operFinishList = new LinkedList<>();
        // Key is scheme id plus slot index, and since the slot index is a single digit each key
        // maps to one scheme and slot; the set's add returns true only for the first row of that
        // pair, so a scheme gets at most one finished card per slot.
        Map<String, Set<Integer>> intellFinishHour = new HashMap<>();
        // Finished cards grouped by slot index, later read by createFinishColumn.
        Map<Integer, List<IntellAcaountExeInfo>> execInfoMap = new HashMap<>();
        //今天开始跑的计划
        QFilter filter = new QFilter("id", "in", idSet);
        // Keeps only schemes in idSet whose lastexectime is at or after the bound DateUtil returns
        // for the current date.
        filter.and("lastexectime", ">=", DateUtil.getDateFormat(new Date(), true));
        //accound_state 已完成数，最新完成的已完成数有效
        Set<Long> countedSchemaIds = new HashSet<>(idSet.size());
        // One row comes back per entry line, so a scheme's header fields repeat; the descending
        // completion-time order puts the newest rows first, which both the SHOWSIZE cap and the
        // per-slot first-row choice depend on.
        String sqlSelect = "id,compcount,lastexectime,entryentity.businessname,entryentity.opername,entryentity.execcount,entryentity.execcomptime,entryentity.business,entryentity.opernumber";
        DataSet todayExecInfo = QueryServiceHelper.queryDataSet(this.getClass().getName(), "iep_todaycomplete", sqlSelect, filter.toArray(), "entryentity.execcomptime desc");
        for (Row row : todayExecInfo) {
            // compcount is a header value repeated on every entry row, so it is counted only on
            // the first row seen for each scheme id.
            if (!countedSchemaIds.contains(row.getLong("id"))) {
                countedSchemaIds.add(row.getLong("id"));
                finishCount += row.getInteger("compcount");
            }
            Map<String, Object> finishScheme = new HashMap<>(6);
            finishScheme.put("business", row.getString("entryentity.business"));
            finishScheme.put("oper", row.getString("entryentity.opernumber"));
            finishScheme.put("enddate", row.getDate("entryentity.execcomptime"));
            finishScheme.put("execcount", row.getString("entryentity.execcount"));
            //取最新的5个
            if (operFinishList.size() < SHOWSIZE) {
                operFinishList.add(finishScheme);
            }
            // The shared Calendar turns the completion time into an hour; for example 13:20 gives
            // hour 13, which getIndexByCurHour maps to slot 3.
            instance.setTime(row.getDate("entryentity.execcomptime"));
            Integer indexHour = getIndexByCurHour(instance.get(Calendar.HOUR_OF_DAY));
            boolean isAdd = intellFinishHour.computeIfAbsent(row.getLong("id") + "" + indexHour, v -> new HashSet<>()).add(indexHour);
            if (isAdd) {
                // Finished cards carry an empty status, so writePlanCardEntry does not count them
                // as status "1".
                IntellAcaountExeInfo exeInfo = new IntellAcaountExeInfo(row.getLong("id"), row.getDate("entryentity.execcomptime"), "");
                execInfoMap.computeIfAbsent(indexHour, v -> new LinkedList<>()).add(exeInfo);
            }

        }
        // The DataSet is closed after the full iteration.
        todayExecInfo.close();
        //进度条
        List<IntellSchemeExecInfo> pgsLst = new ArrayList<>(16);
        // Counts every running scheme for the summary, even those beyond the five that get a bar.
        int processingCount = 0;
        for (Long schemaId : idSet) {
            // A zero id is skipped before looking up execution info.
            if (schemaId != 0) {
                IntellSchemeExecInfo execInfo = IntellSchemeExecInfo.getInstance(schemaId);
                // Only schemes whose execution info exists and reports progress count as running.
                if (Objects.nonNull(execInfo) && execInfo.isProgress()) {
                    processingCount++;
                    if (pgsLst.size() < SHOWSIZE) {
                        pgsLst.add(execInfo);
                    }
                }
            }
        }
        //进度条设置参数
        processOperationTotal(pgsLst);
        //已完成模块
        finishSchemaTotal(operFinishList);
        //今日方案执行情况
        todayExplanTotal(execInfoMap, idSet);
        //今天智能会计概况
        todayProfileTotal(finishCount, processingCount, nostartCount.get());
    }

    /**
     * 取得了当前执行第几个时间分区
     * 按照0-4,4-8,8-12,12-16,16-20,20-24
     *
     * @param curHour
     * @return
     */
    private int getIndexByCurHour(int curHour) {
        // Returns the slot whose half-open range holds the hour; the fallback 0 is not reached for
        // HOUR_OF_DAY values, which lie in 0 to 23.
        for (BetweenHour betweenHour : CARD_SUFFIX_ARRAY) {
            if (betweenHour.inHours(curHour)) {
                return betweenHour.index;
            }
        }
        return 0;
    }

    /**
     * 取得当前人员
     *
     * @return
     */
    private Long[] getUserInfoIds() {
        // Each element of the multi-select collection holds the chosen user's id in
        // fbasedataid_id; an empty selection yields an empty array.
        DynamicObjectCollection userInfos = (DynamicObjectCollection) getModel().getValue("userinfo");
        int size = userInfos.size();
        Long[] userInfoIds = new Long[size];
        for (int i = 0; i < size; i++) {
            DynamicObject userInfo = userInfos.get(i);
            userInfoIds[i] = userInfo.getLong("fbasedataid_id");
        }
        return userInfoIds;
    }


    /**
     * Only delegates to todayExplan, which in turn delegates to createEntityCard.
     */
    private void todayExplanTotal(Map<Integer, List<IntellAcaountExeInfo>> execInfoMap, Set<Long> idSet) {
        todayExplan(execInfoMap, idSet);
    }

    /**
     * Builds a time-only Format from the current user's format settings, used for the times in the
     * recent-completions list.
     */
    private Format initFormat() {
        FormatObject fobj = InteServiceHelper.getUserFormat(Long.valueOf(RequestContext.get().getUserId()));
        // 取用户的时间格式
        return FormatFactory.get(FormatTypes.Time).getFormat(fobj);
    }


    /**
     * 已完成模块
     *
     * @param operFinishList
     */
    private void finishSchemaTotal(List<Map<String, Object>> operFinishList) {
        // The entry is cleared and rebuilt only for a non-null list; the view refresh below runs
        // in both cases.
        if (operFinishList != null) {
            getModel().deleteEntryData("entryentity");
            Format timeFormat = initFormat();
            // beginInit and endInit bracket the batch row creation so the rows are written as one
            // batch.
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.beginInit();
            TableValueSetter vs = new TableValueSetter();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Per-call caches so that a business or business-operation pair repeated in the list
            // is resolved through FormDesignDao only once.
            Map<String, String> businessNameMap = new HashMap<>(SHOWSIZE);
            Map<String, String> operNameMap = new HashMap<>(SHOWSIZE);
            for (Map<String, Object> singleMap : operFinishList) {
                vs.addField("exeinfo");
                vs.addField("dateinfo");
                vs.addField("exenum");
                String business = (String) singleMap.get("business");
                String oper = (String) singleMap.get("oper");
                if (!businessNameMap.containsKey(business)) {
                    // Falls back to the raw business value when no form name is found.
                    String businessname = FormDesignDao.getFormName(business);
                    businessNameMap.put(business, StringUtils.isEmpty(businessname) ? business : businessname);
                }
                // Operation names are cached by business and operation together, since the lookup
                // takes both.
                if (!operNameMap.containsKey(business + "_" + oper)) {
                    String operName = FormDesignDao.getOperationNameWithVoucher(business, oper);
                    operNameMap.put(business + "_" + oper, StringUtils.isEmpty(operName) ? oper : operName);
                }
                try {
                    // enddate holds a Date: it goes through the formatter's own text, which parses.
                    Date enddate = formatter.parse(formatter.format(singleMap.get("enddate")));
                    // The localized pattern takes the business name and the operation name; row
                    // values follow the field order exeinfo, dateinfo, exenum.
                    vs.addRow(String.format(ResManager.loadKDString("%1$s,%2$s完成", "IntellIndexPlugin_0", "fi-iep-formplugin", new Object[0]), businessNameMap.get(business), operNameMap.get(business + "_" + oper)),
                            timeFormat.format(enddate),
                            singleMap.get("execcount")
                    );
                } catch (ParseException e) {
                    // A parse failure is logged and only that row is left out.
                    logger.error("finishSchemaTotal-2-" + e);
                }
            }
            // All collected rows are inserted into entryentity in a single call.
            model.batchCreateNewEntryRow("entryentity", vs);
            model.endInit();
        }
        this.getView().updateView("entryentity");
    }


    /**
     * @return void
     * @Description 进度条
     */
    private void processOperationTotal(List<IntellSchemeExecInfo> pgsLst) {
        // 1-based position of the scheme in pgsLst; count - 1 selects which bar, label and panel
        // it uses.
        int count = 0;
        //进度隐藏
        for (int i = 0; i < FLEX_COUNT; i++) {
            // All five panels are hidden first so bars from the previous tick do not remain
            // visible.
            this.getView().setVisible(Boolean.FALSE, FLEX_NAME + i);
        }
        for (IntellSchemeExecInfo execInfo : pgsLst) {
            count++;
            long intelschemaId = execInfo.getSchemaId();

            // Uses the scheme's executing lock as a liveness test: when tryLock succeeds, the
            // cached execution info is removed and the scheme's processing log records are marked
            // failed; when it fails, the scheme is treated as still running and its bar is shown.
            // try-with-resources closes the lock in both cases.
            try (DLock dLock = DLock.create(IntelAccountingConstant.getIntellSchemaExecutingKey(intelschemaId)).fastMode()) {
                if (dLock.tryLock()) {
                    IntellSchemeExecInfo.removeIntellExecInfo(intelschemaId);
                    //强制运行不成功，清除掉超时的记录
                    IntellAccountSchemaExecLogDao.updateAllProcessingSchemaFail(intelschemaId, 0L);
                } else {
                    // For example the third scheme in pgsLst uses progressbarap2, progresslabel2
                    // and panel flexprogress2.
                    int countLab = count - 1;
                    int percent = execInfo.getPercent();
                    //只记录进度小于100%的
                    if (percent < 100) {
                        ((ProgressBar) this.getControl(PROGRESS_NAME + countLab)).setPercent(percent, String.valueOf(percent));
                        // The label field receives the scheme id itself.
                        this.getModel().setValue(PROGRESS_LABEL_NAME + countLab, intelschemaId);
                        //设置是否隐藏
                        setVisibleProgress(count);
                    }
                }
            }
        }
    }

    /**
     * 处理今天智能会计概况
     *
     * @param finishCount
     * @param processingCount
     * @param nostartCount
     */
    private void todayProfileTotal(int finishCount, int processingCount, int nostartCount) {
        ((Label) this.getControl("processingnum")).setText(String.valueOf(nostartCount));
        // For example 3 finished, 1 running and 4 waiting give the text 已完成3/运行中1/总数8; the
        // processingnum label set just before shows only the waiting count.
        int total = finishCount + processingCount + nostartCount;
        ((Label) this.getControl("accomplishandall")).setText(String.format(ResManager.loadResFormat(ResManager.loadKDString("已完成%1$d/运行中%2$d/总数%3$d", "IntellIndexPlugin_1", "fi-iep-formplugin", new Object[0]), "IntellIndexPlugin_1", "fi-iep-formplugin", new Object[0]), finishCount, processingCount, total));
    }

    /**
     * 处理个方案执行概况
     *
     * @param execInfoMap
     * @param idSet
     */
    private void todayExplan(Map<Integer, List<IntellAcaountExeInfo>> execInfoMap, Set<Long> idSet) {
        // Only delegates to createEntityCard.
        createEntityCard(execInfoMap, idSet);
    }

    /**
     * 按照时间轴设置对应的卡片实体
     *
     * @param execInfoMap
     * @param idSet
     */
    private void createEntityCard(Map<Integer, List<IntellAcaountExeInfo>> execInfoMap, Set<Long> idSet) {
        //清除所有的实体
        clearCardEntry();
        //检测是在哪块分区
        int indexHour = checkWhereTime();
        //查找到所有对应的计划
        Map<Long, DynamicObject> shedulePlanMap = getShedulePlanMapBySchemaIds(idSet);
        //进行循环组装
        //判断是在哪个时间区间 |计划 | 完成| 未开始
        for (int i = 0; i < CARD_SUFFIX_ARRAY.size(); i++) {
            // Slots before the current one show completions, the current slot shows runs due in
            // it, and later slots show upcoming runs; an earlier slot with no completions stays
            // empty after clearCardEntry. At 10:00, for example, slots 0 and 1 are finished, slot
            // 2 is current and slots 3 to 5 are waiting.
            final List<IntellAcaountExeInfo> infos = execInfoMap.get(i);
            //目前仅支持小于查询
            if (i < indexHour && Objects.nonNull(infos)) {
                //找到已完成的有值的
                createFinishColumn(i, infos);
            } else if (i == indexHour) {
                //目前仍在执行的分区
                createProcessingColumn(i, idSet, shedulePlanMap);
            } else if (i > indexHour) {
                //等待执行分区
                createNoStartColumn(i, idSet, shedulePlanMap);
            }
        }
    }

    /**
     * 创建等待执行队列的卡片，包括写入数据，目前仅展示计划开始时间小于当前分区对应结束时间。
     *
     * @param i
     * @param idSet
     * @param shedulePlanMap
     */
    private void createNoStartColumn(int i, Set<Long> idSet, Map<Long, DynamicObject> shedulePlanMap) {
        // Slot bounds used to match each computed run time against this column.
        BetweenHour betweenHour = CARD_SUFFIX_ARRAY.get(i);
        List<IntellAcaountExeInfo> waitInfos = new ArrayList<>();
        Calendar instance = Calendar.getInstance();
        //加入当前等待执行的卡片
        for (Long id : idSet) {
            //取得所有执行计划的实体
            List<IntellAcaountExeInfo> allTodayWait = execShemaCalculate(i, id, shedulePlanMap.get(id));
            //分区数量
            nostartCount.getAndAdd(allTodayWait.size());
            // nostartCount counts every remaining run of the scheme in this slot, while the card
            // keeps only the first returned time, so one card per scheme per slot.
            List<IntellAcaountExeInfo> schemaWaitInfos = new ArrayList<>();
            for (IntellAcaountExeInfo info : allTodayWait) {
                instance.setTime(info.getExecDate());
                int hours = instance.get(Calendar.HOUR_OF_DAY);
                // Repeats the slot bounds check already applied in execShemaCalculate; the size
                // check keeps only the first match.
                if (schemaWaitInfos.size() == 0 && hours >= betweenHour.beginHour && hours < betweenHour.endHour) {
                    schemaWaitInfos.add(info);
                }
            }
            waitInfos.addAll(schemaWaitInfos);
        }
        // An empty slot writes no rows, leaving the entry cleared.
        if (waitInfos.size() > 0) {
            writePlanCardEntry(waitInfos, i);
        }
    }

    /**
     * 创建等待当前计划队列的卡片，包括写入数据
     *
     * @param i
     * @param idSet
     * @param shedulePlanMap
     */
    private void createProcessingColumn(int i, Set<Long> idSet, Map<Long, DynamicObject> shedulePlanMap) {
        List<IntellAcaountExeInfo> planInfo = new LinkedList<>();
        // Each scheme adds at most one entry: the first computed run time in the current slot.
        idSet.forEach(v -> createPlanExecInfo(planInfo, v, i, shedulePlanMap.get(v)));
        //获取当前执行的卡片 |仅能有一个计划被执行 只算当前开始时间
        nostartCount.getAndAdd(planInfo.size());
        // The waiting count above includes these current-slot runs as well.
        if (planInfo.size() > 0) {
            writePlanCardEntry(planInfo, i);
        }
    }

    /**
     * 创建处理方案
     *
     * @param dataList
     * @param id
     * @param i
     * @param shedulePlan
     */
    private void createPlanExecInfo(List<IntellAcaountExeInfo> dataList, Long id, int i, DynamicObject shedulePlan) {
        // Null when the scheme has no schedule or no remaining run in this slot.
        IntellAcaountExeInfo intellAcaountExePlanInfo = addPlanExeInfo(i, id, shedulePlan);
        if (intellAcaountExePlanInfo != null) {
            Date exeDate = intellAcaountExePlanInfo.getExecDate();
            Calendar instance = Calendar.getInstance();
            instance.setTime(exeDate);
            int indexHour = instance.get(Calendar.HOUR_OF_DAY);
            BetweenHour betweenHour = CARD_SUFFIX_ARRAY.get(i);
            // Keeps the run only if its hour lies in the slot's half-open range.
            if (indexHour >= betweenHour.beginHour && indexHour < betweenHour.endHour) {
                dataList.add(intellAcaountExePlanInfo);
            }
        }
    }

    /**
     * 创建已完成队列的卡片，包括写入当前队列的数据
     *
     * @param i
     * @param exeInfos
     */
    private void createFinishColumn(int i, List<IntellAcaountExeInfo> exeInfos) {
        // Slots with no completions write nothing.
        if (Objects.nonNull(exeInfos) && exeInfos.size() > 0) {
            //写入队列
            writePlanCardEntry(exeInfos, i);
        }
    }

    /**
     * @param execInfo 计划数据
     * @param index    需要放入的队列子表位置索引
     * @return void
     * @Description 写入计划
     */
    private void writePlanCardEntry(List<IntellAcaountExeInfo> execInfo, int index) {
        //确定当前分区
        int indexHour = checkWhereTime();
        // The current slot orders entries of equal status by time; past slots are listed newest
        // first, and future slots earliest first.
        if (index == indexHour) {
            Collections.sort(execInfo, (o1, o2) -> {
                if (o1.getExecstatus().equals(o2.getExecstatus())) {
                    return o1.getExecDate().compareTo(o2.getExecDate());
                }
                return 1;
            });
        } else if (index < indexHour) {
            execInfo.sort(Comparator.comparing(IntellAcaountExeInfo::getExecDate).reversed());
            Collections.sort(execInfo, (o1, o2) -> o2.getExecDate().compareTo(o1.getExecDate()));
        } else {
            Collections.sort(execInfo, Comparator.comparing(IntellAcaountExeInfo::getExecDate));
        }
        //写死
        String suffix = CARD_SUFFIX_ARRAY.get(index).column;
        String entryEntityName = "explan" + suffix;
        // Cards show only hour and minute, such as 14:00.
        SimpleDateFormat dateFormater = new SimpleDateFormat("HH:mm");
        TableValueSetter vs = new TableValueSetter();
        vs.addField("schema" + suffix);
        vs.addField("cardtime" + suffix);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        int processingCount = 0;
        // Only the first COLUMN_COUNT entries after sorting become rows.
        int columnCount = execInfo.size() > COLUMN_COUNT ? COLUMN_COUNT : execInfo.size();
        for (int i = 0; i < columnCount; i++) {
            IntellAcaountExeInfo exeInfo = execInfo.get(i);
            // Entries with status "1" are counted so that the same number of rows, starting at row
            // 0, are selected in the grid afterwards.
            if ("1".equals(exeInfo.getExecstatus())) {
                processingCount++;
            }
            // Row values follow the field order: the getId value, then the formatted time.
            vs.addRow(exeInfo.getId(), dateFormater.format(exeInfo.getExecDate()));
        }
        model.batchCreateNewEntryRow(entryEntityName, vs);
        model.endInit();
        this.getView().updateView(entryEntityName);
        EntryGrid grid = this.getControl("explan" + suffix);
        // Row indexes 0 to processingCount - 1, the rows to select.
        int[] rowIndex = new int[processingCount];
        for (int i = 0; i < processingCount; i++) {
            rowIndex[i] = i;
        }
        grid.selectRows(rowIndex, 0);
    }


    /**
     * 创建定时计划执行信息|
     *
     * @param i
     * @param id
     * @param shedulePlan
     * @return
     */
    private IntellAcaountExeInfo addPlanExeInfo(int i, Long id, DynamicObject shedulePlan) {

        // Returns only the first computed run in the slot, or null when there is none.
        List<IntellAcaountExeInfo> singleResult = execShemaCalculate(i, id, shedulePlan);
        if (singleResult.size() > 0) {
            return singleResult.get(0);
        }
        return null;
    }

    /**
     * 清除所有实体模型
     */
    private void clearCardEntry() {
        // Empties all six slot entries so cards from the previous load do not remain.
        IDataModel dataModel = this.getModel();
        for (BetweenHour betweenHour : CARD_SUFFIX_ARRAY) {
            String cardentryName = "explan" + betweenHour.column;
            dataModel.deleteEntryData(cardentryName);
        }
    }

    /**
     * 取得任务计划的执行时间集合
     *
     * @param indexHour
     * @param schemaId
     * @param shedulePlan
     * @return
     */
    private List<IntellAcaountExeInfo> execShemaCalculate(int indexHour, long schemaId, DynamicObject shedulePlan) {
        // A scheme without a loaded schedule yields no runs.
        if (shedulePlan == null) {
            return new ArrayList<>();
        }
        Set<Long> schemaIdSet = new HashSet<>(Collections.singleton(schemaId));
        IntelExecShemaCalculate intellCal = new IntelExecShemaCalculate(schemaIdSet);
        // Expands the schedule's plan text from its start time into candidate run dates.
        List<Date> intellExecuteDateList = intellCal.parserSehedulePlan(shedulePlan.getString("plan"), null, shedulePlan.getDate("starttime"));
        if (intellExecuteDateList == null || intellExecuteDateList.isEmpty()) {
            return new ArrayList<>();
        } else {
            Date begintime = shedulePlan.getDate("starttime");
            Date endtime = shedulePlan.getDate("endtime");
            Date nowtime = new Date();
            List<IntellAcaountExeInfo> dataList = new ArrayList<>(intellExecuteDateList.size());
            Date rangBeginTime = new Date();
            for (Date date : intellExecuteDateList) {
                // A run is kept only if it is not earlier than now, is before the schedule's
                // endtime, and its hour lies in the slot indexHour.
                if (nowtime.compareTo(date) <= 0) {
                    //目前仅支持小于查询
                    if (date.compareTo(endtime) < 0) {
                        BetweenHour curBetweenHour = CARD_SUFFIX_ARRAY.get(indexHour);
                        int curHour = date.getHours();
                        // rangBeginTime is the current moment with only its hour replaced by the
                        // run's hour; for example at 09:25:10 a 14:00 run gives 14:25:10 today,
                        // and the run is kept only if the schedule started before that and 14 lies
                        // in [12, 16).
                        rangBeginTime.setHours(curHour);
                        if (rangBeginTime.compareTo(begintime) > 0 && curHour >= curBetweenHour.beginHour && curHour < curBetweenHour.endHour) {
                            // Status "0" marks a planned run.
                            dataList.add(new IntellAcaountExeInfo(schemaId, date, "0"));
                        }
                    }
                }
            }
            return dataList;
        }

    }

    /**
     * 取得方案到执行计划的集合
     *
     * @param idSet
     * @return
     */
    private Map<Long, DynamicObject> getShedulePlanMapBySchemaIds(Set<Long> idSet) {
        // Two cache loads: the schemes give their schedule ids, then the schedules give plan,
        // starttime and endtime; the result maps each scheme id to its schedule, or to null when
        // the schedule is not found.
        Map<Object, DynamicObject> colsMap = BusinessDataServiceHelper.loadFromCache("gl_intellexecschema", "id,sheduleplanid", new QFilter[]{new QFilter("id", "in", idSet)});
        Set<String> sheduleplanidSet = colsMap.values().stream().map(v -> v.getString("sheduleplanid")).collect(Collectors.toSet());
        Map<Object, DynamicObject> shedulePlanMap = BusinessDataServiceHelper.loadFromCache("sch_schedule", "id,plan,starttime,endtime", new QFilter[]{new QFilter("id", "in", sheduleplanidSet)});
        Map<Long, DynamicObject> resultMap = new HashMap<>(colsMap.size());
        colsMap.values().forEach(col -> {
            Long id = col.getLong("id");
            String sheduleplanid = col.getString("sheduleplanid");
            resultMap.put(id, shedulePlanMap.get(sheduleplanid));
        });
        return resultMap;
    }


    /**
     * 取得包括已完成的任务和运行中的任务
     *
     * @return
     */
    private Set<Long> getAccomplishSchema(Long[] userinfo) {
        // Keyed by schedule id; if two schemes share a schedule id, the one read later replaces
        // the earlier.
        Map<String, Long> schemaMap = new HashMap<>();
        Set<DynamicObject> schemas = getSchemaDataSet(userinfo);
        for (DynamicObject schema : schemas) {
            String sheduleplanid = schema.getString("sheduleplanid");
            // Schemes with a blank schedule id are left out of the result entirely.
            if (StringUtils.isNotBlank(sheduleplanid)) {
                schemaMap.put(sheduleplanid, schema.getLong("id"));
            }
        }
        if (!schemaMap.isEmpty()) {
            QFilter idFilter = new QFilter("id", "in", schemaMap.keySet());
            // Schedules whose endtime is before the start of today are dropped, unless the scheme
            // still has execution info, so a scheme whose schedule has ended but which still has
            // execution info is kept.
            Date endTime = DateUtil.getCurrentDayStart(new Date());
            QFilter dateFilter = new QFilter("endtime", "<", endTime);
            QFilter[] schFiltrs = {idFilter, dateFilter};
            DataSet endSchDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sch_schedule", "id", schFiltrs, null);
            for (Row row : endSchDataSet) {
                Long schemaId = schemaMap.get(row.getString("id"));
                if (Objects.nonNull(schemaId) && Objects.isNull(IntellSchemeExecInfo.getInstance(schemaId))) {
                    schemaMap.remove(row.getString("id"));
                }
            }
            endSchDataSet.close();
        }
        Set<Map.Entry<String, Long>> set = schemaMap.entrySet();
        Set<Long> schemaIdSet = new HashSet<>(set.size());
        // The returned set holds scheme ids, one for each remaining schedule id.
        for (Map.Entry<String, Long> explan : set) {
            Long schemaId = schemaMap.get(explan.getKey());
            schemaIdSet.add(schemaId);
        }
        return schemaIdSet;
    }

    /**
     * 查询相关的计划
     *
     * @param userinfo
     * @return
     */
    private Set<DynamicObject> getSchemaDataSet(Long[] userinfo) {

        // Only schemes last modified by one of the selected users and enabled with value "1" are
        // loaded.
        QFilter userFilter = new QFilter("modifier", "in", userinfo);
        QFilter statusFilter = new QFilter("enable", "=", "1");
        QFilter[] qfiltrs = {userFilter, statusFilter};

        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("gl_intellexecschema", "id,creator,enable,sheduleplanid", qfiltrs);

        // Returns the loaded objects as a set.
        return new HashSet<>(map.values());
    }

    /**
     * 隐藏左侧列表
     */
    private void hideLeftEntity() {
        // Shows the panel flexpanelap12 when entryentity has rows and hides it when it is empty.
        int count = this.getModel().getEntryRowCount("entryentity");

        if (0 == count) {
            this.getView().setVisible(Boolean.FALSE, "flexpanelap12");
        } else {
            this.getView().setVisible(Boolean.TRUE, "flexpanelap12");
        }
    }

    /**
     * 更新图标
     */
    private void updateTimeLabel() {
        // Icons timeimg0 up to the current slot are set to completed, the current one to selected.
        int indexHour = checkWhereTime();
        for (int i = 0; i < indexHour; i++) {
            String imgKey = "timeimg" + i;
            //设置前面的已完成的时间图标
            updateImgControl(FINISH_IMG_KEY, imgKey);
        }
        //把当前点亮图标
        updateImgControl(SELECT_IMG_KEY, "timeimg" + indexHour);
        //把多余的图标的灰色
        for (int i = indexHour + 1; i < CARD_SUFFIX_ARRAY.size() + 1; i++) {
            updateImgControl(NO_START_IMG_KEY, "timeimg" + i);
        }
        //设置颜色
        BetweenHour curBetweenHour = CARD_SUFFIX_ARRAY.get(indexHour);
        for (BetweenHour betweenHour : CARD_SUFFIX_ARRAY) {
            int beginHour = betweenHour.beginHour;
            // Reference comparison works because both values come from the same static list.
            if (betweenHour == curBetweenHour) {
                LabelAp label = new LabelAp();
                label.setForeColor("#FF9400");
                label.setName(new LocaleString(beginHour + ":00"));
                label.setFontSize(18);
                label.setKey("timelabel" + beginHour);
                getView().updateControlMetadata("timelabel" + beginHour, label.createControl());
            } else {
                LabelAp label = new LabelAp();
                label.setForeColor("#999999");
                label.setName(new LocaleString(beginHour + ":00"));
                label.setFontSize(18);
                label.setKey("timelabel" + beginHour);
                getView().updateControlMetadata("timelabel" + beginHour, label.createControl());
            }
        }
    }


    /**
     * 定位分区段，同时更新当天时间进度条
     * @return
     */
    private int checkWhereTime() {
        // Besides locating the slot, sets progressbarap5 to the share of the day passed; for
        // example 12:00:00 gives 43200 * 100 / 86400 = 50, with integer division rounding down. It
        // runs from updateTimeLabel, createEntityCard and every writePlanCardEntry, so the bar is
        // set several times per load.
        int curHour = LocalTime.now().getHour();
        for (BetweenHour betweenHour : CARD_SUFFIX_ARRAY) {
            //只能在当前分区进行更新
            if (betweenHour.inHours(curHour)) {
                LocalTime now = LocalTime.now();
                int todaySecond = now.getHour() * 60 * 60 + now.getMinute() * 60 + now.getSecond();
                int percent = todaySecond * 100 / 86400;
                ProgressBar bar = this.getControl(PROGRESS_NAME + "5");
                bar.setPercent(percent);
                return betweenHour.index;
            }
        }
        //默认显示第一个
        return 0;
    }

    /**
     * 更新图标控制
     *
     * @param finishImgKey
     * @param imgKey
     */
    private void updateImgControl(String finishImgKey, String imgKey) {
        // Replaces the image control's metadata, using the same icon for normal and hover states.
        ImageAp img = new ImageAp();
        img.setKey(imgKey);
        img.setImageKey(finishImgKey);
        img.setImageHoverKey(finishImgKey);
        this.getView().updateControlMetadata(imgKey, img.createControl());
    }


    /**
     * 设置显示隐藏界面
     */
    private void setVisibleProgress(int size) {
        // Shows panels 0 to size - 1 and hides the rest up to FLEX_COUNT.
        for (int i = 0; i < size; i++) {
            this.getView().setVisible(Boolean.TRUE, FLEX_NAME + i);
        }
        for (int i = size; i < FLEX_COUNT; i++) {
            this.getView().setVisible(Boolean.FALSE, FLEX_NAME + i);
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only a change of the user selection triggers a full reload.
        if ("userinfo".equals(e.getProperty().getName())) {
            loadIntellData();
        }
    }

    /**
     * 分区时间
     */
    private static class BetweenHour {
        /**
         * Suffix that forms the slot's entry and field names.
         */
        private String column;
        /**
         * Position of the slot in CARD_SUFFIX_ARRAY.
         */
        private int index;
        /**
         * Start hour, inclusive.
         */
        private int beginHour;
        /**
         * End hour, exclusive.
         */
        private int endHour;

        BetweenHour(String column, int index, int beginHour, int endHour) {
            this.column = column;
            this.index = index;
            this.beginHour = beginHour;
            this.endHour = endHour;
        }

        /**
         * True when beginHour <= curHour < endHour, so an hour equal to endHour belongs to the
         * next slot.
         */
        public boolean inHours(int curHour) {
            return curHour >= beginHour && curHour < endHour;
        }
    }

}
