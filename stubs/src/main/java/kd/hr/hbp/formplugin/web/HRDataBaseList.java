/* Stand-in for the HR base library's list plugin base: adds nothing to the host's list plugin base; events pass through. */
package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public class HRDataBaseList extends AbstractListPlugin {
}
