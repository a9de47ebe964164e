// Stand-in for the host platform: the designed layout of a form, read from the resource
// forms/<key>.form that the project ships (key: the form id, or "<bill>_list" for a bill's list).
// "fields" declares the form's entity, "grid" and "decimals" give the entry grid's columns as form
// metadata, and "controls" lists key:Type or key:Type(arg|arg): a Tab's pages, a BasedataEdit's or
// BillList's entity.
package kd.bos.form;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryFieldAp;

public final class FormLayout {
    private static final Map<String, Properties> LAYOUTS = new ConcurrentHashMap<>();
    private static final Properties NONE = new Properties();

    private FormLayout() {
    }

    private static Properties layout(String key) {
        return key == null ? NONE : LAYOUTS.computeIfAbsent(key.toLowerCase(), k -> {
            try (InputStream in = FormLayout.class.getClassLoader().getResourceAsStream("forms/" + k + ".form")) {
                if (in == null) {
                    return NONE;
                }
                Properties properties = new Properties();
                properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                return properties;
            } catch (IOException e) {
                throw new IllegalStateException("layout of " + k + " can't be read", e);
            }
        });
    }

    /** The field declaration of the form's entity, or null. */
    public static String fields(String key) {
        return layout(key).getProperty("fields");
    }

    /** The entry grid's columns as form metadata, or null when the layout has no grid. */
    public static FormMetadata metadata(String key) {
        String grid = layout(key).getProperty("grid");
        if (grid == null) {
            return null;
        }
        FormMetadata form = new FormMetadata();
        form.setKey(key);
        String entryKey = grid.substring(0, grid.indexOf('(')).trim();
        ControlAp<EntryGrid> gridAp = new ControlAp<>();
        gridAp.setId(entryKey + "_id");
        gridAp.setKey(entryKey);
        form.getItems().add(gridAp);
        List<String> decimals = Arrays.asList(layout(key).getProperty("decimals", "").split(","));
        for (String column : grid.substring(grid.indexOf('(') + 1, grid.lastIndexOf(')')).split(",")) {
            EntryFieldAp field = new EntryFieldAp();
            field.setKey(column.trim());
            field.setParentId(gridAp.getId());
            field.setField(decimals.contains(column.trim()) ? new DecimalField() : new Field<>());
            form.getItems().add(field);
        }
        return form;
    }

    /** Adds the layout's controls to the view. */
    public static void addControls(FormView view, String key) {
        String controls = layout(key).getProperty("controls");
        if (controls == null) {
            return;
        }
        for (String item : controls.split(",")) {
            String[] parts = item.trim().split(":");
            String type = parts[1];
            String[] args = type.contains("(") ? type.substring(type.indexOf('(') + 1, type.length() - 1).split("\\|") : new String[0];
            view.addControl(control(parts[0], type.contains("(") ? type.substring(0, type.indexOf('(')) : type, args));
        }
    }

    private static Control control(String key, String type, String[] args) {
        switch (type) {
            case "Tab":
                Tab tab = new Tab(key);
                for (String page : args) {
                    tab.addTabPage(page);
                }
                return tab;
            case "BillList":
                return new BillList(key, args.length > 0 ? args[0] : null);
            case "BasedataEdit":
                return new BasedataEdit(key, args[0]);
            case "EntryGrid":
                return new EntryGrid(key);
            case "Toolbar":
                return new Toolbar(key);
            case "Button":
                return new Button(key);
            case "Label":
                return new Label(key);
            default:
                throw new IllegalArgumentException("control type not known: " + type);
        }
    }
}
