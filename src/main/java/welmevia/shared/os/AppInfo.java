package welmevia.shared.os;

import java.io.InputStream;
import java.util.Properties;

/**
 * The program's name, id, version and build date, read from app-info.properties, which the build
 * fills in.
 */
public class AppInfo {
    private static final AppInfo INSTANCE = new AppInfo();

    private final Properties properties = new Properties();

    private AppInfo() {
        try (InputStream in = AppInfo.class.getResourceAsStream("app-info.properties")) {
            if (in != null) properties.load(in);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static AppInfo getInstance() {
        return INSTANCE;
    }

    private String text(String key) {
        return properties.getProperty(key, "").trim();
    }

    /**
     * Null when the key is missing or blank, so callers can fall back to their own value.
     */
    private String get(String key) {
        String value = text(key);
        return value.isEmpty() ? null : value;
    }

    public String getDisplayName() {
        return get("display-name");
    }

    public String getAppId() {
        return get("app-id");
    }

    public String getVersion() {
        return text("version");
    }

    public String getRevision() {
        return text("revision");
    }

    public String getVersionDotRevision() {
        return getRevision().isEmpty() ? getVersion() : getVersion() + "." + getRevision();
    }

    public String getBuildDate() {
        return text("build-date");
    }

    public boolean isBeta() {
        return Boolean.parseBoolean(text("beta"));
    }

    public String getJavaInfo() {
        return System.getProperty("java.version") + " " + System.getProperty("java.vendor")
                + " (" + System.getProperty("java.vm.name") + ")";
    }
}
