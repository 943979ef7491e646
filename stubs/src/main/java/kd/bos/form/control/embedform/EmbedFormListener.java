/* Stand-in for the host platform's EmbedFormListener: told before each embedded child form opens. */
package kd.bos.form.control.embedform;

public interface EmbedFormListener {
    void beforeShowEmbedForm(BeforeShowEmbedFormEvent e);
}
