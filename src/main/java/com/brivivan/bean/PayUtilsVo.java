/*
 * Holds seven string fields with plain getters and setters and no checks, so any field may be null
 * or empty; toString joins all of them into one tab-separated line.
 */
package com.brivivan.bean;

import java.io.Serializable;

public class PayUtilsVo implements Serializable {
    /**
     * Keeping this value fixed lets serialized instances be read back as long as the field layout
     * stays compatible.
     */
    private final static long serialVersionUID = 1L;
    private String kid;
    private String tid;
    private String orgid;
    private String sid;
    private String mergePayIndex; // 合并支付的时候的索引
    private String msg;
    private String defult;

    public PayUtilsVo() {
        super();
    }

    public String getKid() {
        return kid;
    }

    public void setKid(String kid) {
        this.kid = kid;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getOrgid() {
        return orgid;
    }

    public void setOrgid(String orgid) {
        this.orgid = orgid;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getMergePayIndex() {
        return mergePayIndex;
    }

    public void setMergePayIndex(String mergePayIndex) {
        this.mergePayIndex = mergePayIndex;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getDefult() {
        return defult;
    }

    public void setDefult(String defult) {
        this.defult = defult;
    }

    @Override
    public String toString() {
        // Fields that were never set print as the text null, because string concatenation turns
        // null references into that word.
        return "kid" + getKid() + "\ttid = " + getTid() + "\torgid = " + getOrgid() + "\tsid = " + getSid() + "\tmergePayIndex = " + mergePayIndex
                + "\tmsg = " + msg + "\tdefult = " + getDefult();
    }
}
