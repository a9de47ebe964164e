// Stand-in for the host platform: hears tab page selections.
package kd.bos.form.control.events;

public interface TabSelectListener {
    default void tabSelected(TabSelectEvent e) {
    }
}
