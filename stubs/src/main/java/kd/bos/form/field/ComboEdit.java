/* Stand-in for the host platform's ComboEdit control: keeps its items; setComboItems prints "combo <key> <value:caption,...>", setCaption prints "caption <key>=<text>". */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = new ArrayList<>(comboItems);
        send("combo", getKey() + " " + this.comboItems.stream()
                .map(i -> i.getValue() + ":" + (i.getCaption() == null ? "" : i.getCaption().getLocaleValue()))
                .collect(Collectors.joining(",")));
    }

    public void setCaption(LocaleString caption) {
        send("caption", getKey() + "=" + (caption == null ? "" : caption.getLocaleValue()));
    }
}
