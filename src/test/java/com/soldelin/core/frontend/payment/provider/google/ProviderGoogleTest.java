/*
 * Runs the payment shop end to end through PaymentServiceUnityBridge, the entry point the game
 * calls. Each test starts a local payment server and installs the Play Store package so that
 * billing can start. The bridge answers the game with UnitySendMessage lines printed to standard
 * output, which setUp redirects into a buffer. await polls that buffer and removes each line it
 * matches, so a second await for the same method needs a new message. Private fields reached
 * through reflection let tests swap in a billing client factory or a scheduler and edit the
 * billing library's static purchase list.
 */
package com.soldelin.core.frontend.payment.provider.google;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.soldelin.core.frontend.payment.Scheduler;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.json.GsonEnumToIntTypeAdapter;
import com.soldelin.core.frontend.payment.provider.google.requests.BillingClientWrapper;
import com.soldelin.core.frontend.payment.provider.google.requests.BillingClientWrapperFactory;
import com.soldelin.core.frontend.payment.unity.PaymentServiceUnityBridge;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;


import paymentserver.PaymentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shop's jobs through the bridge as the game calls it, on the Play Billing stand-in and the
 * payment server stand-in. The store never pays; where a test needs a paid purchase, it pays it.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderGoogleTest {
    /**
     * The JSON the game passes to connect, with UpperCamelCase names. Environment 1 is STAGING
     * under the int enum adapter. connectsAndTellsTheStore blanks GameName in this string to force
     * a validation failure.
     */
    private static final String CONFIG = "{\"PlayerId\":42,\"GameName\":\"hoh\",\"WorldId\":\"w1\",\"Market\":\"DE\",\"UserAgent\":\"ua\",\"MarketReferrer\":\"\",\"ShouldRequestSubscriptions\":false,\"Environment\":1,\"Device\":\"phone\",\"TimeoutInMs\":5000}";
    /**
     * The gold_100 offer as the game sends it to purchase. The gold_1000 and gold_500 offers used
     * in the tests are made from it by string replacement.
     */
    private static final String GOLD_100 = "{\"ProductIdentifier\":\"gold_100\",\"Signature\":\"offer-sig\",\"FeatureMainType\":\"premium\",\"PremiumAmount\":100}";

    /**
     * Receives everything printed to System.out, including the bridge's UnitySendMessage lines.
     * message reads this buffer, and await reads and rewrites it.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;
    private PaymentServer server;
    private PaymentServiceUnityBridge shop;

    @Before
    public void setUp() throws Exception {
        // Points the catalog property at example/catalog.json before the server starts. The tests
        // rely on gold_100 and gold_500 being found and on nope being reported as a mismatch.
        System.setProperty("catalog", "example/catalog.json");
        // The purchase list is static, so it is emptied first; otherwise purchases left by an
        // earlier test would show up as pending or external.
        purchases().clear();
        // Installing a package named com.android.vending makes the Play Store appear installed.
        // initializeNeedsThePlayStore removes it again to make initialization fail.
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playStore);
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each test gets a new server, which tearDown stops. Tests that stop it partway through
        // start another one on the same port.
        server = PaymentServer.start(443);
        stdout = System.out;
        System.setOut(new PrintStream(out, true));
        shop = new PaymentServiceUnityBridge();
    }

    @After
    public void tearDown() {
        // The real stdout is restored before the server stops, so output after the test is no
        // longer captured.
        System.setOut(stdout);
        server.stop();
    }

    @Test
    public void initializeNeedsThePlayStore() {
        shop.initialize("Shop");
        await("OnInitializationSuccess");

        // After the package is removed, a second bridge's initialization fails with error code 23,
        // while the first bridge above had succeeded.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.android.vending");
        PaymentServiceUnityBridge withoutStore = new PaymentServiceUnityBridge();
        withoutStore.initialize("Shop");
        assertEquals(23, error(await("OnInitializationFailed")));
    }

    @Test
    public void connectsAndTellsTheStore() throws Exception {
        shop.initialize("Shop");
        // With the game name emptied, connect fails validation, and the failure message names the
        // field.
        shop.connect(CONFIG.replace("\"hoh\"", "\"\""));
        assertTrue(await("OnConnectFailed").contains("Game name"));

        connect();
        assertTrue(shop.isConnected());
        // The store reports US as its country, even though the config's Market is DE.
        assertEquals("US", shop.getStoreCountryCode());
        assertTrue(shop.isDirectToCustomerOptionAllowed());
        shop.disconnect();
        assertFalse(shop.isConnected());
    }

    @Test
    public void requestsProductsFromTheCatalog() throws Exception {
        shop.initialize("Shop");
        connect();
        shop.requestProducts("[\"gold_100\",\"gold_500\",\"nope\"]");
        String products = await("OnProductRequestSuccess");
        // gold_100 is reported with price 99 cents in EUR and paymentProductType 0. Products come
        // back with lowerCamelCase field names.
        assertTrue(products, products.contains("\"productIdentifier\":\"gold_100\",\"paymentProductType\":0,\"priceInCents\":99,\"currencyCode\":\"EUR\""));
        assertTrue(products, products.contains("\"productIdentifier\":\"gold_500\""));
        // Unknown ids arrive in a separate mismatch message, alongside the success message for the
        // known products.
        assertEquals("[\"nope\"]", await("OnProductRequestMismatch"));
    }

    @Test
    public void anUnpaidPurchaseStaysPending() throws Exception {
        shop.initialize("Shop");
        connect();
        requestGold();
        shop.purchase(GOLD_100);
        // Since the purchase was never paid, the purchase is reported as pending, with a
        // statusMessage object carrying code 122.
        String pending = await("OnPurchasePending");
        assertEquals(122, JsonParser.parseString(pending).getAsJsonObject().getAsJsonObject("statusMessage").get("code").getAsInt());

        // An unpaid purchase does not appear in the pending list, and the continue step still
        // reports that it has finished.
        shop.requestPendingPurchases(true, false);
        assertEquals("[]", await("OnRequestPendingPurchaseSuccess"));
        await("OnContinuePendingPurchaseFinished");

        // asGame turns the game-facing message back into the shape consume expects. Consuming a
        // purchase that was never paid fails with 121.
        shop.consume(asGame(pending));
        assertEquals(121, error(await("OnConsumeFailed")));

        // A purchase of gold_1000, which was never requested from the catalog, fails with 30.
        shop.purchase(GOLD_100.replace("gold_100", "gold_1000"));
        assertEquals(30, error(await("OnPurchaseFailed")));
    }

    @Test
    public void aReplacementWhoseSessionFailedLeavesTheNextPurchaseOrdinary() throws Exception {
        shop.initialize("Shop");
        connect();
        shop.requestProducts("[\"gold_100\",\"gold_500\"]");
        await("OnProductRequestSuccess");
        // With the server stopped, a purchase that carries a replacement offer fails with 40. The
        // server is then restarted, and the next plain purchase must go pending as usual.
        server.stop();
        shop.purchase(GOLD_100, "{\"ProductIdentifier\":\"gold_500\"}");
        assertEquals(40, error(await("OnPurchaseFailed")));

        server = PaymentServer.start(443);
        shop.purchase(GOLD_100);
        await("OnPurchasePending");
    }

    @Test
    public void aPaidPurchaseGoesToTheWalletAndIsConsumed() throws Exception {
        shop.initialize("Shop");
        // The Play Store is paid before it reports the purchase.
        provider().setBillingClientWrapperFactory(new BillingClientWrapperFactory() {
            @Override
            public BillingClientWrapper create(Activity activity, com.android.billingclient.api.PurchasesUpdatedListener listener) {
                // Wraps the listener the factory would otherwise pass on, so that each reported
                // purchase is marked paid before the provider's listener sees it.
                return super.create(activity, (result, list) -> {
                    list.forEach(ProviderGoogleTest::pay);
                    listener.onPurchasesUpdated(result, list);
                });
            }
        });
        connect();
        requestGold();
        shop.purchase(GOLD_100);
        // A paid purchase is submitted to the wallet instead of going pending.
        String submitted = await("OnPurchaseSubmittedToWallet");
        shop.consume(asGame(submitted));
        await("OnConsumeSuccess");
    }

    @Test
    public void aPaidPendingPurchaseIsResolvedWithItsStoredSession() throws Exception {
        shop.initialize("Shop");
        connect();
        requestGold();
        shop.purchase(GOLD_100);
        await("OnPurchasePending");
        // The purchase is paid only after the shop has seen it as pending. The next pending
        // request then finds it paid, resolves it with the session stored when it was bought, and
        // consumes it before reporting that it has finished.
        pay(purchases().get(0));

        shop.requestPendingPurchases(true, false);
        assertTrue(await("OnRequestPendingPurchaseSuccess").contains("\"productIdentifier\":\"gold_100\""));
        await("OnConsumeSuccess");
        await("OnContinuePendingPurchaseFinished");
    }

    @Test
    public void anExternalPurchaseIsResolvedWithTheGamesOffer() throws Exception {
        // Bought outside the game: no order id and no account id, so no session.
        JsonObject json = new JsonObject();
        json.add("productIds", JsonParser.parseString("[\"gold_100\"]"));
        json.addProperty("purchaseTime", 1L);
        json.addProperty("purchaseState", Purchase.PurchaseState.PURCHASED);
        json.addProperty("purchaseToken", "external-token");
        // Put straight into the static list before the shop starts, as if the account already held
        // this purchase.
        purchases().add(new Purchase(json.toString(), "store-signature"));
        shop.initialize("Shop");
        connect();
        requestGold();

        // The pending list stays empty, and the external purchase is reported on its own, by its
        // token. resolveExternalPurchase pairs that token with the game's offer, after which the
        // purchase is consumed.
        shop.requestPendingPurchases(true, true);
        assertEquals("[]", await("OnRequestPendingPurchaseSuccess"));
        assertTrue(await("OnExternalPurchasesFound").contains("external-token"));
        shop.resolveExternalPurchase("external-token", GOLD_100);
        await("OnConsumeSuccess");
    }

    @Test
    public void aSecondRequestWhileOneRunsIsRefused() throws Exception {
        shop.initialize("Shop");
        connect();
        shop.requestProducts("[\"gold_100\"]");
        // This request is sent while the first one is still running, so it is refused with 114,
        // and the first request still completes.
        shop.requestProducts("[\"gold_500\"]");
        assertEquals(114, error(await("OnProductRequestFailed")));
        assertTrue(await("OnProductRequestSuccess").contains("gold_100"));
    }

    @Test
    public void aProductsRequestTimesOutAndItsLateAnswerIsDropped() throws Exception {
        // Collects scheduled timeouts instead of running them, so the test decides when a timeout
        // fires.
        List<Runnable> timeouts = new ArrayList<>();
        shop.initialize("Shop");
        // The scheduler setter is private and is reached through reflection. It is called after
        // initialize, which is when the service read through the bridge's field is in place, and
        // before connect.
        Method setScheduler = service().getClass().getDeclaredMethod("setSchedulerInternal", Scheduler.class);
        setScheduler.setAccessible(true);
        setScheduler.invoke(service(), new Scheduler() {
            @Override
            public Cancellable schedule(Runnable r, long inMs) {
                timeouts.add(r);
                // Cancelling removes the runnable from the list, so a request that finishes in
                // time leaves nothing behind to run.
                return () -> timeouts.remove(r);
            }

            @Override
            public long nowInMs() {
                // The clock is fixed at 0.
                return 0;
            }
        });
        connect();
        shop.requestProducts("[\"gold_100\"]");
        // Runs the first scheduled runnable, the products request's timeout, so the request fails
        // with 20 before the store answers.
        timeouts.get(0).run();
        assertEquals(20, error(await("OnProductRequestFailed")));
        // Lets the store's late answer be processed; it must not produce a success message.
        idle();
        assertNull(message("OnProductRequestSuccess"));
    }

    @Test
    public void aRequestReconnectsTheStoreFirst() throws Exception {
        shop.initialize("Shop");
        connect();
        shop.disconnect();
        // After disconnect, requestProducts reconnects by itself and succeeds. No new
        // OnConnectSuccess line is printed, because connect's await had already removed the
        // earlier one from the buffer.
        shop.requestProducts("[\"gold_100\"]");
        assertTrue(await("OnProductRequestSuccess").contains("gold_100"));
        assertNull(message("OnConnectSuccess"));
        assertTrue(shop.isConnected());
    }

    @Test
    public void unknownProductsAreAMismatch() throws Exception {
        shop.initialize("Shop");
        connect();
        shop.requestProducts("[\"nope\"]");
        assertEquals("[\"nope\"]", await("OnProductRequestMismatch"));
        // When every id is unknown, the mismatch is followed by a failure with 50, and no success
        // message is sent.
        assertEquals(50, error(await("OnProductRequestFailed")));
        assertNull(message("OnProductRequestSuccess"));
    }

    /** Connects to the staging payment server, which the test settings' hosts file puts on this machine. */
    private void connect() {
        shop.connect(CONFIG);
        await("OnConnectSuccess");
    }

    /**
     * Loads gold_100 into the shop, which the purchase tests do before buying it.
     */
    private void requestGold() {
        shop.requestProducts("[\"gold_100\"]");
        await("OnProductRequestSuccess");
    }

    /** The Play account pays the purchase; only test code does this. */
    private static void pay(Purchase purchase) {
        // Sets purchaseState to PURCHASED inside the Purchase's private json object. The object is
        // changed in place, so every holder of this Purchase sees it as paid.
        try {
            ((JsonObject) field(purchase, "json")).addProperty("purchaseState", Purchase.PurchaseState.PURCHASED);
        } catch (Exception e) {
            // Reflection errors are rethrown as unchecked errors, which lets pay be used as a
            // method reference inside forEach.
            throw new AssertionError(e);
        }
    }

    /** The Play account's unconsumed purchases, as the store keeps them. */
    @SuppressWarnings("unchecked")
    private static List<Purchase> purchases() throws Exception {
        // purchases is a static field of BillingClient, so it is read with a null target. The list
        // returned is the field's own object, so clearing it or adding to it changes what the
        // store reports.
        Field field = BillingClient.class.getDeclaredField("purchases");
        field.setAccessible(true);
        return (List<Purchase>) field.get(null);
    }

    /** A purchase the game got, as the game hands it back: UpperCamelCase names. */
    private static String asGame(String message) {
        // Parses the message into PaymentPurchase with default field names, then writes it back
        // with UpperCamelCase names. Both Gson instances keep enums as ints, so enum values
        // survive the round trip.
        GsonBuilder builder = new GsonBuilder().registerTypeAdapterFactory(GsonEnumToIntTypeAdapter.ENUM_FACTORY);
        Gson game = new GsonBuilder().registerTypeAdapterFactory(GsonEnumToIntTypeAdapter.ENUM_FACTORY).setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();
        return game.toJson(builder.create().fromJson(message, PaymentPurchase.class));
    }

    private Object service() throws Exception {
        return field(shop, "paymentService");
    }

    private ProviderGoogle provider() throws Exception {
        // Follows the bridge's paymentService field and then its provider field; the cast expects
        // the Google provider.
        return (ProviderGoogle) field(service(), "provider");
    }

    private static Object field(Object target, String name) throws Exception {
        // Looks only at fields declared by the target's own class, not at inherited ones.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static int error(String message) {
        JsonObject json = JsonParser.parseString(message).getAsJsonObject();
        // The error code is read either from a nested error object or from the top level,
        // depending on which shape the message has.
        return (json.has("error") ? json.getAsJsonObject("error") : json).get("errorCode").getAsInt();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 10 s for the shop's message to the game and takes that line alone off what was printed. */
    private String await(String method) {
        // Allows 10 seconds of wall time. The main looper is idled on every pass, so that
        // callbacks posted there run while waiting.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            idle();
            String message = message(method);
            if (message != null) {
                // Locks on the buffer, the same lock ByteArrayOutputStream's own methods take, so
                // a print from another thread cannot slip in between reading and rewriting.
                synchronized (out) {
                    String printed = out.toString();
                    // Cuts out only the matched line, up to and including its newline, and writes
                    // the rest back. For example, the buffer "A\nX m\nB\n" with X matched becomes
                    // "A\nB\n", so other messages remain for later awaits.
                    int at = printed.indexOf("UnitySendMessage Shop.Payment_Unity_" + method + " ");
                    out.reset();
                    out.writeBytes((printed.substring(0, at) + printed.substring(printed.indexOf('\n', at) + 1)).getBytes());
                }
                return message;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The failure shows the whole buffer, so it is visible what the shop did send.
        fail("No " + method + " in:\n" + out);
        return null;
    }

    private String message(String method) {
        String line = "UnitySendMessage Shop.Payment_Unity_" + method + " ";
        // Returns the text after the prefix on the first matching line. Lines that do not start
        // with the prefix are ignored, and null means no such line exists.
        for (String printed : out.toString().split("\n")) {
            if (printed.startsWith(line)) {
                return printed.substring(line.length());
            }
        }
        return null;
    }
}
