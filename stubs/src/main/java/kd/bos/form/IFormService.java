// Stand-in for the host platform: the form service: makes a page for a show parameter and finds
// open pages by page id.
package kd.bos.form;

import java.util.Map;

public interface IFormService {
    /** Creates the page of the form to show; the returned configuration holds its "pageId". */
    Map<String, Object> createConfig(FormShowParameter parameter);

    /** The open page with that id, or null. */
    IFormView getView(String pageId);
}
