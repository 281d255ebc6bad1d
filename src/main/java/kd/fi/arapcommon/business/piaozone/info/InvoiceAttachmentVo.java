/*
 * Holds one attachment record from the invoice cloud: its serial number, name, type, gather time,
 * temporary and snapshot URLs, remark, rotation angle and source file name. Every field is a plain
 * String with a getter and setter and no checks, so values come back exactly as they were set,
 * including null.
 */
package kd.fi.arapcommon.business.piaozone.info;

public class InvoiceAttachmentVo {
	
	private String serialNo; // 识别流水号
	private String attachmentName; // 附件名称
	private String attachmentType; // 附件类型
	/**
	 * Kept as text, not Date, so no date format or deserializer is applied to it here.
	 */
	private String gatherTime; // 收集时间
	private String localUrl; // 临时公网地址
	private String remark; // 备注说明
	/**
	 * Also text, so anyone using the angle as a number has to parse it first and handle null or
	 * non-numeric values.
	 */
	private String rotationAngle; // 旋转角度
	private String snapshotUrl; // 公网快照地址
	private String originalFileName; // 源文件名称

	public String getSerialNo() {
		return serialNo;
	}

	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}

	public String getAttachmentName() {
		return attachmentName;
	}

	public void setAttachmentName(String attachmentName) {
		this.attachmentName = attachmentName;
	}

	public String getAttachmentType() {
		return attachmentType;
	}

	public void setAttachmentType(String attachmentType) {
		this.attachmentType = attachmentType;
	}

	public String getGatherTime() {
		return gatherTime;
	}

	public void setGatherTime(String gatherTime) {
		this.gatherTime = gatherTime;
	}

	public String getLocalUrl() {
		return localUrl;
	}

	public void setLocalUrl(String localUrl) {
		this.localUrl = localUrl;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getRotationAngle() {
		return rotationAngle;
	}

	public void setRotationAngle(String rotationAngle) {
		this.rotationAngle = rotationAngle;
	}

	public String getSnapshotUrl() {
		return snapshotUrl;
	}

	public void setSnapshotUrl(String snapshotUrl) {
		this.snapshotUrl = snapshotUrl;
	}

	public String getOriginalFileName() {
		return originalFileName;
	}

	public void setOriginalFileName(String originalFileName) {
		this.originalFileName = originalFileName;
	}

}
