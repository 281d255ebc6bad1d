/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.ext.fi.fatvs.skilldata;

/**
 * A skill of the finance assistant that pulls the data of its board for a time span.
 */
public interface ISkillRunnable {

    SkillRunResult pullData(SkillRunContext runContext);
}
