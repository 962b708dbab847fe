/*
 * Stand-in for the host server's FusionContext: the context of the request that
 * the current thread serves, with its page context and hidden scope.
 */
package coldfusion.filter;

import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Scope;

public class FusionContext implements Cloneable {

    private static final ThreadLocal<FusionContext> CURRENT = new ThreadLocal<>();

    public NeoPageContext pageContext;
    public Scope hiddenScope = new Scope();
    private boolean asyncThread;

    public static FusionContext getCurrent() {
        return CURRENT.get();
    }

    public static void setCurrent(FusionContext context) {
        CURRENT.set(context);
    }

    public void setAsyncThread(boolean asyncThread) {
        this.asyncThread = asyncThread;
    }

    public boolean isAsyncThread() {
        return asyncThread;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
