/*
 * Works out the times later today at which an intelligent execution schema should run, from its
 * Quartz cron expression. parserSehedulePlan delegates to getDateListNew. getDateListNew walks
 * forward from the current moment one fire time at a time, keeping each time that falls on today's
 * calendar date and stopping at the first one that does not.
 */
package kd.fi.iep.util;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 解析智能执行方案中的调度计划，解析出需要执行单据的具体时间
 **/
public class IntelExecShemaCalculate {

	private Set<Long> schemaIdSet;
	private final static Log log = LogFactory.getLog(IntelExecShemaCalculate.class);

	public IntelExecShemaCalculate(Set<Long> schemaIdSet) {
		this.schemaIdSet = schemaIdSet;
	}

	public IntelExecShemaCalculate(Long[] schemaIds) {
		this.schemaIdSet = new HashSet<>(schemaIds.length);
		// Duplicate ids in the array collapse into a single set entry.
		Collections.addAll(this.schemaIdSet, schemaIds);
	}

	public List<Date> parserSehedulePlan(String cron, Date preDate, Date starttime) {
		return getDateListNew(cron);
	}

	private List<Date> getDateListNew(String cron) {
		CronParser cronParser = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));
		// Execution times are computed from the current moment in the system default zone.
		ExecutionTime executionTime = ExecutionTime.forCron(cronParser.parse(cron));
		Optional<ZonedDateTime> nextFireTime = executionTime.nextExecution(ZonedDateTime.now());
		Calendar today = Calendar.getInstance();
		List<Date> intellExecuteDateList = new ArrayList<>(16);
		while (nextFireTime.isPresent()) {
			ZonedDateTime dateTime = nextFireTime.get();
			Date date = Date.from(dateTime.toInstant());
			// 判断是否在同一天，如果不在同一天，则跳出循环
			Calendar instance = Calendar.getInstance();
			instance.setTime(date);
			// Both the year and the day-of-year are compared.
			if (instance.get(Calendar.YEAR) != today.get(Calendar.YEAR) || instance.get(Calendar.DAY_OF_YEAR) != today.get(Calendar.DAY_OF_YEAR)) {
				break;
			}
			// The next search starts after the time just accepted, so each fire time is taken
			// once.
			nextFireTime = executionTime.nextExecution(nextFireTime.get());
			intellExecuteDateList.add(date);
		}
		return intellExecuteDateList;
	}


}
