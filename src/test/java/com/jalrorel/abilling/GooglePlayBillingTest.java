/*
 * Tests GooglePlayBilling under Robolectric. The store's answers are scripted through
 * BillingClient's static controls: listSkuDetails, setOwnedPurchases, setNextFlow and
 * disconnectService. Each test resets the singleton by reflection, starts it with a config string,
 * and idles the main looper so connection, queries and purchase flows can finish. Listener events
 * are recorded as "store product quantity state" or "store details" strings and compared as whole
 * lists, so extra or reordered events fail a test.
 */
package com.jalrorel.abilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.jalrorel.sdk.android.HCApplication;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingTest {
    /**
     * Package name carried by the scripted purchases, and the first field of the data sent for
     * verification.
     */
    private static final String PKG = "com.jalrorel.game";
    /**
     * Separates the fields inside one product record of the details string; each record ends with
     * __RECDLM2014__.
     */
    private static final String FDLM = "__FDLM2014__";

    private final List<String> events = new ArrayList<String>();
    private GooglePlayBilling billing;

    private final IPurchaseEventListener listener = new IPurchaseEventListener() {
        public void handlePurchaseEvent(int store, String productId, int quantity, int state,
                String transactionId, String receipt) {
            events.add(store + " " + productId + " " + quantity + " " + state);
        }

        public void handleSkuDetails(int store, String details) {
            events.add(store + " " + details);
        }
    };

    @Before
    public void setUp() throws Exception {
        // a fresh singleton for each test; the last one's connection ended
        GooglePlayBilling.getInstance().stop();
        // Clearing sInstance makes getInstance build a new manager. mDetails is static as well and
        // is cleared so product details from an earlier test cannot leak in.
        Field instance = GooglePlayBilling.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        GooglePlayBilling.mDetails.clear();
        BillingClient.listSkuDetails(
                new SkuDetails("coins", SkuType.INAPP, "$0.99", 990000, "USD", "Coins", "A bag"),
                new SkuDetails("vip", SkuType.SUBS, "$4.99", 4990000, "USD", "VIP", "Monthly"));
        // No call arguments means no owned purchases unless a test sets some.
        BillingClient.setOwnedPurchases();
        Robolectric.buildActivity(HCApplication.class).setup();
        billing = GooglePlayBilling.getInstance();
    }

    private void start(String url) {
        // The config string uses the same NAME--BEGIN/NAME--END markers as the app: game id 77,
        // the given verify URL, and three products with types.
        billing.start(listener, "", "GID--BEGIN77GID--END VRFYURL--BEGIN" + url
                + "VRFYURL--END PRDCTS--BEGINcoins=0;vip=2;noads=1PRDCTS--END");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Connects and loads product details before a purchase test, then drops the details event so
     * assertions see only purchase events.
     */
    private void connectWithProductInfo() {
        idle();
        billing.requestProductsInfo();
        idle();
        events.clear();
    }

    @Test
    public void startConnectsReconnectsAfterLossAndStops() {
        start("http://127.0.0.1:9/");
        // start only begins connecting; isStarted turns true once the idled main looper delivers
        // the setup answer.
        assertFalse(billing.isStarted());
        idle();
        assertTrue(billing.isStarted());

        assertTrue(BillingClient.disconnectService());
        assertFalse(billing.isStarted());
        // The reconnect is due exactly 1000 ms after the loss: 999 ms is not enough, and one more
        // millisecond is.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertFalse(billing.isStarted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(billing.isStarted());

        billing.stop();
        assertFalse(BillingClient.disconnectService());
    }

    @Test
    public void productInfoAskedBeforeConnectingComesOnceThenOwnedAreRefreshed() {
        BillingClient.setOwnedPurchases(new Purchase(PKG, "vip", "t1", 1L));
        start("http://127.0.0.1:9/");
        // Asked before connecting, the request is held and answered once, after the connection,
        // followed by the owned vip as restored (state 3).
        billing.requestProductsInfo();
        assertTrue(events.isEmpty());
        idle();
        // Each product gives id, price text, title, description, price as a number (990000 micros
        // give 0.99) and currency.
        assertEquals(Arrays.asList(
                "4 coins" + FDLM + "$0.99" + FDLM + "Coins" + FDLM + "A bag" + FDLM + "0.99" + FDLM
                        + "USD__RECDLM2014__vip" + FDLM + "$4.99" + FDLM + "VIP" + FDLM + "Monthly"
                        + FDLM + "4.99" + FDLM + "USD__RECDLM2014__",
                "4 vip 1 3"), events);
    }

    @Test
    public void purchaseAnswersBecomeEvents() {
        start("http://127.0.0.1:9/");
        // Before connecting, the purchase is refused and also reported as failed (state 2).
        assertFalse(billing.addPurchase("coins", 1, null));
        assertEquals(Arrays.asList("4 coins 1 2"), events);

        connectWithProductInfo();
        // gold is not configured, so no flow starts and no event is added.
        assertFalse(billing.addPurchase("gold", 1, null));
        assertTrue(billing.addPurchase("coins", 1, null));
        idle();
        BillingClient.setNextFlow(BillingResponseCode.OK, new Purchase(PKG, "vip", "t2", 2L));
        assertTrue(billing.addPurchase("vip", 1, null));
        idle();
        BillingClient.setNextFlow(BillingResponseCode.ITEM_ALREADY_OWNED, null);
        assertTrue(billing.addPurchase("coins", 1, null));
        idle();
        // With no flow scripted, the first coins purchase fails (state 2). The scripted vip flow
        // succeeds (state 1), and ITEM_ALREADY_OWNED is reported as restored (state 3).
        assertEquals(Arrays.asList("4 coins 1 2", "4 vip 1 1", "4 coins 1 3"), events);
    }

    @Test
    public void refreshReportsOwnedAsRestored() {
        start("http://127.0.0.1:9/");
        connectWithProductInfo();
        BillingClient.setOwnedPurchases(new Purchase(PKG, "vip", "t3", 3L));
        billing.refreshPurchasesAsync();
        idle();
        assertEquals(Arrays.asList("4 vip 1 3"), events);
    }

    @Test
    public void inAppPurchaseIsVerifiedAtVrfyUrlRetriedAndFailsWhenRefused() throws Exception {
        List<String> queries = new CopyOnWriteArrayList<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every verification answer is the single byte 0, which the manager treats as a refusal;
        // after three tries it reports state 5.
        server.createContext("/", exchange -> {
            queries.add(exchange.getRequestURI().getRawQuery());
            exchange.sendResponseHeaders(200, 1);
            exchange.getResponseBody().write('0');
            exchange.close();
        });
        server.start();
        try {
            start("http://127.0.0.1:" + server.getAddress().getPort() + "/v");
            connectWithProductInfo();
            long time = 1700000000123L;
            BillingClient.setNextFlow(BillingResponseCode.OK, new Purchase(PKG, "coins", "tok-4", time));
            assertTrue(billing.addPurchase("coins", 1, null));
            // three tries, 2 s apart on a Timer; each answer comes on the main looper
            long end = System.currentTimeMillis() + 20000;
            // Polls for up to 20 s, idling the main looper each round so the answer posted there
            // can arrive.
            while (events.isEmpty() && System.currentTimeMillis() < end) {
                idle();
                Thread.sleep(20);
            }
            assertEquals(Arrays.asList("4 coins 1 5"), events);
            assertEquals(3, queries.size());
            // All three tries sent exactly the same query.
            assertEquals(1, new HashSet<String>(queries).size());

            // data is Base64 of package, product and token joined by commas. The signature is
            // md5(md5(data) + purchase time + game id 77 + the literal 2).
            String data = Base64.getEncoder().encodeToString((PKG + ",coins,tok-4").getBytes("UTF-8"));
            Set<String> values = new HashSet<String>();
            // Only the decoded values are compared; parameter names are not checked.
            for (String pair : queries.get(0).split("&")) {
                values.add(URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
            }
            assertTrue(values.containsAll(Arrays.asList(data, md5(md5(data) + time + "77" + "2"), "" + time, "77")));
        } finally {
            server.stop(0);
        }
    }

    private static String md5(String s) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
        // %032x over a positive BigInteger keeps leading zeros, giving the same 32 hex digits as
        // Utils.MD5.
        return String.format("%032x", new BigInteger(1, digest));
    }

    @Test
    public void configParsing() throws Exception {
        // The game id is whatever lies between the markers, even with = inside and text around
        // them.
        assertEquals("7=7", parse("parseGameId", "xGID--BEGIN7=7GID--ENDy"));
        assertNull(parse("parseVerifyUrl", "GID--BEGIN7GID--END"));
        Hashtable<String, Integer> types = new Hashtable<String, Integer>();
        types.put("coins", 0);
        types.put("vip", 2);
        // coins=x becomes type 0, so a non-numeric type falls back to 0. bad (no =), =1 (empty
        // name) and a=1=2 (two =) are dropped.
        assertEquals(types, parse("parseProductType", "PRDCTS--BEGINcoins=x;vip=2;bad;=1;a=1=2PRDCTS--END"));
        // A null config gives an empty table, not null.
        assertEquals(new Hashtable<String, Integer>(), parse("parseProductType", null));
    }

    /**
     * The parse methods are private and are reached through reflection on the current manager.
     */
    private Object parse(String method, String config) throws Exception {
        Method m = GooglePlayBilling.class.getDeclaredMethod(method, String.class);
        m.setAccessible(true);
        return m.invoke(billing, config);
    }
}
