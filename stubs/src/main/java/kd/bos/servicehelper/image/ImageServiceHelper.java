/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.servicehelper.image;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The image (scan) service: a bill's image number and its mapping row (entity task_billimagemap:
 * billid, billnumber, billtype, imageno, imagestate, ...) in the store; the images themselves are
 * files of the attachment file store under "/image/&lt;imageno&gt;".
 */
public class ImageServiceHelper {

    private static final String MAP_ENTITY = "task_billimagemap";

    private ImageServiceHelper() {
    }

    /**
     * Gives the bill of the mapping row an image number (from the code rule of task_billimagemap
     * for the org), stores the row and returns the number; a bill that has one keeps it.
     */
    public static String excuteImageStrategy(DynamicObject mapping, Long orgId) {
        Object billId = mapping.get("billid");
        DynamicObject existing = billId == null ? null : BusinessDataServiceHelper.loadSingle(MAP_ENTITY, null,
                new QFilter[] {new QFilter("billid", "=", billId)});
        if (existing != null && existing.getString("imageno") != null) {
            return existing.getString("imageno");
        }
        String imageNo = CodeRuleServiceHelper.getNumber(MAP_ENTITY, mapping, String.valueOf(orgId));
        if (imageNo == null) {
            throw new IllegalStateException("no code rule for image numbers");
        }
        mapping.set("imageno", imageNo);
        SaveServiceHelper.save(new DynamicObject[] {mapping});
        return imageNo;
    }

    /** Deletes the image number's mapping: "success", or "fail" when there is none. */
    public static String deleteImage(String imageNo, String userName, String reason) {
        int n = DeleteServiceHelper.delete(MAP_ENTITY, new QFilter[] {new QFilter("imageno", "=", imageNo)});
        return n > 0 ? "success" : "fail";
    }

    /** Where the images of the number are shown: their path in the attachment file store. */
    public static String viewPhoto(String imageNo, String userId, String userName) {
        return "/image/" + imageNo;
    }
}
