// Stand-in for the host platform's SkillRunResult: what a skill run reports (data rows, counts, date).
package kd.bos.ext.fi.fatvs.skilldata;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class SkillRunResult {
    private List<Map<String, String>> data;
    private Date date;
    private String skillNum;
    private int failCount;
    private int totalCount;

    public List<Map<String, String>> getData() {
        return data;
    }

    public void setData(List<Map<String, String>> data) {
        this.data = data;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getSkillNum() {
        return skillNum;
    }

    public void setSkillNum(String skillNum) {
        this.skillNum = skillNum;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    @Override
    public String toString() {
        return "SkillRunResult{skillNum=" + skillNum + ", totalCount=" + totalCount + ", failCount=" + failCount
                + ", date=" + date + ", data=" + data + "}";
    }
}
