// Stand-in for the host platform: the design-time description of a bill form's root.
package kd.bos.metadata.form;

import kd.bos.form.container.Container;

public class BillFormAp extends ContainerAp<Container> {
}
