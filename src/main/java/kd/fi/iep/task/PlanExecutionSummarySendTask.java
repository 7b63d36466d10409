/*
 * Scheduled task that sends each intelligent scheme's notification users an alert with the
 * scheme's success and failure totals over the last N hours. N comes from the task parameter
 * "lastHours" and defaults to 24. execute reads schemes with their notification settings and
 * groups receivers by scheme. It fetches summed counts for all schemes in one grouped SQL query,
 * then filters each scheme by receivers, send conditions and usable channels before building its
 * MessageInfo. All built messages are sent in a single batch call. Task parameters can also switch
 * a channel off by mapping its channel number to "0".
 */
package kd.fi.iep.task;

import java.io.IOException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.url.UrlService;
import kd.bos.util.JSONUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/***
 * Processing procedure of the message sender associated with the intelligent scheme;
 * 主要进行对方案状态结果成功/失败 和相关人员发送消息,触发后逐行处理数据
 */
public class PlanExecutionSummarySendTask extends AbstractTask {
    private static final Log LOG = LogFactory.getLog(PlanExecutionSummarySendTask.class);
    private static final Function<Long, QFilter> ID_FILTER = x -> new QFilter("intelschemaid", "=", x);
    private static final Function<Date, QFilter> DATE_FILTER = x -> new QFilter("createtime", ">", x);
    private static final String KEY_EXELOG_STATUS = "execstatus";


    @SuppressWarnings("unchecked")
	@Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        LOG.info("start PlanExecutionSummarySendTask scheduled.");
        // Replacing a null map with an empty one lets the getOrDefault and get calls below run
        // without null checks.
        if (Objects.isNull(paramMap)) {
            paramMap = Collections.EMPTY_MAP;
        }
        try {
            LOG.info("start to execute PlanExecutionSummarySendTask:" + JSONUtils.toString(paramMap));
        } catch (IOException e) {
            LOG.error("Failed to parse param:" + paramMap);
        }

        // A non-numeric value makes parseInt throw, which ends the task before anything is queried
        // or sent. For example, "6" read at 14:00 sets the window start to 08:00.
        Integer lastHourCnt = Integer.parseInt(paramMap.getOrDefault("lastHours", "24").toString());
        Calendar lastDayTime = Calendar.getInstance();
        lastDayTime.add(Calendar.HOUR, -lastHourCnt);

        // The hour (0 to 23) is read once at start and is shown in every message as the cutoff
        // hour.
        int curHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

        try (TraceSpan span = Tracer.create(PlanExecutionSummarySendTask.class.getName(), "wholeProcess")) {
            DataSet intellSchemasSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_intellexecschema",
                    StringUtils.join(new String[]{"id,number,name,executor", "notificationtypes", "notificationusers.fbasedataid", "notificationconditions"}, ","), null, null);

            Map<Long, List<Long>> receiversMap = new HashMap<>();
            // The query returns one row per notification user, so receivers are gathered per
            // schema id. Iterating a copy keeps intellSchemasSet readable below. A schema with no
            // user comes as one row with a null user, left out so its list stays empty.
            intellSchemasSet.copy().forEach(intellSchema -> {
                long schemaId = intellSchema.getLong("id");
                List<Long> receivers = receiversMap.computeIfAbsent(schemaId, v -> new ArrayList<>());
                Optional.ofNullable(intellSchema.getLong("notificationusers.fbasedataid")).ifPresent(receivers::add);
            });

            // Keeps only the scheme columns now that receivers are collected, so rows that
            // differed only by notification user become alike.
            intellSchemasSet = intellSchemasSet.select(true, new String[]{"id", "number", "name", "executor", "notificationtypes", "notificationconditions"});

            // Every scheme id is a key of receiversMap, so totals are fetched in one query for all
            // schemes, including those that are later skipped for having no receivers.
            Map<Long, Map<String, Long>> intellSchemasOperSumMap = selectSchemaOperSumLog(new ArrayList<>(receiversMap.keySet()), lastDayTime.getTime());

