// Stand-in for the host platform: a form plug-in as the host sees it: its view and its events.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;

public interface IFormPlugin {
    void setView(IFormView view);

    IFormView getView();

    void registerListener(EventObject e);

    void createNewData(BizDataEventArgs e);

    void afterCreateNewData(EventObject e);

    void beforeBindData(EventObject e);

    void afterBindData(EventObject e);

    void clientCallBack(ClientCallBackEvent e);

    void afterDoOperation(AfterDoOperationEventArgs e);

    void beforeClosed(BeforeClosedEvent e);

    void closedCallBack(ClosedCallBackEvent e);
}
