/*
 * Starts the web application from src/main/webapp in an embedded Jetty on a free localhost port,
 * with the test database URL in a system property. Each instance is one browser session with its
 * own cookie-holding HttpClient. get, post and submit each keep the last page body. submit parses
 * its form and JSF view state from that stored page, so a page holding the form must be fetched
 * first.
 */
package cz.tortalin.zw.icant;

import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

import galrirex.TestSupport;

/** The site in Jetty on localhost over a test database, and one browser session against it. */
public class Site {

    private static Server server;
    private static String base;

    public static void start(String db) throws Exception {
        System.setProperty("icant.db.url", TestSupport.URL + db);
        // Port 0 lets the system pick a free port; the real one is read back into base after
        // start.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        Configuration.ClassList classes = Configuration.ClassList.setServerDefault(server);
        // The plus configurations add JNDI environment support, so java:comp/env resources
        // declared by the web application can be looked up; annotation scanning goes before
        // jetty-web.xml processing.
        classes.addAfter("org.eclipse.jetty.webapp.FragmentConfiguration",
                "org.eclipse.jetty.plus.webapp.EnvConfiguration", "org.eclipse.jetty.plus.webapp.PlusConfiguration");
        classes.addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
                "org.eclipse.jetty.annotations.AnnotationConfiguration");
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        // The web application loads classes from the test classpath first, rather than from its
        // own WEB-INF.
        webapp.setParentLoaderPriority(true);
        // Only container classpath jars whose names contain jstl, taglibs or faces are scanned,
        // e.g. for tag libraries and faces configuration.
        webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/[^/]*(jstl|taglibs|faces)[^/]*\\.jar$");
        server.setHandler(webapp);
        server.start();
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
    }

    public static void stop() throws Exception {
        server.stop();
    }

    /**
     * The cookie manager keeps the session between calls, and redirects are followed, so a login's
     * faces-redirect returns the main page's body.
     */
    private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager())
            .followRedirects(HttpClient.Redirect.NORMAL).build();
    private String page = "";

    public String get(String path) throws Exception {
        page = http.send(HttpRequest.newBuilder(URI.create(base + path)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        return page;
    }

    /** Posts a plain form of the day panel: its action URL carries all it sends. */
    public String post(String path) throws Exception {
        page = http.send(HttpRequest.newBuilder(URI.create(base + path)).POST(HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        return page;
    }

    /** Posts the form of the last page that holds the button, with the given name=value fields. */
    public String submit(String path, String button, String... fields) throws Exception {
        // The tempered pattern matches the first form whose body, before its own </form>, has an
        // element named by the button; DOTALL lets it span lines, and the form id is captured.
        Matcher form = Pattern.compile("<form id=\"([^\"]+)\"(?:(?!</form>).)*name=\"" + Pattern.quote(button) + "\"",
                Pattern.DOTALL).matcher(page);
        if (!form.find()) {
            throw new AssertionError("no form with " + button + " in " + page);
        }
        Matcher state = Pattern.compile("name=\"javax.faces.ViewState\"[^>]*value=\"([^\"]+)\"").matcher(page);
        state.find();
        // The body mirrors a JSF submit: the form id as a field with itself as value, the button
        // with any value, and the view state, followed by the given fields.
        StringBuilder body = new StringBuilder(form.group(1) + "=" + form.group(1) + "&" + enc(button) + "=x&"
                + "javax.faces.ViewState=" + enc(state.group(1)));
        // Fields come as name, value pairs; an odd trailing name is ignored.
        for (int i = 0; i + 1 < fields.length; i += 2) {
            body.append('&').append(enc(fields[i])).append('=').append(enc(fields[i + 1]));
        }
        page = http.send(HttpRequest.newBuilder(URI.create(base + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        return page;
    }

    public String login(String name, String password) throws Exception {
        get("login.jsp");
        return submit("login.jsp", "login:submit", "login:name", name, "login:password", password);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
