/*
 * Tests a servlet class that takes its behavior from a map of Clojure functions keyed by method
 * name. The tests check that it works as a Jetty proxy servlet and that mapped functions replace
 * or add to that behavior. A shared backend and HttpClient start once per class, and each test
 * hosts servlet instances on fresh Jetty servers that are stopped after it. Requests go from
 * client to hosted servlet to backend, and assertions read the backend's echo to see what was
 * forwarded. Mappings are set when a servlet is built and can be changed mid-test with
 * __updateClojureFnMappings, and later requests see the change.
 */
package puppetlabs.trapperkeeper.services.webserver.jetty9_core.proxy$org.eclipse.jetty.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import clojure.java.api.Clojure;
import clojure.lang.AFn;
import clojure.lang.IPersistentMap;
import clojure.lang.PersistentHashMap;
import clojure.lang.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpProxy;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.api.Result;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Hosts the servlet in a real Jetty server in front of a backend on loopback that echoes what
 * reached it: the method and target on the first line, the headers in lower case, a blank line,
 * then the body. The backend answers 203 with the header X-Backend, and /slow answers after a
 * second.
 */
public class ProxyServletTest {
    /**
     * Shared by every test and stopped only in stopBackendAndClient.
     */
    private static Server backendServer;
    /**
     * Backend base URI with the trailing slash removed, so a path such as "/slow" can be appended
     * directly.
     */
    private static String backend;
    private static HttpClient client;
    /**
     * JUnit makes a new instance for each test, so this list holds only the current test's
     * servers, which stopServers stops.
     */
    private final List<Server> servers = new ArrayList<>();

    /** Relays each request's path and query to the backend. */
    private static final AFn REWRITE = fn(a -> backend + pathAndQuery((HttpServletRequest) a[1]));

    /**
     * Rebuilds the request target and adds "?query" only when a query exists, so "/a/b" with "x=1"
     * gives "/a/b?x=1" and no query gives "/a/b" with no trailing "?".
     */
    static String pathAndQuery(HttpServletRequest request) {
        String query = request.getQueryString();
        return request.getRequestURI() + (query == null ? "" : "?" + query);
    }

    /**
     * Lambda shape that may throw checked exceptions, which AFn's invoke methods cannot declare.
     */
    interface Body {
        Object call(Object[] args) throws Exception;
    }

    /** A Clojure function of the arities the servlet uses; args[0] is the servlet. */
    static AFn fn(Body body) {
        return new AFn() {
            // Packs every arity into one array so a single body serves them all; the index of each
            // argument follows the order the servlet passes them.
            private Object run(Object... args) {
                try {
                    return body.call(args);
                } catch (Exception thrown) {
                    // Rethrows the checked exception itself, unwrapped, which lets the doGet check
                    // assertSame on the mapped IOException.
                    throw Util.sneakyThrow(thrown);
                }
            }

            // Only arities 1 to 5 and 8 are overridden; a call with 6 or 7 arguments reaches AFn's
            // own invoke, which reports a wrong arity.
            public Object invoke(Object a) { return run(a); }
            public Object invoke(Object a, Object b) { return run(a, b); }
            public Object invoke(Object a, Object b, Object c) { return run(a, b, c); }
            public Object invoke(Object a, Object b, Object c, Object d) { return run(a, b, c, d); }
            public Object invoke(Object a, Object b, Object c, Object d, Object e) { return run(a, b, c, d, e); }
            public Object invoke(Object a, Object b, Object c, Object d, Object e, Object f, Object g, Object h) {
                return run(a, b, c, d, e, f, g, h);
            }
        };
    }

    /**
     * Arguments alternate method name and fn, paired into one map; a call with no arguments gives
     * a servlet with no mappings, which the tests use to get superclass behavior.
     */
    static ProxyServlet$ff19274a servlet(Object... keysAndFns) {
        ProxyServlet$ff19274a servlet = new ProxyServlet$ff19274a();
        servlet.__initClojureFnMappings(PersistentHashMap.create(keysAndFns));
        return servlet;
    }

