/*
 * Stand-in for the host server's VFSFileFactory. The host also serves virtual
 * file systems (paths with a scheme such as ram://); this stand-in opens local files only.
 */
package coldfusion.vfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class VFSFileFactory {

    private VFSFileFactory() {
    }

    /** True for a path in a virtual file system, which names its scheme. */
    public static boolean checkIfVFile(String path) {
        return path != null && path.matches("^[A-Za-z][A-Za-z0-9+.-]+://.*");
    }

    public static File getFileObject(String path) {
        return new File(path);
    }

    public static InputStream getInputStream(String path) throws FileNotFoundException {
        return new FileInputStream(getFileObject(path));
    }

    public static InputStream getInputStream(File file) throws FileNotFoundException {
        return new FileInputStream(file);
    }

    public static OutputStream getOutputStream(File file) throws FileNotFoundException {
        return new FileOutputStream(file);
    }

    public static OutputStream getOutputStream(String path) throws FileNotFoundException {
        return getOutputStream(path, false);
    }

    public static OutputStream getOutputStream(String path, boolean append) throws FileNotFoundException {
        return new FileOutputStream(getFileObject(path), append);
    }
}
