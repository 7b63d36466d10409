/*
 * Carries one target organization id as a nullable Integer.
 */
package kd.fi.iep.info;

/**
 * 用户配置财务组织 DTO
 */
public class IntelExceTargetOrgInfo {

    private Integer targetOrgId;

    public Integer getTargetOrgId() {
        return targetOrgId;
    }

    public void setTargetOrgId(Integer targetOrgId) {
        this.targetOrgId = targetOrgId;
    }

}
