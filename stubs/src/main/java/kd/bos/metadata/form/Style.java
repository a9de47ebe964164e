// Stand-in for the host platform: a control's style.
package kd.bos.metadata.form;

public class Style {
    private Padding padding;

    public void setPadding(Padding padding) {
        this.padding = padding;
    }
}