            List<MessageInfo> waitingMessageList = new ArrayList<>(receiversMap.size());
            for (Row intellSchema : intellSchemasSet) {
                List<Long> receivers = receiversMap.getOrDefault(intellSchema.getLong("id"), new ArrayList<>());
                String msgSendTypes = intellSchema.getString("notificationtypes");
                // A scheme with no notification users or no notification types is skipped before
                // any message work.
                if (receivers.isEmpty() || StringUtils.isEmpty(msgSendTypes)) {
                    continue;
                }
                long schemaId = intellSchema.getLong("id");
                // Schemes without log rows in the window are absent from the query result. Their
                // counts default to 0, so isNeedSendNotification then rejects them.
                Map<String, Long> operSumMap = intellSchemasOperSumMap.getOrDefault(schemaId, new HashMap<>(2));
                long failLogCnt = operSumMap.getOrDefault("failsumqty", 0L);
                long finishedLogCnt = operSumMap.getOrDefault("successsumqty", 0L);

                String sendConditions = intellSchema.getString("notificationconditions");
                // For example, conditions "fail" with 0 failures and 5 successes send nothing,
                // while "fail,success" with the same counts sends.
                if (!isNeedSendNotification(sendConditions, failLogCnt, finishedLogCnt)) {
                    continue;
                }
                String schemaName = intellSchema.getString("name");
                // The numbered placeholders take, in order, the cutoff hour, the scheme name, the
                // success count and the fail count. For example, 9, "A", 5, 0 gives a message
                // saying scheme A had 5 successes and 0 failures up to 9 o'clock.
                String msgContent = ResManager.loadResFormat(ResManager.loadKDString(
                        "截止%1点，智能方案[%2]成功%3条数据，失败%4条数据。",
                        "PlanExecutionSummarySendTask_0",
                        "fi-iep-formplugin"), "PlanExecutionSummarySendTask_0", "fi-iep-formplugin", curHour, schemaName, finishedLogCnt, failLogCnt);

                // Channel numbers are comma-separated, and numbers that match no MessageChannels
                // value are dropped by channelNumberOf.
                String[] channelStrs = intellSchema.getString("notificationtypes").split(",");
                List<MessageChannels> effectiveChannels = new ArrayList<>();
                for (String channelNumber : channelStrs) {
                    // a task parameter of "0" for a channel disables it
                    Object paramValue = paramMap.get(channelNumber);
                    if (Objects.nonNull(paramValue) && "0".equals(paramValue.toString())) {
                        continue;
                    }
                    Optional<MessageChannels> validatedChannel = channelNumberOf(channelNumber);
                    if (validatedChannel.isPresent()) {
                        effectiveChannels.add(validatedChannel.get());
                    }
                }
                // When every channel is disabled by parameter or unknown, the scheme is logged and
                // skipped instead of being sent with an empty notify type.
                if (effectiveChannels.isEmpty()) {
                    LOG.warn(String.format("for intell schema: %s[%s], No effective message channel available.", schemaName, schemaId));
                    continue;
                }
                MessageInfo waitingMessage = buildMessage(schemaId, msgContent, receivers, effectiveChannels);
                // The scheme's executor is used as the sender.
                waitingMessage.setSenderId(intellSchema.getLong("executor"));
                waitingMessageList.add(waitingMessage);
            }
            // All messages go out in one batch call. Any exception is logged with its cause and the
            // whole list and swallowed, so the task ends normally and nothing is retried.
            if (waitingMessageList.size() > 0) {
                try {
                    Map<String, Object> sendMsgResult = MessageCenterServiceHelper.batchSendMessages(waitingMessageList);
                    // Casting to boolean unboxes the value, so a missing "success" key throws
                    // here; the catch below only logs that.
                    boolean success = (boolean) sendMsgResult.get("success");
                    String description = (String) sendMsgResult.get("description");
                    LOG.info(String.format("successToSendMessagePlanExecutionSummarySendTask: waitingMessageList.size: %s, success: %s, description: %s", waitingMessageList.size(), success, description));
                    Map<String, Object> data = (Map<String, Object>) sendMsgResult.getOrDefault("data", new HashMap<>());
                    if (!data.isEmpty()) {
                        List<Long> successMsgIds = (List<Long>) data.getOrDefault("successMsgIds", new ArrayList<>());
                        for (Long successMsgId : successMsgIds) {
                            LOG.info(String.format("successToSendMessagePlanExecutionSummarySendTask-success: %s, messageID: %s", null, successMsgId));
                        }
                        Map<MessageInfo, String> failMsgs = (Map<MessageInfo, String>) data.getOrDefault("failMsgs", new HashMap<>());
                        for (Map.Entry<MessageInfo, String> failMsg : failMsgs.entrySet()) {
                            MessageInfo failMessageInfo = failMsg.getKey();
                            String failDescription = failMsg.getValue();
                            LOG.info(String.format("successToSendMessagePlanExecutionSummarySendTask-fail: %s, messageID: %s, description: %s", JSONUtils.toString(failMessageInfo), failMessageInfo.getId(), failDescription));
                        }
                    }
                } catch (Exception e) {
                    try {
                        LOG.error("FailedSendMessagePlanExecutionSummarySendTask: " + JSONUtils.toString(waitingMessageList), e);
                    } catch (IOException ex) {
                        LOG.error("Failed to parse message: " + waitingMessageList, e);
                    }
                }
            }
        }
    }

    /**
     * Sums the counts for a single scheme. The aggregate has no group by, so it returns one row.
     * When no logs match, the SQL sums are NULL and getLong reads them as 0.
     */
    private Map<String, Long> selectSchemaOperSumLog(Long intellSchemaId, Date beginTime) {
        return DB.query(DBRoute.of("gl"),
                "select sum(fsuccessbillqty) " + "successsumqty"
                        + ",sum(ffailbillqty) " + "failsumqty"
                        + " from  t_gl_intellopersumlog where fintelschemaid = ? and fexecenddate > ?;",
                new Object[]{intellSchemaId, beginTime}, new ResultSetHandler<Map<String, Long>>() {
					
					@Override
					public Map<String, Long> handle(ResultSet rs) throws Exception {
						Map<String, Long> resultMap = new HashMap<>(2);
                        while (rs.next()) {
                            resultMap.put("successsumqty", rs.getLong("successsumqty"));
                            resultMap.put("failsumqty", rs.getLong("failsumqty"));
                        }
                        return resultMap;
					}
				});
    }

    /**
     * Groups the totals by scheme and keeps only log rows whose end date is strictly after
     * beginTime. Only schemes with at least one such row appear in the returned map.
     */
    private Map<Long, Map<String, Long>> selectSchemaOperSumLog(List<Long> intellSchemaIds, Date beginTime) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select sum(fsuccessbillqty) " + "successsumqty"
                        + ",sum(ffailbillqty) " + "failsumqty"
                        + ",fintelschemaid from  t_gl_intellopersumlog where ");
        sqlBuilder.appendIn(" fintelschemaid ", new ArrayList<>(intellSchemaIds));
        sqlBuilder.append(" and fexecenddate > ? ", new Object[]{beginTime});
        sqlBuilder.append(" group by fintelschemaid;");

        return DB.query(DBRoute.of("gl"), sqlBuilder, new ResultSetHandler<Map<Long, Map<String, Long>>>() {		
			@Override
			public Map<Long, Map<String, Long>> handle(ResultSet rs) throws Exception {
				 // The map is sized by the number of ids, since at most one row per scheme can
				 // come back.
				 Map<Long, Map<String, Long>> resultMap = new HashMap<>(intellSchemaIds.size());
                 while (rs.next()) {
                     Map<String, Long> map = new HashMap<>(2);
                     map.put("successsumqty", rs.getLong("successsumqty"));
                     map.put("failsumqty", rs.getLong("failsumqty"));
                     resultMap.put(rs.getLong("fintelschemaid"), map);
                 }
                 return resultMap;
			}
		});
    }

    /**
     * Conditions are comma-separated tokens matched exactly against "fail" and "success". An empty
     * setting never sends, and a matching token only counts when its own count is above 0.
     */
    private boolean isNeedSendNotification(String sendConditions, long failedCnt, long finishedCnt) {
        if (StringUtils.isEmpty(sendConditions)) {
            return false;
        }
        List<String> conditionList = Arrays.asList(sendConditions.split(","));
        if (failedCnt > 0 && conditionList.contains("fail")) {
            return true;
        }
        if (finishedCnt > 0 && conditionList.contains("success")) {
            return true;
        }
        return false;
    }

    /**
     * Builds an alarm message tied to the scheme record. Its content URL opens the scheme form for
     * that pkId, with a localized caption.
     */
    private MessageInfo buildMessage(Long schemaId, String msgContent, List<Long> receiveUserIds, List<MessageChannels> sendChannels) {

        MessageInfo message = new MessageInfo();
        message.setTitle(ResManager.loadKDString("智能方案执行提醒", "PlanExecutionSummarySendTask_1", "fi-iep-formplugin"));
        message.setContent(msgContent);
        ILocaleString tag = new LocaleString();
        message.setMessageTag(tag);
        message.setTag(ResManager.loadKDString("紧急", "PlanExecutionSummarySendTask_2", "fi-iep-formplugin"));
        message.setUserIds(receiveUserIds);
        message.setType("alarm");
        message.setEntityNumber("gl_intellexecschema");
        message.setOperation("modify");
        message.setBizDataId(schemaId);
        message.setPubaccNumber("flowassist");
        String clientUrl = UrlService.getDomainContextUrl();
        String contentUrl = clientUrl + String.format("/index.html?formId=%s&type=base&&pkId=%s&caption=%s",
        			"gl_intellexecschema", schemaId, ResManager.loadKDString("智能核算方案", "PlanExecutionSummarySendTask_3", "fi-iep-formplugin"));
        message.setContentUrl(contentUrl);
        // Duplicate channel numbers are collapsed, so "a,a,b" yields the notify type "a,b".
        message.setNotifyType(StringUtils.join(sendChannels.stream().map(MessageChannels::getNumber).distinct().toArray(), ","));
        return message;
    }

    /**
     * Matches a channel number exactly against each enum value in turn and returns empty when
     * nothing matches.
     */
    private Optional<MessageChannels> channelNumberOf(String number) {
        for (MessageChannels channel : MessageChannels.values()) {
            if (channel.getNumber().equals(number)) {
                return Optional.of(channel);
            }
        }
        return Optional.empty();
    }
}
