package kd.fi.arapcommon.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.exception.KDBizException;

/**
 * Every entity key the factory holds gives a model, and every field key of the paid, received and
 * payable invoice models names a field of that bill's metadata (head or entry), so code reading a
 * bill through the model finds values.
 */
public class BillModelFactoryTest {

    /**
     * Only these three bills have their field keys checked against metadata; the other keys only
     * need to give a model.
     */
    private static final List<String> CHECKED = Arrays.asList("ap_paidbill", "ar_receivedbill", "ap_invoice");

    private static final String[] KEYS = {"ar_receivedbill", "ar_busbill", "ar_finarbill", "ar_revcfmbill",
            "ar_invoice", "ar_liquidation", "ap_paidbill", "ap_busbill", "ap_finapbill", "ap_invoice", "ap_liquidation"};

    @Test
    public void everyKeyGivesAModelWhoseKeysNameBillFields() throws Exception {
        List<String> unknown = new ArrayList<>();
        for (String key : KEYS) {
            BillModel model = BillModelFactory.getModel(key);
            assertNotNull(key, model);
            if (!CHECKED.contains(key)) {
                continue;
            }
            EntityType type = (EntityType) EntityMetadataCache.getDataEntityType(key);
            // The entry key must resolve first, since the field keys below may name head or entry
            // fields.
            assertNotNull(key + " entry", type.findProperty(model.ENTRY));
            for (Field f : model.getClass().getFields()) {
                Object value = f.get(model);
                // Values holding a dot and non-String fields are skipped; a key counts as known if
                // either the field map or findProperty finds it.
                if (value instanceof String && !((String) value).contains(".")
                        && !type.getAllFields().containsKey((String) value) && type.findProperty((String) value) == null) {
                    unknown.add(key + "." + f.getName() + "=" + value);
                }
            }
        }
        // Collecting every unknown key and comparing with "[]" reports all of them in one failure
        // instead of stopping at the first.
        assertEquals("[]", unknown.toString());
    }

    @Test(expected = KDBizException.class)
    public void unknownKeyIsRefused() {
        // ap_payapply is not among the factory's keys, so getModel throws KDBizException rather
        // than returning null.
        BillModelFactory.getModel("ap_payapply");
    }
}
