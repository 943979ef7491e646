/* Stand-in for the host platform's Control: a control on a page, created once per page by the view (init), with its key and view. */
package kd.bos.form.control;

import java.util.Collections;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public class Control {
    private IFormView view;
    private String key;

    public void init(IFormView view, String key) {
        this.view = view;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    /** Prints one client action of this control's page. */
    protected void send(String kind, String text) {
        ((FormView) view).send(kind, text);
    }

    /** This control's entry in the page's form metadata ("controls", or "listControls" first on a list page); empty when none. */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> meta() {
        Map<String, Object> form = view instanceof FormView ? ((FormView) view).getFormMeta() : null;
        if (form != null) {
            String[] sections = view instanceof ListView ? new String[]{"listControls", "controls"} : new String[]{"controls", "listControls"};
            for (String section : sections) {
                Object controls = form.get(section);
                Object entry = controls instanceof Map ? ((Map<String, Object>) controls).get(key) : null;
                if (entry instanceof Map) {
                    return (Map<String, Object>) entry;
                }
            }
        }
        return Collections.emptyMap();
    }
}
