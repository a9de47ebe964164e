// Stand-in for the host platform: hears clicks on the items of a toolbar or panel.
package kd.bos.form.control.events;

public interface ItemClickListener {
    default void itemClick(ItemClickEvent e) {
    }
}
