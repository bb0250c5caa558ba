/*
 * Serves three GET endpoints under /shop: one echoes its query text, one looks up a query name,
 * and one returns a fixed body for the Spring clients.
 */
package testapp.frameworks;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

/** The Jersey application's resource. */
@Path("/shop")
public class JerseyResource {

    @GET
    @Path("/echo")
    public String echo(@QueryParam("text") String text) {
        return "<p>" + text + "</p>";
    }

    @GET
    @Path("/uri/{name}")
    public String uri(@Context UriInfo uriInfo) {
        // The {name} path segment is ignored and the name comes from the query, so
        // /shop/uri/x?name=pear looks up "pear". The result is always "done" because lookup never
        // returns an empty string.
        return FrameworksApplication.lookup(uriInfo.getQueryParameters().getFirst("name")).length() > 0 ? "done" : "";
    }

    /** The body that the Spring application's clients read. */
    @GET
    @Path("/name")
    public String name() {
        return "apple";
    }
}
