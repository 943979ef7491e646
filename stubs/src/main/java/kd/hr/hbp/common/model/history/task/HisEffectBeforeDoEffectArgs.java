/* Stand-in for the HR base library's argument of the history effect hook called before a version takes effect. */
package kd.hr.hbp.common.model.history.task;

public class HisEffectBeforeDoEffectArgs {
}