    /** Starts a Jetty server on a free loopback port with the servlet at "/*". */
    private Server host(ProxyServlet$ff19274a servlet, String... initParameters) throws Exception {
        // Port 0 lets the OS choose a free port; server.getURI later reports the bound one.
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        // Recorded before start so stopServers stops it even if start fails.
        servers.add(server);
        ServletHolder holder = new ServletHolder(servlet);
        // Parameters alternate name and value; an odd count makes initParameters[i + 1] throw.
        for (int i = 0; i < initParameters.length; i += 2) {
            holder.setInitParameter(initParameters[i], initParameters[i + 1]);
        }
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(holder, "/*");
        server.setHandler(context);
        server.start();
        return server;
    }

    /** A request from the shared client to the server, with the client header X-Client. */
    private static Request request(Server server, String target) {
        // X-Client lets tests see whether the servlet copied client headers to the backend.
        return client.newRequest(server.getURI().resolve(target)).header("X-Client", "c");
    }

    @BeforeClass
    public static void startBackendAndClient() throws Exception {
        backendServer = new Server(new InetSocketAddress("127.0.0.1", 0));
        backendServer.setHandler(new AbstractHandler() {
            @Override
            public void handle(String target, org.eclipse.jetty.server.Request base, HttpServletRequest request,
                               HttpServletResponse response) throws IOException {
                // Marks the request handled so Jetty does not add its own response after this
                // handler.
                base.setHandled(true);
                if (target.equals("/slow")) {
                    try {
                        // One second is longer than the 200 ms timeouts the tests set, so "/slow"
                        // through the servlet ends in 504.
                        Thread.sleep(1000);
                    } catch (InterruptedException interrupted) {
                        // When interrupted, the handler returns without writing an echo.
                        return;
                    }
                }
                StringBuilder echo = new StringBuilder(request.getMethod() + " " + pathAndQuery(request) + "\n");
                for (String name : Collections.list(request.getHeaderNames())) {
                    // Header names are lower-cased so assertions need not follow the client's
                    // case; the hooks test upper-cases the whole echo and so checks upper-case
                    // names.
                    echo.append(name.toLowerCase()).append(": ").append(request.getHeader(name)).append('\n');
                }
                // The body follows the blank line, so a request with no body yields an echo ending
                // in "\n\n".
                echo.append('\n').append(IO.toString(request.getInputStream()));
                // 203 is a status the servlet does not produce itself, so seeing it shows the
                // backend's answer was relayed.
                response.setStatus(203);
                response.setHeader("X-Backend", "yes");
                response.getWriter().write(echo.toString());
            }
        });
        backendServer.start();
        // Removing the trailing slash keeps a single slash when paths are appended.
        backend = backendServer.getURI().toString().replaceAll("/$", "");
        client = new HttpClient();
        client.start();
    }

    @AfterClass
    public static void stopBackendAndClient() throws Exception {
        // The client is stopped before the backend it talks to.
        client.stop();
        backendServer.stop();
    }

    @After
    public void stopServers() throws Exception {
        for (Server server : servers) {
            server.stop();
        }
    }

    @Test
    public void clojureProxyYieldsThisClassAndManagesItsMappings() throws Exception {
        // Evaluates a proxy form over ProxyServlet in this namespace; the next line checks that
        // the object it yields is of this class.
        Object servlet = Clojure.var("clojure.core", "load-string").invoke(
            "(ns puppetlabs.trapperkeeper.services.webserver.jetty9-core)\n"
            + "(proxy [org.eclipse.jetty.proxy.ProxyServlet] []\n"
            + "  (getServletInfo [] \"info\")\n"
            + "  (toString [] (str \"wrapped \" (proxy-super toString))))");
        assertSame(ProxyServlet$ff19274a.class, servlet.getClass());
        ProxyServlet$ff19274a proxy = (ProxyServlet$ff19274a) servlet;
        // Class name plus "@" is the prefix that Object.toString gives, so "wrapped " before it
        // shows proxy-super reached the superclass.
        String plain = ProxyServlet$ff19274a.class.getName() + "@";
        assertEquals("info", proxy.getServletInfo());
        assertTrue(proxy.toString(), proxy.toString().startsWith("wrapped " + plain));

        // Mapping getServletInfo to null removes it, so the call falls to the superclass, which
        // answers "", while the toString mapping stays.
        Clojure.var("clojure.core", "update-proxy").invoke(proxy, PersistentHashMap.create("getServletInfo", null));
        assertEquals("", proxy.getServletInfo());
        assertTrue(proxy.toString().startsWith("wrapped "));
        IPersistentMap mappings = (IPersistentMap) Clojure.var("clojure.core", "proxy-mappings").invoke(proxy);
        assertTrue(mappings.containsKey("toString") && mappings.containsKey("getServletInfo"));

        // init-proxy replaces the whole map, so the toString mapping is gone and toString goes
        // back to the plain prefix.
        Clojure.var("clojure.core", "init-proxy").invoke(proxy, PersistentHashMap.create("getServletInfo", fn(a -> "again")));
        assertEquals("again", proxy.getServletInfo());
        assertTrue(proxy.toString().startsWith(plain));
    }

