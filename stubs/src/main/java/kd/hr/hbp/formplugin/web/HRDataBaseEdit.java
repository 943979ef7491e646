/* Stand-in for the HR base library's edit-form plugin base: adds nothing to the host's form plugin base; events pass through. */
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class HRDataBaseEdit extends AbstractFormPlugin {
}
