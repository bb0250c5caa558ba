/*
 * Struts action that passes the request's name parameter to FrameworksApplication.lookup and
 * prints the result as the response body, returning NONE so that no result view is rendered.
 */
package testapp.frameworks;

import com.opensymphony.xwork2.Action;
import org.apache.struts2.ServletActionContext;

/** The Struts action: looks up the name parameter. */
public class StrutsLookupAction implements Action {

    @Override
    public String execute() throws Exception {
        String name = ServletActionContext.getRequest().getParameter("name");
        ServletActionContext.getResponse().getWriter().print(FrameworksApplication.lookup(name));
        return NONE;
    }
}
