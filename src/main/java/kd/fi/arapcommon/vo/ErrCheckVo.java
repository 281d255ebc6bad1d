/*
 * Holds one error-check result for a bill: its number and id, a journal id, the source bill and
 * the check item, as public fields that also have getters and setters.
 */
package kd.fi.arapcommon.vo;

public class ErrCheckVo {
    /**
     * The fields are public, so callers may read or write them directly and bypass the accessors;
     * billid and journalid are primitive longs and read 0 when never set.
     */
    public String billno;
    public long billid;
    public long journalid;
    public String sourcebill;
    public String checkitem;

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public long getBillid() {
        return billid;
    }

    public void setBillid(long billid) {
        this.billid = billid;
    }

    public long getJournalid() {
        return journalid;
    }

    public void setJournalid(long journalid) {
        this.journalid = journalid;
    }

    public String getSourcebill() {
        return sourcebill;
    }

    public void setSourcebill(String sourcebill) {
        this.sourcebill = sourcebill;
    }

    public String getCheckitem() {
        return checkitem;
    }

    public void setCheckitem(String checkitem) {
        this.checkitem = checkitem;
    }
}
