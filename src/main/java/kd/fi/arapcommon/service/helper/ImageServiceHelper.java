/*
 * Wraps the platform image service for bills: building an image number from a bill's fields,
 * deleting bills' image numbers in the background, and getting a view for one number. Image number
 * creation fills a record of the bill image map entity from the bill and passes it with an org id
 * to the platform's image strategy. Deletion gathers distinct non-empty numbers on the calling
 * thread, then removes them one by one in a pooled task. Viewing hands its arguments straight to
 * the platform call.
 */
package kd.fi.arapcommon.service.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 影像服务的辅助类
 *
 */
public class ImageServiceHelper {
    private static Log logger = LogFactory.getLog(ImageServiceHelper.class);

    /*
     * 获取单据的影像编码
     *
     * @param dataEntry
     * @param orgId
     * @return
     */
    public static String getImgNum(DynamicObject dataEntry, Long orgId) {
        String billNumber = dataEntry.getString("billno");
        // A bill with no bill number gets an empty string, and the image service is never called.
        if (StringUtils.isEmpty(billNumber)) {
            return "";
        }

        // The parameter is a new record of the bill image map entity type, filled field by field
        // from the bill below.
        MainEntityType type = EntityMetadataCache.getDataEntityType("task_billimagemap");
        DynamicObject getImgNumParam = new DynamicObject(type);
        DynamicObject creator = dataEntry.getDynamicObject("creator");
        DynamicObject modifier = dataEntry.getDynamicObject("modifier");
        Date createTime = dataEntry.getDate("createtime");
        Date modifyTime = dataEntry.getDate("modifytime");
        Long billId = dataEntry.getLong("id");
        getImgNumParam.set("billid", billId);
        getImgNumParam.set("billnumber", billNumber);
        // The bill's entity type name is recorded, so one helper serves every bill type.
        getImgNumParam.set("billtype", dataEntry.getDataEntityType().getName());
        getImgNumParam.set("imagestate", "0");
        // Creator and modifier are stored by primary key; a missing user leaves the field null
        // rather than failing.
        getImgNumParam.set("creator", creator == null ? null : creator.getPkValue());
        getImgNumParam.set("createtime", createTime);
        getImgNumParam.set("modifier", modifier == null ? null : modifier.getPkValue());
        getImgNumParam.set("modifytime", modifyTime);

        String imageNo = null;
        try {
            imageNo = kd.bos.servicehelper.image.ImageServiceHelper.excuteImageStrategy(getImgNumParam, orgId);
            logger.info("billNumber and imageNo:" + billNumber + "/" + imageNo);
        } catch (Exception ex) {
            logger.error("error generate imageno:", ex);
            throw new KDBizException(String.format(ResManager.loadKDString("生成影像编码失败：%s", "ImageServiceHelper_0", "fi-arapcommon", new Object[0]), ex.getMessage()));
        }
        return imageNo;
    }

    /**
     * 异步删除多个影像编码
     *
     * @param bills
     */
    public static void deleteImage(DynamicObject[] bills) {
        List<String> imageNos = new ArrayList<>();
        for (DynamicObject bill : bills) {
            String imageNo = bill.getString("imageno");
            // Empty numbers are skipped and duplicates kept once, so bills that share a number
            // trigger one delete.
            if (!EmptyUtils.isEmpty(imageNo) && !imageNos.contains(imageNo)) {
                imageNos.add(imageNo);
            }
        }

        if (!imageNos.isEmpty()) {
            // The user name is read here, on the request thread, and captured for the background
            // task.
            String userName = RequestContext.get().getUserName();
            // This returns at once, so delete failures never reach the caller.
            ThreadPools.executeOnceIncludeRequestContext("deleteImage", () -> {
                // 删除影像图片
                for (String imageNo : imageNos) {
                    try {
                        String delState = kd.bos.servicehelper.image.ImageServiceHelper.deleteImage(imageNo, userName, null);
                        // Any result other than "success" is treated as a failure.
                        if (!"success".equals(delState)) {
                            throw new KDBizException(ResManager.loadKDString("删除影像编码失败。", "ImageServiceHelper_1", "fi-arapcommon", new Object[0]));
                        }
                    } catch (Exception exc) {
                        // The failure is only logged, and the loop goes on to the next number.
                        logger.info("deleteImage imageNo:" + imageNo + ", " + exc.getMessage());
                    }
                }
            });
        }
    }

    /**
     * 查看
     *
     * @param imageNumber 影像编码
     * @param userId 用户id
     * @param userName 用户名
     * @return
     */
    public static String viewPhoto(String imageNumber, String userId, String userName) {
        return kd.bos.servicehelper.image.ImageServiceHelper.viewPhoto(imageNumber, userId, userName);
    }


}
