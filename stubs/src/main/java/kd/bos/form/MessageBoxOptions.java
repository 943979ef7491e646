/* Stand-in for the host platform's MessageBoxOptions: which buttons a confirm box shows. */
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel, YesNo
}
