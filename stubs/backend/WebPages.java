/*
 * Part of the backend stand-in (see BackendServer): the plain web pages the app opens on the API
 * host (3-D Secure redirect, account-data download, contact/terms/privacy/FAQ), the campaigns list,
 * and the image host of resource.domain (uploaded avatars, else a solid placeholder per name).
 */
package backend;

import backend.Store.User;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.imageio.ImageIO;

final class WebPages {

    private WebPages() {
    }

    static void serve(BackendServer server, HttpExchange ex) throws IOException {
        Store store = server.store;
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = BackendServer.parseQuery(ex.getRequestURI().getRawQuery());
        synchronized (store) {
            if (path.endsWith("/3ds/redirect")) {
                String token = store.pendingCodes.get("3dsreq:" + q.get("id"));
                if (token == null) {
                    page(ex, 404, "3-D Secure", "<p>Unknown payment.</p>");
                    return;
                }
                String md = store.newId("md");
                store.pendingCodes.put("3ds:" + md, token);
                String done = "3dsRedirectResult?data=3ds|hip|" + md + "|hip|PaRes-" + md;
                page(ex, 200, "3-D Secure", "<p>Confirm the payment with your bank.</p><p><a id=\"confirm\" href=\"" + done
                        + "\">Confirm</a></p><p><button onclick=\"hipAndroid.close()\">Cancel</button></p>");
            } else if (path.endsWith("/3dsRedirectResult")) {
                page(ex, 200, "3-D Secure", "<p>Payment confirmed.</p>");
            } else if (path.endsWith("/downloadAccountData")) {
                // The app sends its display name, the session's ServerUsername, as userId.
                User u = store.usersByName.get(q.get("userId"));
                if (u == null || !"generated".equals(u.accountDataState) || !u.accountDataToken.equals(q.get("token"))) {
                    page(ex, 403, "Account data", "<p>This link is not valid.</p>");
                    return;
                }
                JsonArray orders = new JsonArray();
                for (JsonObject o : store.orders) {
                    if (u.id.equals(Json.str(o, "userId"))) orders.add(OrderCalls.orderJson(o));
                }
                JsonObject data = Json.obj("id", u.id, "profile", store.profile(u), "orders", orders);
                ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=account-data.json");
                BackendServer.reply(ex, 200, "application/json; charset=UTF-8", data.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/campaigns")) {
                JsonArray list = store.campaigns();
                BackendServer.reply(ex, 200, "application/json; charset=UTF-8", list.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/contact") || path.endsWith("/terms") || path.endsWith("/privacy") || path.contains("/info/")) {
                String name = path.substring(path.lastIndexOf('/') + 1).replace('-', ' ');
                String body = path.endsWith("/terms") ? "<p>Terms version " + Json.str(Json.object(store.seed, "terms"), "version") + ".</p>"
                        : "<p>Language " + q.get("l") + (q.get("appId") != null ? ", restaurant " + q.get("appId") : "") + ".</p>";
                page(ex, 200, name, body);
            } else if (path.length() > 1) {
                image(ex, store, path);
            } else {
                page(ex, 200, "Backend stand-in", "<p>POST the MESS envelope here.</p>");
            }
        }
    }

    private static void page(HttpExchange ex, int status, String title, String body) throws IOException {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
                + "</h1>" + body + "</body></html>";
        BackendServer.reply(ex, status, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** An uploaded avatar by its id, else a solid square whose colour comes from the file name. */
    private static void image(HttpExchange ex, Store store, String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] avatar = store.avatars.get(name.replaceAll("_[0-9]+x(\\.png)?$", ""));
        if (avatar != null) {
            BackendServer.reply(ex, 200, "image/png", avatar);
            return;
        }
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        BackendServer.reply(ex, 200, "image/png", out.toByteArray());
    }
}
