// Stand-in for the host platform: drives a form's plug-ins through their events.
package kd.bos.mvc.form;

public interface IFormController {
    void registerListener();

    void loadData();
}
