/*
 * Response bean for an invoice query, filled by property name with the error code, its description
 * and a list of InvoiceVO details. The class has no success check of its own, so readers compare
 * errcode with 0000 themselves.
 */
package kd.fi.arapcommon.business.piaozone.info;

import java.io.Serializable;
import java.util.List;

/**
 * 发票云查询发票返回：错误码（"0000" 为成功）、描述及发票详情列表，由 fastjson 按属性名填充
 */
public class InvoiceDetailRetrunVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 错误码，"0000" 表示成功 */
    private String errcode;
    /** 描述，失败时为失败原因 */
    private String description;
    /** 发票详情 */
    private List<InvoiceVO> data;

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Null when the response carries no data property.
     */
    public List<InvoiceVO> getData() {
        return data;
    }

    public void setData(List<InvoiceVO> data) {
        this.data = data;
    }
}
