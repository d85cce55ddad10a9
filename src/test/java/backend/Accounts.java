/*
 * Static helpers look users up by e-mail in a BackendServer's store, so tests can read what the
 * app changed on the server side or change server state behind the app's back. Each call works on
 * the store as it is at that moment, and nothing is cached here.
 */
package backend;

import com.google.gson.JsonObject;

/**
 * Test helper: the profile the backend stand-in holds for an e-mail (AccProfile fields), or null;
 * the push tokens, the avatars and the personal data tokens it holds; the codes it sent.
 */
public final class Accounts {

    private Accounts() {
    }

    public static JsonObject profile(BackendServer backend, String email) {
        // A user the store does not find gives a null profile instead of a call to profile.
        Store.User user = backend.store.byEmail(email);
        return user == null ? null : backend.store.profile(user);
    }

    /** The token of the user's generated personal data, or null. */
    public static String dataToken(BackendServer backend, String email) {
        return backend.store.byEmail(email).accountDataToken;
    }

    /** The push tokens registered for the user of an e-mail. */
    public static java.util.Collection<String> devices(BackendServer backend, String email) {
        return backend.store.byEmail(email).devices;
    }

    /** The user of an e-mail signs in on another phone: a new token, and this phone's goes stale. */
    public static void signInElsewhere(BackendServer backend, String email) {
        Store.User user = backend.store.byEmail(email);
        // Issuing a new token under the user's own name is what makes the token the app holds
        // stale.
        backend.store.issueToken(user, user.username);
    }

    /** Forgets the last code "sent" to a phone number or address: a code there after this is a new one. */
    public static void forgetSentCode(BackendServer backend, String to) {
        backend.store.outbox.remove(to);
    }

    /** The picture the image host holds under an avatar id, or null. */
    public static byte[] avatar(BackendServer backend, String id) {
        return backend.store.avatars.get(id);
    }
}
