/* Stand-in for the HR base library's argument of the history effect hook called before the effect transaction starts. */
package kd.hr.hbp.common.model.history.task;

public class HisEffectBeforeTransactionArgs {
}
