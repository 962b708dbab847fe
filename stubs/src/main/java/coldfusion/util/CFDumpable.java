/*
 * Stand-in for the host server's CFDumpable: an object that the page's dump shows
 * through its label and metadata.
 */
package coldfusion.util;

public interface CFDumpable {

    Object getMetadata();

    String getLabel();
}
