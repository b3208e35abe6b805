/*
 * Robolectric tests of three separate features: the banner ad area of the launcher, the analytics
 * event for text shared into the translator, and the NTLM scheme registered with the Apache HTTP
 * client. The ad test stores a subscription token with subscribe, starts a new launcher, and reads
 * the ad area once the banner has been placed after a connectivity broadcast. The NTLM test runs a
 * local JDK HTTP server that plays the server's side of the NTLM handshake with jcifs and answers
 * 200 only when the client's LMv2 response matches one it computes itself.
 */
package com.talsafen.hwcn;

import static com.talsafen.hwcn.TestApp.context;
import static com.talsafen.hwcn.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.huawei.hms.ads.banner.BannerView;
import com.huawei.hms.analytics.HiAnalytics;
import com.sun.net.httpserver.HttpServer;
import com.talsafen.pmtappfree.HwTRRUActivity;
import com.talsafen.promtservicelib.passport.PromtPassportUtils;
import com.talsafen.pts.NTLMSchemeFactory;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** Ads, analytics and NTLM authentication. */
@RunWith(RobolectricTestRunner.class)
public class AdsAnalyticsNtlmTest {

    /**
     * The token carries only the expiry, so the ad tests vary nothing else.
     */
    private static void subscribe(long expires) throws Exception {
        JSONObject product = new JSONObject().put("productId", "premium").put("expirationDate", expires);
        PromtPassportUtils.setPromtToken(context(), new JSONObject().put("access_token", "token")
                .put("payProductInfo", product).toString());
    }

    /** The ad area of a started launcher, after the system's connectivity broadcast. */
    private static ViewGroup adAreaAfterConnect(HwTRRUActivity activity) {
        // The banner is placed in reaction to this broadcast; before it the online parent stays
        // empty.
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ViewGroup online = activity.findViewById(R.id.adOnlineParent);
        // The banner view is added even for a subscriber; only the outer ad layout returned here
        // is hidden.
        waitFor("the banner", () -> online.getChildCount() == 1 && online.getChildAt(0) instanceof BannerView);
        return activity.findViewById(R.id.adLayout);
    }

    @Test
    public void bannerShowsAfterConnectingAndHidesForSubscriber() throws Exception {
        HwTRRUActivity activity = TestApp.start().get();
        // No banner before the connectivity broadcast.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.adOnlineParent)).getChildCount());
        assertEquals(View.VISIBLE, adAreaAfterConnect(activity).getVisibility());
        // an expired subscription still sees the banner, a running one does not
        subscribe(System.currentTimeMillis() - 60000);
        assertEquals(View.VISIBLE, adAreaAfterConnect(TestApp.start().get()).getVisibility());
        subscribe(System.currentTimeMillis() + 86400000L);
        // One day ahead, the subscription runs, so the whole ad area is GONE.
        assertEquals(View.GONE, adAreaAfterConnect(TestApp.start().get()).getVisibility());
    }

    @Test
    public void translationOfSharedTextSendsItsTrackerEvent() {
        ActivityController<HwTRRUActivity> controller = TestApp.start();
        // Earlier events are counted so that only the one caused by this share is checked.
        int before = HiAnalytics.getInstance(context()).getEvents("Service").size();
        // another app shares a text to the open translator (singleTop: it arrives as a new intent)
        controller.newIntent(TestApp.launcherIntent().setAction(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "house"));
        WebView result = controller.get().findViewById(R.id.resWebView);
        // The tracker event is read only after the translated result reaches the web view.
        waitFor("the translation", () -> shadowOf(result).getLastLoadDataWithBaseURL() != null
                && shadowOf(result).getLastLoadDataWithBaseURL().data.contains("maison"));
        List<Bundle> events = HiAnalytics.getInstance(context()).getEvents("Service");
        assertEquals(before + 1, events.size());
        // The new event is appended, so it sits at the index equal to the old count.
        Bundle event = events.get(before);
        assertEquals("External", event.getString("action"));
        assertEquals("SendTo", event.getString("label"));
        assertEquals(5, event.getLong("value"));
    }

    @Test
    public void ntlmSendsType1AndType3ThatTheChallengeAccepts() throws Exception {
        // A fixed 8-byte server challenge, which the server reuses to recompute the expected
        // answer.
        byte[] challenge = {1, 2, 3, 4, 5, 6, 7, 8};
        List<String> seen = new ArrayList<>();
        // Port 0 lets the system pick a free port, read back below through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Any request that does not prove the password stays unauthorised.
            int code = 401;
            try {
                // Everything after "NTLM " is the base64 message; no header means the client has
                // not started the handshake.
                byte[] msg = auth == null ? null : Base64.decode(auth.substring("NTLM ".length()));
                if (msg == null) {
                    // A bare NTLM challenge tells the client which scheme to use, and it answers
                    // with a type 1 message.
                    exchange.getResponseHeaders().add("WWW-Authenticate", "NTLM");
                } else if (msg[8] == 1) {
                    Type1Message type1 = new Type1Message(msg);
                    seen.add("type1 " + type1.getSuppliedDomain());
                    // The type 2 reply carries the challenge and flags matching those the client
                    // asked for.
                    Type2Message type2 = new Type2Message(Type2Message.getDefaultFlags(type1), challenge, null);
                    exchange.getResponseHeaders().add("WWW-Authenticate", "NTLM " + Base64.encode(type2.toByteArray()));
                } else if (msg[8] == 3) {
                    Type3Message type3 = new Type3Message(msg);
                    seen.add("type3 " + type3.getDomain() + "\\" + type3.getUser());
                    // the LMv2 answer: HMAC of the challenge and the client's 8 bytes, then those bytes
                    byte[] lm = type3.getLMResponse();
                    // An LMv2 response is a 16-byte HMAC followed by the client's own 8 bytes,
                    // which sit at 16 to 24.
                    byte[] client = java.util.Arrays.copyOfRange(lm, 16, 24);
                    // The expected value needs only the challenge from the type 2 message, so its
                    // flags are 0.
                    byte[] expected = Type3Message.getLMv2Response(new Type2Message(0, challenge, null),
                            type3.getDomain(), type3.getUser(), "secret", client);
                    // With the password "wrong" the HMAC differs and the code stays 401.
                    if (java.util.Arrays.equals(expected, lm))
                        code = 200;
                }
            } catch (Exception e) {
                seen.add(e.toString());
            }
            // -1 means a response with no body.
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            // A new client for each password, so nothing from the first handshake carries over.
            for (String password : new String[] {"secret", "wrong"}) {
                DefaultHttpClient client = new DefaultHttpClient();
                // Registering the factory under "ntlm" is what makes the client answer the
                // server's NTLM challenge.
                client.getAuthSchemes().register("ntlm", new NTLMSchemeFactory());
                client.getCredentialsProvider().setCredentials(AuthScope.ANY,
                        new NTCredentials("anna", password, "PHONE", "OFFICE"));
                HttpResponse response = client.execute(new HttpGet(url));
                EntityUtils.consume(response.getEntity());
                client.getConnectionManager().shutdown();
                // The password is the message, so a failure shows which run went wrong.
                assertEquals(password, "secret".equals(password) ? 200 : 401, response.getStatusLine().getStatusCode());
            }
            // Both entries come from the first run: type 1 with the domain, then type 3 with
            // domain and user.
            assertEquals("type1 OFFICE", seen.get(0));
            assertEquals("type3 OFFICE\\anna", seen.get(1));
            // Each run adds one type 1 and one type 3 entry; a parsing exception would add another
            // and change the count.
            assertEquals(4, seen.size());
        } finally {
            server.stop(0);
        }
    }
}