    @Test
    public void reverseProxyRelaysEachMethodWithItsBodyAndHeaders() throws Exception {
        Server proxy = host(servlet("rewriteTarget", REWRITE));
        for (String method : new String[] {"GET", "POST", "PUT", "DELETE", "HEAD"}) {
            Request request = request(proxy, "/a/b?x=1").method(method);
            // Only POST and PUT get a body; GET and DELETE must then echo an empty body.
            boolean withBody = method.startsWith("P");
            if (withBody) {
                request.content(new StringContentProvider(method + " body"));
            }
            ContentResponse response = request.send();
            assertEquals(method, 203, response.getStatus());
            assertEquals(method, "yes", response.getHeaders().get("X-Backend"));
            // HEAD answers with no content, so only its status and header are checked.
            if (!method.equals("HEAD")) {
                String echo = response.getContentAsString();
                assertTrue(echo, echo.startsWith(method + " /a/b?x=1\n"));
                // The client header is kept, a Via header is added, and X-Forwarded-For names the
                // loopback client.
                assertTrue(echo, echo.contains("\nx-client: c\n") && echo.contains("\nvia: 1.1 ")
                    && echo.contains("\nx-forwarded-for: 127.0.0.1\n"));
                assertEquals(echo, withBody, echo.endsWith("\n\n" + method + " body"));
            }
        }
    }

    @Test
    public void forwardProxyServesOnlyAllowedDestinations() throws Exception {
        // Whitelist and blacklist entries are host:port, so the scheme is cut from the backend
        // URI.
        String backendHost = backend.substring("http://".length());
        Server proxy = host(servlet(),
            "whiteList", backendHost + ",127.0.0.1:1", "blackList", "127.0.0.1:1");
        HttpClient viaProxy = new HttpClient();
        viaProxy.getProxyConfiguration().getProxies().add(new HttpProxy("127.0.0.1", proxy.getURI().getPort()));
        viaProxy.start();
        try {
            ContentResponse served = viaProxy.GET(backend + "/f?q=1");
            assertEquals(203, served.getStatus());
            assertTrue(served.getContentAsString().startsWith("GET /f?q=1\n"));
            assertEquals("blacklisted", 403, viaProxy.GET("http://127.0.0.1:1/f").getStatus());
            assertEquals("not whitelisted", 403, viaProxy.GET("http://127.0.0.1:2/f").getStatus());
        } finally {
            viaProxy.stop();
        }
    }

    @Test
    public void failuresAnswerForbiddenBadGatewayAndGatewayTimeout() throws Exception {
        int closedPort;
        // Binds a free loopback port and closes it at the end of the block, leaving a port with no
        // listener to stand in for a down backend.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        String down = "http://127.0.0.1:" + closedPort + "/";
        ProxyServlet$ff19274a servlet = servlet("rewriteTarget", fn(a -> {
            String path = ((HttpServletRequest) a[1]).getRequestURI();
            // "/null" returns no target and gets 403, "/down" cannot connect and gets 502, and
            // other paths go to the backend, where "/slow" outlasts the 200 ms timeout and gets
            // 504.
            return path.equals("/null") ? null : path.equals("/down") ? down : backend + path;
        }));
        Server proxy = host(servlet, "timeout", "200");
        assertEquals(403, request(proxy, "/null").send().getStatus());
        assertEquals(502, request(proxy, "/down").send().getStatus());
        assertEquals(504, request(proxy, "/slow").send().getStatus());

        // The mapped proxyResponseStatus picks the status for a failure, so the same unreachable
        // target now answers 503.
        servlet.__updateClojureFnMappings(PersistentHashMap.create("proxyResponseStatus", fn(a -> 503)));
        assertEquals(503, request(proxy, "/down").send().getStatus());
    }

