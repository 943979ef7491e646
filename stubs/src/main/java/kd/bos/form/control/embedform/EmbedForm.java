/* Stand-in for the host platform's EmbedForm control: an embedded child form; form number, model type, join field and name come from its form-metadata entry. */
package kd.bos.form.control.embedform;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class EmbedForm extends Control {
    public String getRefFormNumber() {
        return (String) meta().get("form");
    }

    public String getRefModelType() {
        return (String) meta().get("modelType");
    }

    public String getJoinRightField() {
        return (String) meta().get("joinRightField");
    }

    public LocaleString getName() {
        return new LocaleString((String) meta().get("name"));
    }
}
