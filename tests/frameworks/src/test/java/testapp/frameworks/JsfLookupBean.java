/*
 * Builds the page's price text by looking up the request's name parameter and appending a random
 * offer.
 */
package testapp.frameworks;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.RequestScoped;
import javax.faces.context.FacesContext;
import java.util.Random;

/** The JSF managed bean: looks up the name parameter and draws an offer. */
@ManagedBean(name = "lookupBean")
@RequestScoped
public class JsfLookupBean {

    public String getPrice() {
        // Null when the request has no name parameter, which lookup turns into "null: none".
        String name = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap().get("name");
        // nextInt(10) draws a number from 0 to 9.
        return FrameworksApplication.lookup(name) + ", offer " + new Random().nextInt(10);
    }
}
