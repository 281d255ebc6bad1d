/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.standin.ops;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.UDFunction;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.kdtx.sdk.constant.Propagation;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

/**
 * Formulas, in-process message queues and eventual-consistency services.
 */
public class HostServicesTest {

    @Test
    public void formulaParsesAndEvaluates() {
        String f = "billstatus = 'C' and entry.amount >= 10 * 2 or ISNULL(remark) and org.id in (1, 2)";
        assertArrayEquals(new String[] {"billstatus", "entry.amount", "remark", "org.id"},
                FormulaEngine.extractVariables(f));
        Map<String, Object> values = new HashMap<>();
        values.put("billstatus", "C");
        values.put("entry.amount", new BigDecimal("20"));
        values.put("org.id", 3L);
        assertEquals(true, FormulaEngine.execExcelFormula(FormulaEngine.parseFormula(f), values, null));
        values.put("billstatus", "B");
        values.put("remark", "x");
        assertEquals(false, FormulaEngine.execExcelFormula(FormulaEngine.parseFormula(f), values, null));
        UDFunction twice = new UDFunction() {
            @Override
            public String getName() {
                return "TWICE";
            }

            @Override
            public Object call(Object... params) {
                return new BigDecimal(params[0].toString()).multiply(BigDecimal.valueOf(2));
            }
        };
        assertEquals(true, FormulaEngine.execExcelFormula(FormulaEngine.parseFormula("twice(a) <> 5 && a & 'x' == '3x'"),
                Collections.singletonMap("a", 3), new UDFunction[] {twice}));
    }

    @Test
    public void publishedMessagesReachTheConsumerAfterCommit() {
        List<Object> got = new ArrayList<>();
        MQFactory.get().subscribe("standin.test.queue", (body, id, resend, acker) -> {
            got.add(body);
            acker.ack(id);
        });
        MessagePublisher pub = MQFactory.get().createSimplePublisher("fi", "standin.test.queue");
        pub.publish("now");
        try (TXHandle tx = TX.required("mq test")) {
            pub.publishInDbTranscation("later");
            assertEquals(Arrays.asList("now"), got);
        }
        pub.close();
        assertEquals(Arrays.asList("now", "later"), got);
        assertTrue(MQFactory.get().getDeliveries("standin.test.queue").stream().allMatch(MQFactory.Delivery::isAcked));
    }

    /** Fails while the parameter says so. */
    public static class FlakyService extends BaseECService {
        @Override
        protected DtxResponse doExecute(Object param, Object lastParam) {
            if ("yes".equals(((CommonParam) param).getString("fail"))) {
                throw new IllegalStateException("service failed");
            }
            ((CommonParam) param).put("ran", true);
            return new DtxResponse();
        }
    }

    @Test
    public void ecServicesRunAtCommitAndFailuresLockTheirIds() {
        ECGlobalSession.clear();
        ECGlobalSession.bindService("fi", "ap", "FlakyService", FlakyService.class);
        CommonParam ok = new CommonParam().put("fail", "no");
        try (TXHandle tx = TX.required("ec test")) {
            ECGlobalSession.begin("scene", null, Propagation.REQUIRES_NEW);
            ECGlobalSession.register("fi", "ap", "FlakyService", ok, null, "11");
            ECGlobalSession.setBusinessType("scene");
            assertEquals(Arrays.asList("11"), TxCheckUtil.getLocked(Arrays.asList("11", "12")));
            assertFalse(ok.getValues().containsKey("ran"));
        }
        assertEquals(true, ok.get("ran"));
        assertTrue(TxCheckUtil.getLocked(Arrays.asList("11")).isEmpty());

        CommonParam bad = new CommonParam().put("fail", "yes");
        ECGlobalSession.begin("scene", null, Propagation.REQUIRES_NEW);
        ECGlobalSession.register("fi", "ap", "FlakyService", bad, null, Arrays.asList("21", "22"));
        ECGlobalSession.setBusinessType("scene");
        assertEquals(Arrays.asList("22"), TxCheckUtil.loadUnfinishedTx("scene", Arrays.asList("22", "23")));
        bad.put("fail", "no");
        assertEquals(1, ECGlobalSession.retryFailed());
        assertTrue(TxCheckUtil.loadUnfinishedTxBusinessInfo(Arrays.asList("21")).isEmpty());
        ECGlobalSession.clear();
    }
}
