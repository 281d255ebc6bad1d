/*
 * Stand-in for the AR application (see README.md): the AR settle import plug-in (ar_settleimport), as the AP
 * stand-in with the AR settle relations.
 */
package kd.fi.ar.impt;

import java.util.Arrays;
import java.util.List;

import kd.fi.ap.impt.ApSettleImportPlugin;

public class ArSettleImportPlugin extends ApSettleImportPlugin {

    @Override
    public String getEntityName() {
        return "ar_settleimport";
    }

    @Override
    public List<String> getSettleRelation() {
        return Arrays.asList("recsettle", "arself", "recself", "arapsettle", "recpaysettle", "arpaysettle");
    }
}
