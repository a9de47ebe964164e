// Stand-in for the host platform: queues actions for the client (browser) side of a form.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String actionName, Object param);
}
