// Stand-in for the host platform: the design-time description of a button.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Button;
import kd.bos.metadata.form.ControlAp;

public class ButtonAp extends ControlAp<Button> {
}
