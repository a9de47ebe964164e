// Stand-in for the host platform: the design-time description of a tab page.
package kd.bos.metadata.form.container;

import kd.bos.form.container.TabPage;
import kd.bos.metadata.form.ContainerAp;

public class TabPageAp extends ContainerAp<TabPage> {
}
