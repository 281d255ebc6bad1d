/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.sdk.fi.ar.extpoint.plan;

import kd.bos.form.IFormView;

/**
 * Extension points FI_AR_PLANENTRY_SPLIT / FI_AP_PLANENTRY_SPLIT: splits the plan entry of the bill a view shows.
 */
public interface IPlanRowSplit {

    void splitPlanEntry(IFormView view);
}
