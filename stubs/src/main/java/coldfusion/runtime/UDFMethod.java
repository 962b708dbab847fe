/*
 * Stand-in for the host server's UDFMethod: a function written on a page. The
 * host compiles its body from the page; here the body is a Java function that the caller gives.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;

import java.util.function.BiFunction;

public class UDFMethod {

    private final String name;
    private final BiFunction<CFPage, Object[], Object> body;

    public UDFMethod(String name, BiFunction<CFPage, Object[], Object> body) {
        this.name = name;
        this.body = body;
    }

    public String getName() {
        return name;
    }

    /** Runs the function on the page with the arguments and gives its result. */
    public Object invoke(Object instance, String calledName, CFPage page, Object[] args, FusionContext context) {
        return body.apply(page, args);
    }
}