    @Test
    public void hooksChangeWhatTheBackendReceivesAndTheClientGets() throws Exception {
        // Receives the argument at index 3 of onProxyResponseSuccess, checked below to be the
        // backend Response.
        CompletableFuture<Object> succeeded = new CompletableFuture<>();
        // Every request is rewritten to "/hooks", and newProxyRequest appends "?new=1" to the
        // rewritten target in a[2]; addViaHeader takes its request from the last argument, and
        // filterServerResponseHeader drops X-Backend by returning null but keeps other values from
        // a[4].
        ProxyServlet$ff19274a servlet = servlet(
            "rewriteTarget", fn(a -> backend + "/hooks"),
            "newProxyRequest", fn(a -> ((ProxyServlet$ff19274a) a[0]).getHttpClient().newRequest(a[2] + "?new=1")),
            "copyRequestHeaders", fn(a -> ((Request) a[2]).header("X-Copied", "mapped")),
            "addViaHeader", fn(a -> ((Request) a[a.length - 1]).header("Via", "mapped")),
            "addXForwardedHeaders", fn(a -> ((Request) a[2]).header("X-Forwarded-For", "mapped")),
            "filterServerResponseHeader", fn(a -> "X-Backend".equals(a[3]) ? null : a[4]),
            "onResponseContent", fn(a -> {
                // Decodes only the slice at offset a[5] of length a[6], writes it upper-cased,
                // then signals the callback; upper-casing is why the assertions below look for
                // upper-case text.
                String content = new String((byte[]) a[4], (Integer) a[5], (Integer) a[6], StandardCharsets.UTF_8);
                ((HttpServletResponse) a[2]).getOutputStream().write(content.toUpperCase().getBytes(StandardCharsets.UTF_8));
                ((Callback) a[7]).succeeded();
                return null;
            }),
            "onProxyResponseSuccess", fn(a -> {
                // The mapped hook records the response and completes the request's async context
                // itself.
                succeeded.complete(a[3]);
                ((HttpServletRequest) a[1]).getAsyncContext().complete();
                return null;
            }));
        Server proxy = host(servlet);

        ContentResponse response = request(proxy, "/client").send();
        String echo = response.getContentAsString();
        assertEquals(203, response.getStatus());
        assertTrue(echo, echo.startsWith("GET /HOOKS?NEW=1\n") && echo.contains("\nX-COPIED: MAPPED\n")
            && echo.contains("\nVIA: MAPPED\n") && echo.contains("\nX-FORWARDED-FOR: MAPPED\n"));
        // copyRequestHeaders is replaced by a fn that adds only X-Copied, so X-Client never
        // reaches the backend.
        assertFalse(echo, echo.contains("X-CLIENT"));
        // The filter's null dropped X-Backend from what the client gets.
        assertNull(response.getHeaders().get("X-Backend"));
        assertTrue(succeeded.get(5, TimeUnit.SECONDS) instanceof Response);

        // With addProxyHeaders mapped, the mapped addViaHeader no longer runs, so no Via reaches
        // the backend; the other mappings stay in place.
        servlet.__updateClojureFnMappings(PersistentHashMap.create(
            "addProxyHeaders", fn(a -> ((Request) a[2]).header("X-Proxy", "mapped")),
            "onServerResponseHeaders", fn(a -> {
                ((HttpServletResponse) a[2]).setHeader("X-Hooked", "yes");
                return null;
            })));
        response = request(proxy, "/client").send();
        echo = response.getContentAsString();
        assertTrue(echo, echo.contains("\nX-PROXY: MAPPED\n") && !echo.contains("VIA:"));
        assertEquals("yes", response.getHeaders().get("X-Hooked"));

        // The mapped listener ignores the backend content and writes its own status and body;
        // "listened to 203" shows the backend's status reached it.
        servlet.__updateClojureFnMappings(PersistentHashMap.create("newProxyResponseListener", fn(a -> {
            HttpServletRequest request = (HttpServletRequest) a[1];
            HttpServletResponse clientResponse = (HttpServletResponse) a[2];
            return new Response.Listener.Adapter() {
                @Override
                public void onComplete(Result result) {
                    try {
                        clientResponse.setStatus(202);
                        clientResponse.getWriter().write("listened to " + result.getResponse().getStatus());
                    } catch (IOException failed) {
                        throw new RuntimeException(failed);
                    }
                    request.getAsyncContext().complete();
                }
            };
        })));
        response = request(proxy, "/client").send();
        assertEquals(202, response.getStatus());
        assertEquals("listened to 203", response.getContentAsString());
    }

