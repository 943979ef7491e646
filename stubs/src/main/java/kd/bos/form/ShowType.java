/* Stand-in for the host platform's ShowType: where a shown form opens. */
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal, InContainer
}
