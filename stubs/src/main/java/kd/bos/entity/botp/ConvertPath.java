// Stand-in for the host platform's ConvertPath: a conversion rule's source and target entities and apps.
package kd.bos.entity.botp;

/**
 * Only sourceEntityNumber has a getter here; the platform class has getters for the other fields
 * too.
 */
public class ConvertPath {

    private String sourceEntityNumber;
    private String sourceEntityName;
    private String targetEntityNumber;
    private String targetEntityName;
    private String bizAppId;
    private String sourceBizAppId;
    private String targetBizAppId;

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String v) {
        sourceEntityNumber = v;
    }

    public void setSourceEntityName(String v) {
        sourceEntityName = v;
    }

    public void setTargetEntityNumber(String v) {
        targetEntityNumber = v;
    }

    public void setTargetEntityName(String v) {
        targetEntityName = v;
    }

    public void setBizAppId(String v) {
        bizAppId = v;
    }

    public void setSourceBizAppId(String v) {
        sourceBizAppId = v;
    }

    public void setTargetBizAppId(String v) {
        targetBizAppId = v;
    }
}
