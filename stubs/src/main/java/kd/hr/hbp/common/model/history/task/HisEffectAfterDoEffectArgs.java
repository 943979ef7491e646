/* Stand-in for the HR base library's argument of the history effect hook called after a version took effect. */
package kd.hr.hbp.common.model.history.task;

public class HisEffectAfterDoEffectArgs {
}
