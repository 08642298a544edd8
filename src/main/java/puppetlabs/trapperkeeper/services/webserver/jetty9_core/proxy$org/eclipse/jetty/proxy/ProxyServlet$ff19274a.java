/*
 * Subclasses Jetty's ProxyServlet so that nearly each overridable method can be replaced at
 * runtime by a Clojure function held in a shared map. Each such method reads the map, looks up a
 * function under a string key equal to its own name, and calls it with the servlet itself followed
 * by the original arguments; with no function under the key it runs the inherited behavior
 * instead. Primitive arguments are boxed going into a function and results are cast or unboxed
 * coming back. The map is installed and merged through the IProxy methods, and serialization is
 * refused in both directions.
 */
package puppetlabs.trapperkeeper.services.webserver.jetty9_core.proxy$org.eclipse.jetty.proxy;

import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.IProxy;
import clojure.lang.Numbers;
import clojure.lang.RT;

import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentProvider;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.proxy.ProxyServlet;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.log.Logger;

/**
 * Until __initClojureFnMappings has run, the map field is null, so the IProxy accessors and every
 * lookup below depend on that call happening first.
 */
public class ProxyServlet$ff19274a
    extends ProxyServlet
    implements IProxy {
    /**
     * Volatile so that a map installed or merged on one thread is seen by request threads; each
     * method reads the field once per call, so a replacement affects only calls that start after
     * it.
     */
    private volatile IPersistentMap clojureFnMap;

    /**
     * Java serialization calls this hook, which refuses by throwing NotSerializableException
     * carrying the class name, so an instance can never be written out.
     */
    private void writeObject(ObjectOutputStream stream) {
        try {
            throw new NotSerializableException(
                "puppetlabs.trapperkeeper.services.webserver.jetty9_core.proxy$org.eclipse.jetty.proxy.ProxyServlet$ff19274a"
            );
        } catch (Throwable thrown) {
            // The exception thrown just above lands here and is passed to rethrow, which lets the
            // checked NotSerializableException leave a method whose signature declares no checked
            // exceptions.
            throw rethrow(thrown);
        }
    }

    /**
     * Mirror of writeObject for deserialization: any attempt to read an instance of this class
     * back from a stream fails with NotSerializableException.
     */
    private void readObject(ObjectInputStream stream) {
        try {
            throw new NotSerializableException(
                "puppetlabs.trapperkeeper.services.webserver.jetty9_core.proxy$org.eclipse.jetty.proxy.ProxyServlet$ff19274a"
            );
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Replaces the whole map; entries from an earlier map are dropped, unlike
     * __updateClojureFnMappings, which keeps them.
     */
    public void __initClojureFnMappings(final IPersistentMap clojureFnMap) {
        this.clojureFnMap = clojureFnMap;
    }

    public void __updateClojureFnMappings(final IPersistentMap clojureFnMap) {
        // cons with a map argument merges its entries into the current map, with new values
        // winning on equal keys; for example {"doGet" f} merged with {"doGet" g, "log" h} yields
        // {"doGet" g, "log" h}. Needs a prior init, since cons is called on the current field
        // value.
        this.clojureFnMap = (IPersistentMap) this.clojureFnMap.cons(clojureFnMap);
    }

    /**
     * Returns the live map, so callers see exactly the functions that later lookups will use.
     */
    public IPersistentMap __getClojureFnMappings() {
        return this.clojureFnMap;
    }

    /**
     * Delegates to newMappedProxyResponseListener, so a function stored under
     * "newProxyResponseListener" also controls this method. The Response.Listener it returns also
     * serves as the CompleteListener.
     */
    public Response.Listener newProxyResponseListener(HttpServletRequest request, HttpServletResponse response) {
        return newMappedProxyResponseListener(request, response);
    }

    @Override
    public void onClientRequestFailure(HttpServletRequest request, Request proxyRequest, HttpServletResponse response, Throwable failure) {
        // RT.get yields null when the key is absent, which selects the inherited method; a stored
        // function receives this servlet first, so it can call other methods, but calling
        // onClientRequestFailure on it again would find the same function and recurse.
        IFn trap = (IFn) RT.get(this.clojureFnMap, "onClientRequestFailure");
        if (trap != null) {
            trap.invoke(this, request, proxyRequest, response, failure);
        } else {
            super.onClientRequestFailure(request, proxyRequest, response, failure);
        }
    }

    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) {
        try {
            // The key "service" is shared with the service(ServletRequest, ServletResponse)
            // overload below, so one function stored there handles both entry points and must
            // accept either argument type.
            IFn trap = (IFn) RT.get(this.clojureFnMap, "service");
            if (trap != null) {
                trap.invoke(this, request, response);
            } else {
                super.service(request, response);
            }
        } catch (Throwable thrown) {
            // The superclass service declares checked servlet and I/O exceptions; rethrow passes
            // them, and anything the function throws, up unchanged without a throws clause here.
            throw rethrow(thrown);
        }
    }

    @Override
    public int proxyResponseStatus(final Throwable failure) {
        IFn trap = (IFn) RT.get(this.clojureFnMap, "proxyResponseStatus");
        // The result goes through Number.intValue, so a function may return any numeric type; a
        // Long 502 becomes int 502, while a non-number or nil makes the cast or unboxing throw.
        return trap != null
            ? ((Number) trap.invoke(this, failure)).intValue()
            : super.proxyResponseStatus(failure);
    }

    @Override
    public void doOptions(HttpServletRequest request, HttpServletResponse response) {
        try {
            IFn trap = (IFn) RT.get(this.clojureFnMap, "doOptions");
            if (trap != null) {
                trap.invoke(this, request, response);
            } else {
                super.doOptions(request, response);
            }
        } catch (Throwable thrown) {
            // Same pass-through as in service: the checked exceptions of doOptions escape
            // unwrapped.
            throw rethrow(thrown);
        }
    }

    @Override
    public void addViaHeader(Request proxyRequest) {
        // "addViaHeader" is also the key for the two-argument overload, so the function is invoked
        // with two arguments here (servlet, proxy request) and three there.
        IFn trap = (IFn) RT.get(this.clojureFnMap, "addViaHeader");
        if (trap != null) {
            trap.invoke(this, proxyRequest);
        } else {
            super.addViaHeader(proxyRequest);
        }
    }

    @Override
    public Set findConnectionHeaders(HttpServletRequest request) {
        IFn trap = (IFn) RT.get(this.clojureFnMap, "findConnectionHeaders");
        // The cast is to raw Set, so the element type of the returned set is not checked at this
        // point.
        return trap != null ? (Set) trap.invoke(this, request)
            : super.findConnectionHeaders(request);
    }

    @Override
    public HttpClient newHttpClient() {
        IFn trap = (IFn) RT.get(this.clojureFnMap, "newHttpClient");
        // newHttpClient and createHttpClient have separate keys; a function under one does not
        // affect the other.
        return trap != null ? (HttpClient) trap.invoke(this)
            : super.newHttpClient();
    }

    public void service(ServletRequest request, ServletResponse response) {
        try {
            // Both service overloads pass three arguments, so the shared function gets the same
            // arity either way; when it is present this call never reaches the HttpServletRequest
            // overload.
            IFn trap = (IFn) RT.get(this.clojureFnMap, "service");
            if (trap != null) {
                trap.invoke(this, request, response);
            } else {
                // Without a function, HttpServlet's generic service casts to the HTTP types and
                // calls service(HttpServletRequest, HttpServletResponse), which is overridden
                // above and performs its own lookup of the same key before falling back.
                super.service(request, response);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public void log(final String message) {
        // "log" also serves log(String, Throwable), so one function is called with two arguments
        // here and three there and must accept both.
        IFn trap = (IFn) RT.get(this.clojureFnMap, "log");
        if (trap != null) {
            trap.invoke(this, message);
        } else {
            super.log(message);
        }
    }

    @Override
    public void copyRequestHeaders(HttpServletRequest request, Request proxyRequest) {
        IFn trap = (IFn) RT.get(this.clojureFnMap, "copyRequestHeaders");
        if (trap != null) {
            trap.invoke(this, request, proxyRequest);
        } else {
            super.copyRequestHeaders(request, proxyRequest);
        }
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        try {
            IFn trap = (IFn) RT.get(this.clojureFnMap, "doPost");
            if (trap != null) {
                trap.invoke(this, request, response);
            } else {
                super.doPost(request, response);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public void onResponseContent(HttpServletRequest request, HttpServletResponse response, Response proxyResponse, byte[] buffer, int offset, int length, Callback callback) {
        IFn trap = (IFn) RT.get(this.clojureFnMap, "onResponseContent");
        if (trap != null) {
            // IFn.invoke takes objects, so offset and length are boxed as Integer; the function
            // receives the same buffer array and callback objects that were passed in.
            trap.invoke(
                this,
                request,
                response,
                proxyResponse,
                buffer,
                Integer.valueOf(offset),
                Integer.valueOf(length),
                callback
            );
        } else {
            super.onResponseContent(
                request,
                response,
                proxyResponse,
                buffer,
                offset,
                length,
                callback
            );
        }
    }

    public String getInitParameter(String name) {
        IFn trap = (IFn) RT.get(this.clojureFnMap, "getInitParameter");
        // A function here must return a String or nil; any other type fails the cast.
        return trap != null ? (String) trap.invoke(this, name)
            : super.getInitParameter(name);
    }

    public HttpClient createHttpClient() {
        try {
            IFn trap = (IFn) RT.get(this.clojureFnMap, "createHttpClient");
            // The try block exists because the inherited createHttpClient declares a checked
            // exception, which rethrow lets through as is.
            return trap != null ? (HttpClient) trap.invoke(this)
                : super.createHttpClient();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public ContentProvider proxyRequestContent(HttpServletRequest request, HttpServletResponse response, Request proxyRequest) {
        try {
            IFn trap = (IFn) RT.get(this.clojureFnMap, "proxyRequestContent");
            // proxyRequestContent also declares a checked exception, so it gets the same try and
            // rethrow treatment as createHttpClient.
            return trap != null
                ? (ContentProvider) trap.invoke(this, request, response, proxyRequest)
                : super.proxyRequestContent(request, response, proxyRequest);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public void addProxyHeaders(HttpServletRequest request, Request proxyRequest) {
        IFn trap = (IFn) RT.get(this.clojureFnMap, "addProxyHeaders");
        if (trap != null) {
            trap.invoke(this, request, proxyRequest);
        } else {
            super.addProxyHeaders(request, proxyRequest);
        }
    }

    @Override
    public void doDelete(HttpServletRequest request, HttpServletResponse response) {
        try {
            IFn trap = (IFn) RT.get(this.clojureFnMap, "doDelete");
            if (trap != null) {
                trap.invoke(this, request, response);
            } else {
                super.doDelete(request, response);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public int hashCode() {
        IFn trap = (IFn) RT.get(this.clojureFnMap, "hashCode");
        // hashCode and equals are looked up under separate keys; replacing one alone leaves the
        // other on the inherited behavior, so the two should be set together to keep equal objects
        // with equal hash codes.
        return trap != null ? ((Number) trap.invoke(this)).intValue()
            : super.hashCode();
    }

    public Object clone() {
        try {
            IFn trap = (IFn) RT.get(this.clojureFnMap, "clone");
            // The function's result is returned without a cast, while a checked exception from
            // super.clone goes out through rethrow.
            return trap != null ? trap.invoke(this) : super.clone();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public void onServerResponseHeaders(HttpServletRequest request, HttpServletResponse response, Response proxyResponse) {
        IFn trap = (IFn) RT.get(this.clojureFnMap, "onServerResponseHeaders");
        if (trap != null) {
            trap.invoke(this, request, response, proxyResponse);
        } else {
            super.onServerResponseHeaders(request, response, proxyResponse);
        }
    }

    @Override
    public void doPut(HttpServletRequest request, HttpServletResponse response) {
        try {
            IFn trap = (IFn) RT.get(this.clojureFnMap, "doPut");
            if (trap != null) {
                trap.invoke(this, request, response);
            } else {
                super.doPut(request, response);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public String getServletName() {
        IFn trap = (IFn) RT.get(this.clojureFnMap, "getServletName");
        // Name, info and config getters follow the same pattern and expect a String or the
        // matching type back.
        return trap != null ? (String) trap.invoke(this)
            : super.getServletName();
    }

    @Override
    public void onProxyRewriteFailed(HttpServletRequest request, HttpServletResponse response) {
        IFn trap = (IFn) RT.get(this.clojureFnMap, "onProxyRewriteFailed");
        if (trap != null) {
            trap.invoke(this, request, response);
        } else {
            super.onProxyRewriteFailed(request, response);
        }
    }

    @Override
    public void onProxyResponseSuccess(HttpServletRequest request, HttpServletResponse response, Response proxyResponse) {
        IFn trap = (IFn) RT.get(this.clojureFnMap, "onProxyResponseSuccess");
        if (trap != null) {
            trap.invoke(this, request, response, proxyResponse);
        } else {
            super.onProxyResponseSuccess(request, response, proxyResponse);
        }
    }

    public Enumeration getInitParameterNames() {
        IFn trap = (IFn) RT.get(this.clojureFnMap, "getInitParameterNames");
        // The returned Enumeration is cast raw, so its element type is not checked here.
        return trap != null ? (Enumeration) trap.invoke(this)
            : super.getInitParameterNames();
    }

    public ServletContext getServletContext() {
        IFn trap = (IFn) RT.get(this.clojureFnMap, "getServletContext");
        return trap != null ? (ServletContext) trap.invoke(this)
            : super.getServletContext();
    }

    public void setTimeout(long value) {
        IFn trap = (IFn) RT.get(this.clojureFnMap, "setTimeout");
        if (trap != null) {
            // Numbers.num boxes the long as a Long before the function sees it.
            trap.invoke(this, Numbers.num(value));
        } else {
            super.setTimeout(value);
        }
    }

    public void log(String message, Throwable throwable) {
        IFn trap = (IFn) RT.get(this.clojureFnMap, "log");
        if (trap != null) {
            // Second arity of the shared "log" key: the function receives the servlet, the message
            // and the throwable.
            trap.invoke(this, message, throwable);
        } else {
            super.log(message, throwable);
        }
    }

    public void init() {
        try {
            // "init" is shared with init(ServletConfig). Without a function, GenericServlet's
            // init(config) stores the config and then calls this no-argument init, which looks up
            // the key again before using the inherited init.
            IFn trap = (IFn) RT.get(this.clojureFnMap, "init");
            if (trap != null) {
                trap.invoke(this);
            } else {
                super.init();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public void doTrace(HttpServletRequest request, HttpServletResponse response) {
        try {
            IFn trap = (IFn) RT.get(this.clojureFnMap, "doTrace");
            if (trap != null) {
                trap.invoke(this, request, response);
            } else {
                super.doTrace(request, response);
            }
        } catch (Throwable thrown) {
            // Checked exceptions from doTrace pass up unchanged through rethrow, as in the other
            // do methods.
            throw rethrow(thrown);
        }
    }

    public Set getWhiteListHosts() {
        IFn trap = (IFn) RT.get(this.clojureFnMap, "getWhiteListHosts");
        // Host-list getters return whatever set the function gives, cast to raw Set.
        return trap != null ? (Set) trap.invoke(this)
            : super.getWhiteListHosts();
    }

    public String filterServerResponseHeader(HttpServletRequest request, Response serverResponse, String headerName, String headerValue) {
        IFn trap = (IFn) RT.get(this.clojureFnMap, "filterServerResponseHeader");
        // All four inputs are passed through unchanged, and the function's String result, or nil,
        // is returned as the header value.
        return trap != null
            ? (String) trap.invoke(this, request, serverResponse, headerName, headerValue)
            : super.filterServerResponseHeader(request, serverResponse, headerName, headerValue);
    }

    @Override
    public void addXForwardedHeaders(HttpServletRequest request, Request proxyRequest) {
        IFn trap = (IFn) RT.get(this.clojureFnMap, "addXForwardedHeaders");
        if (trap != null) {
            trap.invoke(this, request, proxyRequest);
        } else {
            super.addXForwardedHeaders(request, proxyRequest);
        }
    }

    public Response.Listener newMappedProxyResponseListener(HttpServletRequest request, HttpServletResponse response) {
        // The key is "newProxyResponseListener", not this method's name. One function therefore
        // covers both newProxyResponseListener entry points.
        IFn trap = (IFn) RT.get(this.clojureFnMap, "newProxyResponseListener");
        // The fallback is super.newProxyResponseListener, not the method on this, because the
        // override on this delegates back here and would loop without end.
        return trap != null
            ? (Response.Listener) trap.invoke(this, request, response)
            : super.newProxyResponseListener(request, response);
    }

    @Override
    public Request newProxyRequest(HttpServletRequest request, String rewrittenTarget) {
        IFn trap = (IFn) RT.get(this.clojureFnMap, "newProxyRequest");
        // The function must return a Jetty client Request or nil; the rewritten target string is
        // passed through as given.
        return trap != null
            ? (Request) trap.invoke(this, request, rewrittenTarget)
            : super.newProxyRequest(request, rewrittenTarget);
    }

    @Override
    public void onProxyResponseFailure(HttpServletRequest request, HttpServletResponse response, Response proxyResponse, Throwable failure) {
        IFn trap = (IFn) RT.get(this.clojureFnMap, "onProxyResponseFailure");
        if (trap != null) {
            trap.invoke(this, request, response, proxyResponse, failure);
        } else {
            super.onProxyResponseFailure(request, response, proxyResponse, failure);
        }
    }

    public HttpClient getHttpClient() {
        IFn trap = (IFn) RT.get(this.clojureFnMap, "getHttpClient");
        // getHttpClient and newHttpClient are independent keys, so overriding construction does
        // not change what this getter returns.
        return trap != null ? (HttpClient) trap.invoke(this)
            : super.getHttpClient();
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        try {
            IFn trap = (IFn) RT.get(this.clojureFnMap, "doGet");
            if (trap != null) {
                trap.invoke(this, request, response);
            } else {
                super.doGet(request, response);
            }
        } catch (Throwable thrown) {
            // doGet follows the same try and rethrow form as the other do methods.
            throw rethrow(thrown);
        }
    }

    public long getTimeout() {
        IFn trap = (IFn) RT.get(this.clojureFnMap, "getTimeout");
        // Unboxed with longValue, so an Integer or Long result both work.
        return trap != null ? ((Number) trap.invoke(this)).longValue()
            : super.getTimeout();
    }

    public void destroy() {
        // destroy declares no checked exceptions, so unlike init it has no try wrapper.
        IFn trap = (IFn) RT.get(this.clojureFnMap, "destroy");
        if (trap != null) {
            trap.invoke(this);
        } else {
            super.destroy();
        }
    }

    @Override
    public boolean expects100Continue(HttpServletRequest request) {
        IFn trap = (IFn) RT.get(this.clojureFnMap, "expects100Continue");
        // The result is cast to Boolean, so the function must return true or false; nil or another
        // type makes the cast or unboxing throw.
        return trap != null
            ? ((Boolean) trap.invoke(this, request)).booleanValue()
            : super.expects100Continue(request);
    }

    public boolean equals(final Object other) {
        IFn trap = (IFn) RT.get(this.clojureFnMap, "equals");
        // The other object is passed as is, including null, and the function must return a
        // Boolean.
        return trap != null
            ? ((Boolean) trap.invoke(this, other)).booleanValue()
            : super.equals(other);
    }

    public Logger createLogger() {
        IFn trap = (IFn) RT.get(this.clojureFnMap, "createLogger");
        return trap != null ? (Logger) trap.invoke(this)
            : super.createLogger();
    }

    @Override
    public int clientRequestStatus(final Throwable failure) {
        IFn trap = (IFn) RT.get(this.clojureFnMap, "clientRequestStatus");
        // Same numeric unboxing as proxyResponseStatus: any Number result is narrowed with
        // intValue.
        return trap != null
            ? ((Number) trap.invoke(this, failure)).intValue()
            : super.clientRequestStatus(failure);
    }

    @Override
    public void sendProxyRequest(HttpServletRequest request, HttpServletResponse response, Request proxyRequest) {
        IFn trap = (IFn) RT.get(this.clojureFnMap, "sendProxyRequest");
        if (trap != null) {
            trap.invoke(this, request, response, proxyRequest);
        } else {
            super.sendProxyRequest(request, response, proxyRequest);
        }
    }

    @Override
    public void doHead(HttpServletRequest request, HttpServletResponse response) {
        try {
            IFn trap = (IFn) RT.get(this.clojureFnMap, "doHead");
            if (trap != null) {
                trap.invoke(this, request, response);
            } else {
                super.doHead(request, response);
            }
        } catch (Throwable thrown) {
            // doHead keeps the same exception pass-through as the other do methods.
            throw rethrow(thrown);
        }
    }

    @Override
    public long getLastModified(HttpServletRequest request) {
        IFn trap = (IFn) RT.get(this.clojureFnMap, "getLastModified");
        // Returned through longValue, so a function may answer with any numeric type.
        return trap != null
            ? ((Number) trap.invoke(this, request)).longValue()
            : super.getLastModified(request);
    }

    public void init(ServletConfig config) {
        try {
            IFn trap = (IFn) RT.get(this.clojureFnMap, "init");
            if (trap != null) {
                trap.invoke(this, config);
            } else {
                // When no function is stored, this call runs the inherited init(config), which in
                // turn calls the overridden no-argument init above.
                super.init(config);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public String rewriteTarget(HttpServletRequest request) {
        IFn trap = (IFn) RT.get(this.clojureFnMap, "rewriteTarget");
        // A function may return nil or another String as the target; the result is handed back
        // without checks.
        return trap != null ? (String) trap.invoke(this, request)
            : super.rewriteTarget(request);
    }

    public ServletConfig getServletConfig() {
        IFn trap = (IFn) RT.get(this.clojureFnMap, "getServletConfig");
        return trap != null ? (ServletConfig) trap.invoke(this)
            : super.getServletConfig();
    }

    public String toString() {
        IFn trap = (IFn) RT.get(this.clojureFnMap, "toString");
        // Falls back to the inherited toString when no function is stored.
        return trap != null ? (String) trap.invoke(this) : super.toString();
    }

    public String getViaHost() {
        IFn trap = (IFn) RT.get(this.clojureFnMap, "getViaHost");
        return trap != null ? (String) trap.invoke(this) : super.getViaHost();
    }

    public void sendProxyResponseError(HttpServletRequest request, HttpServletResponse response, int status) {
        IFn trap = (IFn) RT.get(this.clojureFnMap, "sendProxyResponseError");
        if (trap != null) {
            // The int status is boxed as Integer before the call.
            trap.invoke(this, request, response, Integer.valueOf(status));
        } else {
            super.sendProxyResponseError(request, response, status);
        }
    }

    public String getServletInfo() {
        IFn trap = (IFn) RT.get(this.clojureFnMap, "getServletInfo");
        return trap != null ? (String) trap.invoke(this)
            : super.getServletInfo();
    }

    public void addViaHeader(HttpServletRequest request, Request proxyRequest) {
        // Shares the "addViaHeader" key with the one-argument overload above; here the function
        // receives three arguments.
        IFn trap = (IFn) RT.get(this.clojureFnMap, "addViaHeader");
        if (trap != null) {
            trap.invoke(this, request, proxyRequest);
        } else {
            super.addViaHeader(request, proxyRequest);
        }
    }

    public int getRequestId(HttpServletRequest request) {
        IFn trap = (IFn) RT.get(this.clojureFnMap, "getRequestId");
        // Any numeric result is narrowed with intValue, so a Long that exceeds int range wraps
        // around.
        return trap != null
            ? ((Number) trap.invoke(this, request)).intValue()
            : super.getRequestId(request);
    }

    public Set getBlackListHosts() {
        IFn trap = (IFn) RT.get(this.clojureFnMap, "getBlackListHosts");
        return trap != null ? (Set) trap.invoke(this)
            : super.getBlackListHosts();
    }

    public String getHostHeader() {
        IFn trap = (IFn) RT.get(this.clojureFnMap, "getHostHeader");
        return trap != null ? (String) trap.invoke(this)
            : super.getHostHeader();
    }

    @Override
    public void onContinue(HttpServletRequest request, Request proxyRequest) {
        IFn trap = (IFn) RT.get(this.clojureFnMap, "onContinue");
        if (trap != null) {
            trap.invoke(this, request, proxyRequest);
        } else {
            super.onContinue(request, proxyRequest);
        }
    }

    @Override
    public boolean hasContent(HttpServletRequest request) {
        IFn trap = (IFn) RT.get(this.clojureFnMap, "hasContent");
        // Like expects100Continue, requires a Boolean result from the function.
        return trap != null
            ? ((Boolean) trap.invoke(this, request)).booleanValue()
            : super.hasContent(request);
    }

    public boolean validateDestination(String host, int port) {
        IFn trap = (IFn) RT.get(this.clojureFnMap, "validateDestination");
        // The port is boxed as Integer; the function must return a Boolean decision.
        return trap != null
            ? ((Boolean) trap.invoke(this, host, Integer.valueOf(port))).booleanValue()
            : super.validateDestination(host, port);
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased, so no cast check happens and the original throwable
        // is thrown unchanged. Since T has no other bound at call sites, it is inferred as
        // RuntimeException, so callers need no throws clause; the declared return type only lets
        // callers write "throw rethrow(...)" so the compiler sees the path end.
        throw (T) thrown;
    }
}
