/*
 * Holds one operation log entry as a plain serializable value. Each setter stores its argument and
 * returns this, so an entry is built by chaining calls, and the getters return the fields as
 * stored. The bill can travel as a data package, as prebuilt JSON text, or both, with the saveJson
 * and needReload flags carried alongside.
 */
package kd.fi.arapcommon.service.log;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 操作日志信息：经消息队列发送，由 {@link OpLogConsumer} 保存为 ap_oplog。setter 返回自身便于链式调用。
 */
public class OpLogInfo implements Serializable {

    /**
     * A fixed version id keeps serialized entries readable after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    /** 单据实体标识 */
    private String entity;
    /** 单据编号 */
    private String billNo;
    /** 操作名称 */
    private String opName;
    /** 操作描述 */
    private String opDescription;
    /** 日志数据包文本 */
    private String objJsonStr;
    /** 单据数据包 */
    private DynamicObject obj;
    /** 是否保存数据包 */
    private boolean saveJson;
    /** 保存时是否按id重新加载单据 */
    private boolean needReload;
    /** 是否忽略记录日志参数（ap_009），即总是记录 */
    private boolean ignoreLogParam;
    /** 是否随数据库事务发送 */
    private boolean inDbTransaction;
    /** 操作人 */
    private Long userID;
    /** 操作时间 */
    private Date opTime;
    /** 客户端IP */
    private String clientIP;
    /** 跟踪id */
    private String traceId;

    public String getEntity() {
        return entity;
    }

    public OpLogInfo setEntity(String entity) {
        this.entity = entity;
        return this;
    }

    public String getBillNo() {
        return billNo;
    }

    public OpLogInfo setBillNo(String billNo) {
        this.billNo = billNo;
        return this;
    }

    public String getOpName() {
        return opName;
    }

    public OpLogInfo setOpName(String opName) {
        this.opName = opName;
        return this;
    }

    public String getOpDescription() {
        return opDescription;
    }

    /**
     * @param opDescription 描述，非字符串时取其文本
     */
    public OpLogInfo setOpDescription(Object opDescription) {
        // Any object is accepted and reduced to its toString text; null stays null rather than
        // becoming the text "null".
        this.opDescription = opDescription == null ? null : opDescription.toString();
        return this;
    }

    public String getObjJsonStr() {
        return objJsonStr;
    }

    public OpLogInfo setObjJsonStr(String objJsonStr) {
        this.objJsonStr = objJsonStr;
        return this;
    }

    public DynamicObject getObj() {
        return obj;
    }

    public OpLogInfo setObj(DynamicObject obj) {
        this.obj = obj;
        return this;
    }

    /**
     * All four boolean flags start false, so a caller that never sets them gets no JSON save, no
     * reload, the usual log-parameter check and no transactional send.
     */
    public boolean isSaveJson() {
        return saveJson;
    }

    public OpLogInfo setSaveJson(boolean saveJson) {
        this.saveJson = saveJson;
        return this;
    }

    public boolean isNeedReload() {
        return needReload;
    }

    public OpLogInfo setNeedReload(boolean needReload) {
        this.needReload = needReload;
        return this;
    }

    public boolean isIgnoreLogParam() {
        return ignoreLogParam;
    }

    public OpLogInfo setIgnoreLogParam(boolean ignoreLogParam) {
        this.ignoreLogParam = ignoreLogParam;
        return this;
    }

    public boolean isInDbTransaction() {
        return inDbTransaction;
    }

    public OpLogInfo setInDbTransaction(boolean inDbTransaction) {
        this.inDbTransaction = inDbTransaction;
        return this;
    }

    /**
     * userID is a boxed Long, so an operator that was never set reads back as null rather than 0.
     */
    public Long getUserID() {
        return userID;
    }

    public OpLogInfo setUserID(Long userID) {
        this.userID = userID;
        return this;
    }

    public Date getOpTime() {
        return opTime;
    }

    public OpLogInfo setOpTime(Date opTime) {
        this.opTime = opTime;
        return this;
    }

    public String getClientIP() {
        return clientIP;
    }

    public OpLogInfo setClientIP(String clientIP) {
        this.clientIP = clientIP;
        return this;
    }

    public String getTraceId() {
        return traceId;
    }

    public OpLogInfo setTraceId(String traceId) {
        this.traceId = traceId;
        return this;
    }

    @Override
    public String toString() {
        // The text shows the entity, bill number, operation name and description, and leaves out
        // the data package, JSON text, user, time, IP and trace id.
        return "OpLogInfo{entity=" + entity + ", billNo=" + billNo + ", opName=" + opName + ", opDescription=" + opDescription + '}';
    }
}
