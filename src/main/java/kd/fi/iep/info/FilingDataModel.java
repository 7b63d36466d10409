/*
 * Plain mutable holder for one voucher-filing record: the entry id, book, voucher, organization,
 * period, filing status and image details. It exposes a getter and setter for each field and has
 * no logic of its own. Every numeric field except scanperson is a primitive long and reads 0 until
 * it is set. The filing flag is kept as a String, not a boolean.
 */
package kd.fi.iep.info;

import java.util.Date;

public class FilingDataModel {
    private long id;//分录里id

    private long billId;//账簿

    private String billType;//账簿类型

    private String billNo;//账簿号

    private long voucherId;//凭证

    private long orgId;//组织

    /**
     * Stored as a long value, like voucherType and filingPerson.
     */
    private long period;//期间

    private long voucherType;//凭证类型

    private String voucherNo;//凭证字号

    private String vdesc;//摘要

    private String voucherSendNo;//送出凭证号

    /**
     * The accessors are isFiling() and setFiling(), not getIsFiling(), and isFiling() returns this
     * String.
     */
    private String isFiling;//是否归档

    private Date filingDate;//归档日期

    private long filingPerson;//归档人

    private String imageNumber;//影像号

    /**
     * This is a boxed Long, so unlike the primitive fields it can be null when no scanner was
     * recorded.
     */
    private Long scanperson; //扫描人

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public long getVoucherType() {
        return voucherType;
    }

    public void setVoucherType(long voucherType) {
        this.voucherType = voucherType;
    }

    public String getVoucherNo() {
        return voucherNo;
    }

    public void setVoucherNo(String voucherNo) {
        this.voucherNo = voucherNo;
    }

    public String getVdesc() {
        return vdesc;
    }

    public void setVdesc(String vdesc) {
        this.vdesc = vdesc;
    }

    public String isFiling() {
        return isFiling;
    }

    public void setFiling(String filing) {
        isFiling = filing;
    }

    public Date getFilingDate() {
        return filingDate;
    }

    public void setFilingDate(Date filingDate) {
        this.filingDate = filingDate;
    }

    public long getFilingPerson() {
        return filingPerson;
    }

    public void setFilingPerson(long filingPerson) {
        this.filingPerson = filingPerson;
    }

    public long getPeriod() {
        return period;
    }

    public void setPeriod(long period) {
        this.period = period;
    }

    public String getVoucherSendNo() {
        return voucherSendNo;
    }

    public void setVoucherSendNo(String voucherSendNo) {
        this.voucherSendNo = voucherSendNo;
    }

    public long getVoucherId() {
        return voucherId;
    }

    public void setVoucherId(long voucherId) {
        this.voucherId = voucherId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getImageNumber() {
        return imageNumber;
    }

    public void setImageNumber(String imageNumber) {
        this.imageNumber = imageNumber;
    }

    /**
     * May return null. Unboxing the result into a long without a check would throw.
     */
    public Long getScanperson() {
        return scanperson;
    }

    public void setScanperson(Long scanperson) {
        this.scanperson = scanperson;
    }
}