    @Test
    public void initReadsParametersAndTheLifeCycleManagesTheClient() throws Exception {
        // Captures the client that the newHttpClient mapping builds so the test can check the
        // servlet uses that same instance.
        AtomicReference<HttpClient> made = new AtomicReference<>();
        ProxyServlet$ff19274a servlet = servlet("rewriteTarget", REWRITE, "newHttpClient", fn(a -> {
            made.set(new HttpClient());
            return made.get();
        }));
        // timeout, maxThreads, hostHeader and viaHost are init parameters the servlet reads when
        // the server starts it.
        Server proxy = host(servlet, "timeout", "60000", "maxThreads", "7", "hostHeader", "backend.test", "viaHost", "relay");
        HttpClient httpClient = servlet.getHttpClient();
        assertSame(made.get(), httpClient);
        assertTrue(httpClient.isStarted());
        // The maxThreads value 7 appears on the client's QueuedThreadPool.
        assertEquals(7, ((QueuedThreadPool) httpClient.getExecutor()).getMaxThreads());
        String echo = request(proxy, "/x").send().getContentAsString();
        // hostHeader replaces the forwarded Host, and viaHost is the name used in the Via header.
        assertTrue(echo, echo.contains("\nhost: backend.test\n") && echo.contains("\nvia: 1.1 relay\n"));

        // A timeout set after init still applies, so "/slow" now ends in 504.
        servlet.setTimeout(200);
        assertEquals(504, request(proxy, "/slow").send().getStatus());

        // Stopping the server stops the servlet, which the next line shows also stops its client.
        proxy.stop();
        assertTrue(httpClient.isStopped());
    }

    @Test
    public void servletAndObjectMethodsAnswerThroughTheMapOrTheSuperclass() throws Exception {
        // Records each log call's argument count, servlet included: log(msg) gives 2 and log(msg,
        // throwable) gives 3.
        List<Integer> logged = new ArrayList<>();
        IOException checked = new IOException("mapped");
        // The service mapping answers every HTTP request, so doGet is reached only by calling it
        // directly; service reads the init parameter through the servlet in a[0].
        ProxyServlet$ff19274a servlet = servlet(
            "hashCode", fn(a -> 42),
            "equals", fn(a -> Boolean.TRUE),
            "log", fn(a -> logged.add(a.length)),
            "getLastModified", fn(a -> 7L),
            "doGet", fn(a -> { throw checked; }),
            "service", fn(a -> {
                ((HttpServletResponse) a[2]).getWriter().write("serviced " + ((ProxyServlet$ff19274a) a[0]).getInitParameter("p"));
                return null;
            }));
        Server server = host(servlet, "p", "v");
        assertEquals("serviced v", request(server, "/any").send().getContentAsString());
        assertEquals(42, servlet.hashCode());
        assertTrue(servlet.equals("other"));
        servlet.log("one");
        servlet.log("two", new Exception());
        assertEquals(Arrays.asList(2, 3), logged);
        assertEquals(7L, servlet.getLastModified(null));
        try {
            servlet.doGet(null, null);
            fail();
        } catch (Exception thrown) {
            assertSame(checked, thrown);
        }

        // With no mappings, equals falls back to the superclass and clone is refused with
        // CloneNotSupportedException.
        ProxyServlet$ff19274a plain = servlet();
        assertFalse(plain.equals(servlet));
        try {
            plain.clone();
            fail();
        } catch (Exception thrown) {
            assertTrue(thrown.toString(), thrown instanceof CloneNotSupportedException);
        }
    }

    @Test
    public void serializationIsRefusedNamingTheClass() throws Exception {
        // Writing the servlet is refused with NotSerializableException, whose message is the class
        // name.
        try (ObjectOutputStream out = new ObjectOutputStream(new ByteArrayOutputStream())) {
            out.writeObject(servlet());
            fail();
        } catch (NotSerializableException refused) {
            assertEquals(ProxyServlet$ff19274a.class.getName(), refused.getMessage());
        }
    }
}
