/*
 * The stop-tax confirm dialog (itc_quittaxconfirm) that the tax file list opens: its OK button
 * (btnok) returns the chosen stop date as {"bsed": <date>} to the opener, whose close callback
 * runs saveafteraudit with it, and closes the dialog.
 */
package kd.sit.itc.formplugin.web.tax;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.sit.sitbp.formplugin.web.SITBaseFormPlugin;

public final class QuitTaxConfirmPlugin extends SITBaseFormPlugin {

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            getView().returnDataToParent(Collections.singletonMap("bsed", getModel().getValue("bsed")));
            getView().close();
        }
    }
}
