/*
 * Os reads the lowercased os.name once into a single shared instance, and every platform choice
 * here rests on that value: where the downloads and application data folders are, whether the UI
 * says folder or directory, and how files and links are opened. Opening tries the Desktop API
 * first. If that is unsupported or throws, runOpener starts the platform's own opener command and
 * reports success only when that command exits with 0. findNew picks a free file name by asking
 * IoExtensionsKt.appendNumber for numbered candidates until one does not exist.
 */
package welmevia.shared.os;

import welmevia.shared.io.IoExtensionsKt;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;

/**
 * The platform's folders, words and desktop handlers.
 */
public class Os {
    private static final Os INSTANCE = new Os();

    /**
     * Lowercasing lets the prefix checks match values such as "Mac OS X". A missing property gives
     * "", which matches neither check, so the Linux-style paths and words apply.
     */
    private final String name = System.getProperty("os.name", "").toLowerCase();

    public static Os getInstance() {
        return INSTANCE;
    }

    public boolean isMac() {
        return name.startsWith("mac");
    }

    private boolean isWindows() {
        return name.startsWith("windows");
    }

    private File home() {
        return new File(System.getProperty("user.home"));
    }

    public File getDownloadDir() {
        return new File(home(), "Downloads");
    }

    /**
     * The per-user application data folder, created when missing.
     */
    public File getApplicationDataBaseDir() {
        File dir;
        // On Windows, APPDATA is used only when it is set. Without it, as on any other non-Mac
        // system, the folder is .local/share under the home folder.
        if (isMac()) dir = new File(home(), "Library/Application Support");
        else if (isWindows() && System.getenv("APPDATA") != null) dir = new File(System.getenv("APPDATA"));
        else dir = new File(home(), ".local/share");
        // The result of mkdirs is not checked, so the File is returned whether or not the folder
        // exists afterwards.
        dir.mkdirs();
        return dir;
    }

    public String getOsInfo() {
        return System.getProperty("os.name") + " " + System.getProperty("os.version")
                + " (" + System.getProperty("os.arch") + ")";
    }

    public String getDirectoryName() {
        return isMac() || isWindows() ? "Folder" : "Directory";
    }

    public String getDirectoriesName() {
        return isMac() || isWindows() ? "Folders" : "Directories";
    }

    /**
     * The first name in base that is not taken: name itself, then name-2, name-3 and so on.
     */
    public File findNew(File base, String name) {
        File file = new File(base, name);
        // Each candidate is built from the plain name and the current counter, starting at 2. The
        // loop ends at the first candidate that does not exist.
        for (int counter = 2; file.exists(); counter++) {
            file = IoExtensionsKt.appendNumber(new File(base, name), counter);
        }
        return file;
    }

    public boolean openFile(File file) {
        if (desktopSupports(Desktop.Action.OPEN)) {
            try {
                Desktop.getDesktop().open(file);
                return true;
            } catch (Exception ignore) {
                // falls back to the platform's opener
            }
        }
        // Reached when OPEN is unsupported or Desktop.open threw.
        return runOpener(file.getAbsolutePath());
    }

    public boolean open(String uri) {
        if (desktopSupports(Desktop.Action.BROWSE)) {
            try {
                Desktop.getDesktop().browse(new URI(uri));
                return true;
            } catch (Exception ignore) {
                // falls back to the platform's opener
            }
        }
        return runOpener(uri);
    }

    private boolean desktopSupports(Desktop.Action action) {
        // The && short-circuits, so getDesktop, which throws where the desktop is unsupported, is
        // only called after isDesktopSupported returns true.
        return Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(action);
    }

    private boolean runOpener(String target) {
        String[] command = isMac() ? new String[]{"open", target}
                : isWindows() ? new String[]{"rundll32", "url.dll,FileProtocolHandler", target}
                : new String[]{"xdg-open", target};
        try {
            // waitFor blocks until the opener exits, and only an exit code of 0 counts as success.
            // A missing command or an interrupted wait ends in the catch and gives false.
            return new ProcessBuilder(command).inheritIO().start().waitFor() == 0;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Where the desktop hands links to a running program; elsewhere a link arrives as the first
     * program argument.
     */
    public void registerOpenUriHandler(OpenUriHandler handler) {
        if (desktopSupports(Desktop.Action.APP_OPEN_URI)) {
            // Where APP_OPEN_URI is unsupported, nothing is registered and the handler is never
            // called.
            Desktop.getDesktop().setOpenURIHandler(event -> handler.onOpenUri(event.getURI().toString()));
        }
    }
}
