package backend;

import com.google.gson.JsonObject;

/**
 * Test helper: the profile the backend stand-in holds for an e-mail (AccProfile fields), or null;
 * the avatars it holds.
 */
public final class Accounts {

    private Accounts() {
    }

    public static JsonObject profile(BackendServer backend, String email) {
        Store.User user = backend.store.byEmail(email);
        return user == null ? null : backend.store.profile(user);
    }

    /** The picture the image host holds under an avatar id, or null. */
    public static byte[] avatar(BackendServer backend, String id) {
        return backend.store.avatars.get(id);
    }
}
