/*
 * Runs three scenario files through the Runner and checks each step's value, text or error in the
 * order the file lists its steps. The first test expects eleven steps of the helper actions to
 * pass and three more to fail with set messages. The second test checks the wrapped actions'
 * responses, the image data and a refused scan. The third test checks one success flag. The two
 * private helpers cast a step's value to the type the assertions read.
 */
package kd.fi.arapcommon.invcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;
import kd.fi.arapcommon.business.piaozone.info.InvoiceAttachmentVo;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.business.piaozone.kingdee.action.ActionResponse;

/**
 * The invoice-cloud actions as APIHelper and ActionWrapper4Op start them (scenarios invoice-cloud/api-helper.json,
 * wrapped-actions.json and pull-image-intranet.json): what the cloud answers from its pool, files and images, and
 * the mistakes.
 */
public class InvoiceCloudActionsTest {

    @Test
    public void apiHelperActions() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/invoice-cloud/api-helper.json"));
        // Steps 0 to 10 must end without error, and each failure names the step's title. Steps 11
        // to 13 are expected to fail and are checked at the end.
        for (int i = 0; i < 11; i++) {
            assertNull(run.step(i).getTitle(), run.step(i).getError());
        }
        // Step 0 yields a 32-character string, the same length as the userKey that step 2's URL
        // must carry.
        assertEquals(32, run.step(0).getValue(String.class).length());
        // The pattern accepts any localhost port and requires a userKey of 32 word characters
        // followed by serialNo S001.
        assertTrue(run.step(2).getValue(String.class).matches("https://localhost:\\d+/m4-web/fpzs/expense/showInvoice"
                + "\\?userKey=\\w{32}&serialNo=S001"));
        List<InvoiceVO> checked = list(run, 3);
        // The config asks for name and tax number mismatch reminders: S002's buyer name is not the company's.
        assertNull(checked.get(0).getValidateMessage());
        assertEquals("购买方名称不匹配", checked.get(1).getValidateMessage());
        // list(run, 4) reads step 4's value as invoices, and the first one's XBRL link must end in
        // S001's file.
        assertTrue(list(run, 4).get(0).getXbrlUrl().endsWith("/file/S001/S001.xbrl"));
        // Two pages of one: S001 is booked (status 30), so only S002 is downloaded.
        assertTrue(run.step(5).getText().contains("\"serialNo\":\"S002\"") && !run.step(5).getText().contains("\"S001\""));
        @SuppressWarnings("unchecked")
        List<InvoiceAttachmentVo> files = (List<InvoiceAttachmentVo>) run.step(7).getValue();
        // Step 7 returns two attachments, and the first is S001's PDF.
        assertEquals("S001.pdf pdf", files.get(0).getAttachmentName() + " " + files.get(0).getAttachmentType());
        assertEquals(2, files.size());
        // Step 9's map holds errcode 0000 and a nested data map whose serialNo is S002.
        assertEquals("0000 S002", data(run, 9).get("errcode") + " " + ((Map<?, ?>) data(run, 9).get("data")).get("serialNo"));
        assertTrue(((Map<?, ?>) data(run, 10).get("data")).get("url").toString().endsWith("/file/S001/S001.pdf"));

        assertEquals("签名错误", run.step(11).getError().getMessage());
        assertEquals("暂不支持全电发票，请输入发票号码和代码进行下载。", run.step(12).getError().getMessage());
        assertEquals("没有关联数据。", run.step(13).getError().getMessage());
    }

    @Test
    public void wrappedActions() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/invoice-cloud/wrapped-actions.json"));
        for (int i = 0; i < 3; i++) {
            // Each of steps 0 to 2 must return an ActionResponse whose success() is true.
            assertTrue(run.step(i).getTitle(), run.step(i).getValue(ActionResponse.class).success());
        }
        Map<?, ?> images = JSON.parseObject(run.step(3).getValue(String.class));
        // The replaceAll removes each entry's urls array, so only the pairs of expense number and
        // scan number are compared, in order.
        assertEquals("[{\"expenseNum\":\"INV-001\",\"scanBillNo\":\"FPY-IMG-001\"},"
                + "{\"expenseNum\":\"INV-002\",\"scanBillNo\":\"FPY-IMG-002\"}]",
                JSON.toJSONString(images.get("data")).replaceAll(",\"urls\":\\[[^]]*]", ""));
        // The image system refuses an unknown scan number: the operation records the error, the bill goes back to A.
        assertEquals("0009", run.step(4).getValue(ActionResponse.class).getErrcode());
        assertTrue(run.step(4).getText().contains("INV-003: 影像不存在：FPY-IMG-404"));
        assertTrue(run.step(4).getText().contains("billno=INV-003, billstatus=A"));
        // Step 5 must answer with errcode 1300 and not with success.
        assertEquals("1300", run.step(5).getValue(ActionResponse.class).getErrcode());
    }

    @Test
    public void pullImageInIntranetModeAnswersSuccess() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/invoice-cloud/pull-image-intranet.json"));
        assertTrue(run.step(0).getValue(ActionResponse.class).success());
    }

    /**
     * The cast is unchecked, so a step holding other elements fails only when an element is read
     * as InvoiceVO.
     */
    @SuppressWarnings("unchecked")
    private static List<InvoiceVO> list(RunResult run, int step) {
        return (List<InvoiceVO>) run.step(step).getValue();
    }

    private static Map<?, ?> data(RunResult run, int step) {
        return (Map<?, ?>) run.step(step).getValue();
    }
}
