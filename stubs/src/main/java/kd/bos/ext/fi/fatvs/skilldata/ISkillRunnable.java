// Stand-in for the host platform's ISkillRunnable: a digital-employee skill that pulls its data for a run.
package kd.bos.ext.fi.fatvs.skilldata;

public interface ISkillRunnable {
    SkillRunResult pullData(SkillRunContext skillRunContext);
}
