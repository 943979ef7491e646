/* Stand-in for the HR base library's HisPageEnum: values of the custom parameter hisPage that mark history-version pages. */
package kd.hr.hbp.common.constants.history;

public enum HisPageEnum {
    VERSION_LIST_PAGE("hisversionlist");

    private final String page;

    HisPageEnum(String page) {
        this.page = page;
    }

    public String getPage() {
        return page;
    }
}
