/*
 * Stand-in for the host server's OleDateTime: the page language's date-time
 * value, a java.util.Date.
 */
package coldfusion.runtime;

import java.util.Date;

public class OleDateTime extends Date {

    public OleDateTime(Date date) {
        super(date.getTime());
    }
}
