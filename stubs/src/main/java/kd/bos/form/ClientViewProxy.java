// Stand-in for the host platform: records the client actions a form queued, for reading back.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

public class ClientViewProxy implements IClientViewProxy {
    /** One queued action: its name and parameter. */
    public static final class Action {
        private final String name;
        private final Object param;

        Action(String name, Object param) {
            this.name = name;
            this.param = param;
        }

        public String getName() {
            return name;
        }

        public Object getParam() {
            return param;
        }

        @Override
        public String toString() {
            return name + " " + param;
        }
    }

    private final List<Action> actions = new ArrayList<>();

    @Override
    public void addAction(String actionName, Object param) {
        actions.add(new Action(actionName, param));
    }

    public List<Action> getActions() {
        return actions;
    }
}
