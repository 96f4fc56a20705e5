// Stand-in for the service API server, which is not here: see stubs/ in README.md.
// An HTTPS server on loopback (okhttp's MockWebServer) that serves the calls of APIService from
// the users, saved cards and credit packs it is given. The app reaches it through its API domain
// setting: set that to address().
package com.apple.row.calls.stubs;

import android.util.Base64;

import com.apple.row.calls.Service.EncryptionAES;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class ApiServer extends Dispatcher {

    /** One certificate for the JVM: the default trust store that the app's clients use holds it. */
    private static HandshakeCertificates certificates;

    private final String stage;
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, JSONObject> settings = new HashMap<>();
    private final Map<String, Set<String>> cards = new HashMap<>();
    private final Map<String, JSONArray> packs = new HashMap<>();
    private final MockWebServer server = new MockWebServer();

    /** A server answering under the API stage given, the first segment of each path. */
    public ApiServer(String stage) {
        this.stage = stage;
    }

    /** settings: the user's SIP and tunnel settings, the keys the app reads at login. */
    public void addUser(String name, String password, String token, JSONObject userSettings) {
        passwords.put(name, password);
        tokens.put(name, token);
        settings.put(name, userSettings);
        cards.put(name, new HashSet<String>());
    }

    public synchronized String tokenOf(String name) {
        return tokens.get(name);
    }

    public void addCard(String name, String cardId) {
        cards.get(name).add(cardId);
    }

    public synchronized boolean hasCard(String name, String cardId) {
        return cards.get(name).contains(cardId);
    }

    /** packs: objects with "credits" ("500 Credits") and "price". */
    public void setPacks(String countryCode, JSONArray countryPacks) {
        packs.put(countryCode, countryPacks);
    }

    /** Starts the server; gives the app's API domain for it, "localhost:PORT/". */
    public String start() throws IOException, GeneralSecurityException {
        trustOnce();
        server.useHttps(certificates.sslSocketFactory(), false);
        server.setDispatcher(this);
        server.start();
        return "localhost:" + server.getPort() + "/";
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /** The next request served, or null when none comes within a second. */
    public RecordedRequest takeRequest() throws InterruptedException {
        return server.takeRequest(1, TimeUnit.SECONDS);
    }

    private static synchronized void trustOnce() throws IOException, GeneralSecurityException {
        if (certificates != null) {
            return;
        }
        HeldCertificate held = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        certificates = new HandshakeCertificates.Builder().heldCertificate(held).build();
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("api-server", held.certificate());
        File file = File.createTempFile("api-server", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            trustStore.store(out, "api-server".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "api-server");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        try {
            HttpUrl url = request.getRequestUrl();
            List<String> path = url.pathSegments();
            if (path.size() == 1 && path.get(0).equals("initRequest")) {
                return packs(url.queryParameter("url"));
            }
            if (!path.get(0).equals(stage)) {
                return new MockResponse().setResponseCode(404);
            }
            if (path.size() == 2 && path.get(1).equals("token") && request.getMethod().equals("POST")) {
                return token(HttpUrl.get("http://form/?" + request.getBody().readUtf8()));
            }
            if (path.size() == 3 && path.get(1).equals("service")) {
                return service(path.get(2), request.getHeader("Authorization"));
            }
            if (path.size() == 3 && path.get(1).equals("card") && request.getMethod().equals("DELETE")) {
                return deleteCard(path.get(2), request.getHeader("Authorization"));
            }
            return new MockResponse().setResponseCode(404);
        } catch (JSONException e) {
            return new MockResponse().setResponseCode(500);
        }
    }

    private String userOfToken(String authorization) {
        for (Map.Entry<String, String> entry : tokens.entrySet()) {
            if (("Bearer " + entry.getValue()).equals(authorization)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private static MockResponse json(JSONObject body) {
        return new MockResponse().setBody(body.toString());
    }

    /** The user's settings, AES-encrypted in "data"; an unknown user gets status "false" there. */
    private MockResponse service(String name, String authorization) throws JSONException {
        JSONObject inner;
        if (!settings.containsKey(name)) {
            inner = new JSONObject().put("status", "false").put("error", "Unknown user " + name);
        } else if (!name.equals(userOfToken(authorization))) {
            return new MockResponse().setResponseCode(401);
        } else {
            inner = new JSONObject(settings.get(name).toString()).put("status", "true");
        }
        return json(new JSONObject().put("status", "true").put("data", EncryptionAES.encryptString(inner.toString())));
    }

    private MockResponse token(HttpUrl form) throws JSONException {
        String name = form.queryParameter("username");
        if (name == null || !passwords.containsKey(name) || !passwords.get(name).equals(form.queryParameter("password"))) {
            return json(new JSONObject().put("status", "false").put("error", "Wrong user name or password"));
        }
        tokens.put(name, UUID.randomUUID().toString());
        return json(new JSONObject().put("status", "true").put("access_token", tokens.get(name)));
    }

    private MockResponse deleteCard(String cardId, String authorization) throws JSONException {
        String name = userOfToken(authorization);
        if (name == null) {
            return json(new JSONObject().put("status", "false").put("error", "Session expired")).setResponseCode(401);
        }
        if (!cards.get(name).remove(cardId)) {
            return json(new JSONObject().put("status", "false").put("error", "No saved card " + cardId));
        }
        return json(new JSONObject().put("status", "true").put("error", "Card " + cardId + " deleted"));
    }

    /** The packs of the country whose code ends the Base64-encoded address; none: an empty body. */
    private MockResponse packs(String base64Url) {
        String address = new String(Base64.decode(base64Url, Base64.DEFAULT), StandardCharsets.UTF_8);
        String countryCode = address.substring(address.indexOf("countryCode=") + "countryCode=".length());
        JSONArray countryPacks = packs.get(countryCode);
        return new MockResponse().setBody(countryPacks == null ? "" : countryPacks.toString());
    }
}
