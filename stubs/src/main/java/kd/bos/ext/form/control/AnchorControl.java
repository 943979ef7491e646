/* Stand-in for the host platform's AnchorControl: addItems prints "anchor <target> <target> ...". */
package kd.bos.ext.form.control;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.AnchorItems;
import kd.bos.form.control.Control;

public class AnchorControl extends Control {
    public void addItems(List<AnchorItems> items) {
        send("anchor", items.stream().map(AnchorItems::getTarget).collect(Collectors.joining(" ")));
    }
}
