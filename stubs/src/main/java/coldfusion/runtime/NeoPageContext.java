/*
 * Stand-in for the host server's NeoPageContext: the page context of one
 * request. Its attributes are the page's variables, held per JSP scope (the page scope is the
 * variables scope). It runs no servlet: the members that only a servlet container serves, and
 * that nothing here calls, throw UnsupportedOperationException.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;

import jakarta.el.ELContext;
import jakarta.servlet.Servlet;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.jsp.JspWriter;
import jakarta.servlet.jsp.PageContext;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class NeoPageContext extends PageContext implements Cloneable {

    private Map<Integer, Scope> scopes = new HashMap<>();
    private CFPage page;
    private FusionContext fusionContext;

    public NeoPageContext() {
        for (int scope = PAGE_SCOPE; scope <= APPLICATION_SCOPE; scope++) scopes.put(scope, new Scope());
    }

    private Scope scope(int scope) {
        Scope found = scopes.get(scope);
        if (found == null) throw new IllegalArgumentException("No scope " + scope);
        return found;
    }

    public Scope getVariableScope() {
        return scope(PAGE_SCOPE);
    }

    /** Makes page the page that this context runs, with variables as its variables scope. */
    public void initializeWith(CFPage page, NeoPageContext context, Scope variables) {
        this.page = page;
        page.pageContext = context;
        scopes.put(PAGE_SCOPE, variables);
    }

    @Override
    public Object getPage() {
        return page;
    }

    public void setPage(CFPage page) {
        this.page = page;
    }

    public FusionContext getFusionContext() {
        return fusionContext;
    }

    public void setFusionContext(FusionContext fusionContext) {
        this.fusionContext = fusionContext;
    }

    /** A copy with its own scopes, holding the same variables. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        NeoPageContext copy = (NeoPageContext) super.clone();
        copy.scopes = new HashMap<>();
        scopes.forEach((key, value) -> copy.scopes.put(key, (Scope) value.clone()));
        return copy;
    }

    @Override
    public void setAttribute(String name, Object value) {
        setAttribute(name, value, PAGE_SCOPE);
    }

    @Override
    public void setAttribute(String name, Object value, int scope) {
        if (value == null) removeAttribute(name, scope);
        else scope(scope).put(name, value);
    }

    @Override
    public Object getAttribute(String name) {
        return getAttribute(name, PAGE_SCOPE);
    }

    @Override
    public Object getAttribute(String name, int scope) {
        return scope(scope).get(name);
    }

    @Override
    public Object findAttribute(String name) {
        int scope = getAttributesScope(name);
        return scope == 0 ? null : getAttribute(name, scope);
    }

    @Override
    public void removeAttribute(String name) {
        scopes.values().forEach(scope -> scope.remove(name));
    }

    @Override
    public void removeAttribute(String name, int scope) {
        scope(scope).remove(name);
    }

    @Override
    public int getAttributesScope(String name) {
        for (int scope = PAGE_SCOPE; scope <= APPLICATION_SCOPE; scope++) {
            if (scope(scope).containsKey(name)) return scope;
        }
        return 0;
    }

    @Override
    public Enumeration<String> getAttributeNamesInScope(int scope) {
        return Collections.enumeration(scope(scope).keySet());
    }

    /**
     * A servlet container's PageContext sets itself up in initialize and gives the session,
     * request, response, config, context, writer and EL objects from the getters below. This stub
     * throws UnsupportedOperationException from each of them instead. It also throws from
     * getException, which in JSP gives null on a page that is not an error page.
     */
    @Override
    public void initialize(Servlet servlet, ServletRequest request, ServletResponse response, String errorPageURL,
            boolean needsSession, int bufferSize, boolean autoFlush) {
        throw new UnsupportedOperationException("initialize");
    }

    @Override
    public void release() {
        scopes.values().forEach(Scope::clear);
    }

    @Override
    public HttpSession getSession() {
        throw new UnsupportedOperationException("getSession");
    }

    @Override
    public ServletRequest getRequest() {
        throw new UnsupportedOperationException("getRequest");
    }

    @Override
    public ServletResponse getResponse() {
        throw new UnsupportedOperationException("getResponse");
    }

    @Override
    public Exception getException() {
        throw new UnsupportedOperationException("getException");
    }

    @Override
    public ServletConfig getServletConfig() {
        throw new UnsupportedOperationException("getServletConfig");
    }

    @Override
    public ServletContext getServletContext() {
        throw new UnsupportedOperationException("getServletContext");
    }

    @Override
    public void forward(String relativeUrlPath) {
        throw new UnsupportedOperationException("forward");
    }

    @Override
    public void include(String relativeUrlPath) {
        throw new UnsupportedOperationException("include");
    }

    @Override
    public void include(String relativeUrlPath, boolean flush) {
        throw new UnsupportedOperationException("include");
    }

    @Override
    public void handlePageException(Exception e) {
        throw new UnsupportedOperationException("handlePageException");
    }

    @Override
    public void handlePageException(Throwable t) {
        throw new UnsupportedOperationException("handlePageException");
    }

    @Override
    public JspWriter getOut() {
        throw new UnsupportedOperationException("getOut");
    }

    @Override
    @SuppressWarnings("deprecation")
    public jakarta.servlet.jsp.el.ExpressionEvaluator getExpressionEvaluator() {
        throw new UnsupportedOperationException("getExpressionEvaluator");
    }

    @Override
    @SuppressWarnings("deprecation")
    public jakarta.servlet.jsp.el.VariableResolver getVariableResolver() {
        throw new UnsupportedOperationException("getVariableResolver");
    }

    @Override
    public ELContext getELContext() {
        throw new UnsupportedOperationException("getELContext");
    }
}
