/*
 * A Spring REST controller under /rest whose handlers return their text argument inside markup, a
 * constant or a fixed word. client builds the Jersey application's URL from
 * FrameworksApplication.port and fetches it with one of four HTTP clients. It passes the body to
 * FrameworksApplication.lookup and answers "done" when the lookup result is non-empty.
 */
package testapp.frameworks;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.glassfish.jersey.apache.connector.ApacheConnectorProvider;
import org.glassfish.jersey.client.ClientConfig;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.Response;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The Spring application's REST controller. Its client endpoint reads a body from the Jersey
 * application with RestTemplate, Apache HttpClient or the JAX-RS client and looks it up, or the
 * status of its echo through HttpURLConnection.
 */
@RestController
@RequestMapping("/rest")
public class ShopController {

    @GetMapping("/echo")
    public String echo(@RequestParam("text") String text) {
        // The argument reaches the returned body, so the return value carries the request text.
        return "<p>" + text + "</p>";
    }

    @GetMapping("/filtered")
    public String filtered(Filter filter, @RequestParam("text") String text) {
        return "<p>" + text + "</p>";
    }

    @GetMapping("/constant")
    public String constant(@RequestParam("text") String text) {
        // text is never used; only the literal is returned.
        return "<p>constant</p>";
    }

    @GetMapping("/admin")
    public String admin() {
        return "admin";
    }

    @GetMapping("/client")
    public String client(@RequestParam("kind") String kind) throws Exception {
        // Reads the port the application was started on; the Jersey application is served by the
        // same Tomcat.
        String url = "http://localhost:" + FrameworksApplication.port + "/jersey/api/shop/name";
        String body;
        if (kind.equals("resttemplate")) {
            // RestTemplate uses Apache HttpComponents as its transport here.
            body = new RestTemplate(new HttpComponentsClientHttpRequestFactory()).getForObject(url, String.class);
        } else if (kind.equals("httpclient")) {
            try (CloseableHttpClient client = HttpClients.createDefault()) {
                // try-with-resources closes the client only after the entity has been read into a
                // string.
                body = EntityUtils.toString(client.execute(new HttpGet(url)).getEntity());
            }
        } else if (kind.equals("urlconnection")) {
            // "name" occurs once in the URL, so ".../shop/name" becomes ".../shop/echo"; only the
            // response code is read, and it becomes the body as a decimal string.
            body = String.valueOf(((HttpURLConnection) new URL(url.replace("name", "echo")).openConnection()).getResponseCode());
        } else {
            // Taken for "jaxrs" and for any other kind that matches none of the branches above.
            Response response = ClientBuilder.newClient(new ClientConfig().connectorProvider(new ApacheConnectorProvider())).target(url).request().get();
            body = response.readEntity(String.class);
        }
        return FrameworksApplication.lookup(body).length() > 0 ? "done" : "";
    }

    /** A handler argument that JSON leaves partly unread: it is not tainted as a whole. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Filter {
    }
}
