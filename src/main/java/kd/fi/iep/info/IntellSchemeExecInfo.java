package kd.fi.iep.info;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 方案执行进度：the live progress of one running schema. The execution task registers and
 * updates it; the dashboard and the summary-log list read it. Kept in process, one per schema.
 */
public class IntellSchemeExecInfo {

    private static final Map<Long, IntellSchemeExecInfo> EXEC_INFOS = new ConcurrentHashMap<>();

    private final long schemaId;

    private volatile int percent;//进度 0-100

    private volatile String execDetails;//执行详情

    private IntellSchemeExecInfo(long schemaId) {
        this.schemaId = schemaId;
    }

    /**
     * Registers a new running entry for the schema, replacing any earlier one.
     */
    public static IntellSchemeExecInfo createIntellExecInfo(long schemaId) {
        IntellSchemeExecInfo info = new IntellSchemeExecInfo(schemaId);
        EXEC_INFOS.put(schemaId, info);
        return info;
    }

    /**
     * Null when the schema has no registered entry.
     */
    public static IntellSchemeExecInfo getInstance(Long schemaId) {
        return schemaId == null ? null : EXEC_INFOS.get(schemaId);
    }

    public static void removeIntellExecInfo(long schemaId) {
        EXEC_INFOS.remove(schemaId);
    }

    public long getSchemaId() {
        return schemaId;
    }

    /**
     * 执行中：an entry is registered only while its schema runs.
     */
    public boolean isProgress() {
        return true;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public String getExecDetails() {
        return execDetails;
    }

    public void setExecDetails(String execDetails) {
        this.execDetails = execDetails;
    }

}
