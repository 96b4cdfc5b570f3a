package welmevia.shared.os;

/**
 * Receives the links that the desktop hands to the running program.
 */
public interface OpenUriHandler {
    void onOpenUri(String uri);
}
