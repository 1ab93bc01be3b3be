/*
 * Drives the subscription screens of MainSwitcherActivity under Robolectric against the shared
 * test backend and a billing service the test registers for the store's package. Each test signs
 * in a fresh user, builds the activity and waits for its usage. The free plan's promo dialog then
 * opens the plan list, where a test checks the list, a plan's details or a purchase. A purchase
 * goes through the billing library's ProxyBillingActivity, which the test drives by hand with a
 * result intent it builds. The test then reads the backend's recorded purchases and the activity's
 * current plan. The static screen and crashed fields carry one test's activity and main-thread
 * error from director() to the @After check.
 */
package com.garrilin.switcher;

import static com.garrilin.switcher.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Map;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.ProxyBillingActivity;
import com.garrilin.switcher.ui.activity.ChooseModeActivity;
import com.garrilin.switcher.ui.activity.MainSwitcherActivity;
import com.garrilin.switcher.ui.fragment.subscription.SubscriptionDetailsFragment;
import com.garrilin.switcher.ui.fragment.subscription.SubscriptionFragment;
import com.garrilin.switcher.util.PreferencesManager;

import backend.BackendServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The plans, a plan's details and a purchase through Play Billing, with the Play Store played by the test. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class SubscriptionJobsTest {

    /**
     * The store sells only these two ids: the weekly card of the list carries MONTHLY (priced per
     * month) and the monthly card carries YEARLY (priced per year), as the tests below click and
     * assert.
     */
    private static final String MONTHLY = "switcher_pro_monthly", YEARLY = "switcher_pro_yearly";
    private static ActivityController<MainSwitcherActivity> screen;
    /** What would end the app on a device: an error no callback handled, on the main thread. */
    private static Throwable crashed;

    @After
    public void closeDirectorAndClearSettings() throws Exception {
        // Pause, stop and destroy follow the lifecycle order, so the activity's teardown code runs
        // as it would on a device before the next test builds a new one.
        if (screen != null) screen.pause().stop().destroy();
        screen = null;
        // TestBackend.start() returns the one server already running, and clearing the paid plan
        // here means a later test's purchase is refused unless that test sets a plan itself; the
        // second half of the cancel test relies on this.
        TestBackend.start().paidPlan("");
        // Checked after the teardown, so an error thrown while destroying the activity also fails
        // the test.
        assertNull("unhandled error on the main thread", crashed);
    }

    /**
     * Prices come from product(): the weekly card shows MONTHLY's $4.99 with a month period (P1M),
     * and the monthly card shows YEARLY's $39.99, its introductory $19.99 and a year period (P1Y).
     */
    @Test
    public void plansListedWithStorePricesAndAPlansDetails() throws Exception {
        MainSwitcherActivity director = director();
        View plans = plans(director);
        View free = plans.findViewById(R.id.part_subscriptions_free), first = plans.findViewById(R.id.part_subscriptions_weekly),
                second = plans.findViewById(R.id.part_subscriptions_monthly);
        assertEquals("Free", text(free, R.id.part_subscription_title));
        assertEquals("$0", text(free, R.id.part_subscription_price));
        assertEquals(director.getString(R.string.current), text(free, R.id.part_subscription_subscribe_button));
        assertEquals("$4.99", text(first, R.id.part_subscription_price));
        assertEquals(director.getString(R.string.month), text(first, R.id.part_subscription_period));
        assertEquals("$39.99", text(second, R.id.part_subscription_price));
        assertEquals("$19.99", text(second, R.id.part_subscription_intro_price));
        assertEquals(director.getString(R.string.year), text(second, R.id.part_subscription_period));
        assertEquals(View.GONE, plans.findViewById(R.id.part_subscriptions_yearly).getVisibility());
        assertEquals(View.GONE, plans.findViewById(R.id.subscriptions_unsubscribe_link).getVisibility());

        // The details of the YEARLY card show the product's title "Pro" from the store JSON, and
        // its subscribe button can be pressed because the plan is not the current one.
        View details = details(director, second);
        assertEquals("Pro", text(details, R.id.part_subscription_title));
        assertEquals("$39.99", text(details, R.id.part_subscription_price));
        assertEquals(director.getString(R.string.year), text(details, R.id.part_subscription_period));
        assertEquals(View.VISIBLE, details.findViewById(R.id.part_subscription_details_top_icon).getVisibility());
        assertTrue(details.findViewById(R.id.part_subscription_subscribe_button).isClickable());

        // back to the plans, then the free plan's details: the current plan, never bought here
        details.findViewById(R.id.subscriptions_details_back_button).performClick();
        // The back click swaps fragments, so this waits until the list and its free card are
        // visible again before looking the card up; a lookup before then would search the details
        // view.
        waitFor(() -> shown(director) instanceof SubscriptionFragment && visible(shown(director).getView(), R.id.part_subscriptions_free));
        details = details(director, shown(director).getView().findViewById(R.id.part_subscriptions_free));
        assertEquals("$0", text(details, R.id.part_subscription_price));
        assertEquals(View.GONE, details.findViewById(R.id.subs_detail_one).getVisibility());
        assertEquals(director.getString(R.string.current), text(details, R.id.part_subscription_subscribe_button));
        // The free plan is the current one, so its details show "current" on a button that can't
        // be pressed.
        assertFalse(details.findViewById(R.id.part_subscription_subscribe_button).isClickable());
    }

    @Test
    public void purchasePostedToBackendAndPlanChanges() throws Exception {
        MainSwitcherActivity director = director();
        View plans = plans(director);
        // Subscribing straight from the list, without the details screen, starts the billing flow
        // for MONTHLY.
        plans.findViewById(R.id.part_subscriptions_weekly).findViewById(R.id.part_subscription_subscribe_button).performClick();
        // the store charges the user: the one place a test makes billing paid
        TestBackend.start().paidPlan(MONTHLY);
        // A token unique to this run, so posted() finds this purchase among any that other tests
        // left in the shared backend.
        String token = "token-" + System.nanoTime();
        storeAnswers(director, Activity.RESULT_OK, 0, token);

        String thanks = director.getString(R.string.thank_you);
        waitFor(() -> thanks.equals(dialogTitle()));
        waitFor(() -> MONTHLY.equals(director.getCurrentPlan().getPlayStoreId()));
        // After a purchase the plan screen is closed and the free-usage countdown in the toolbar
        // is hidden.
        assertFalse(shown(director) instanceof SubscriptionFragment);
        assertEquals(View.GONE, director.findViewById(R.id.toolbar_free_usage_countdown_wrapper).getVisibility());
        // The app forwards the store's purchase data: its productId comes from the sku that
        // storeAnswers read back out of the buy intent.
        Map<?, ?> purchase = posted(token);
        assertEquals(MONTHLY, purchase.get("productId"));
        assertEquals("com.garrilin.switcher", purchase.get("packageName"));
    }

    @Test
    public void purchaseCancelledPostsNothingAndUnpaidPurchaseShowsTheError() throws Exception {
        MainSwitcherActivity director = director();
        View details = details(director, plans(director).findViewById(R.id.part_subscriptions_monthly));
        // Counted before the click so the later comparison shows the cancel posted nothing.
        int posts = TestBackend.start().purchases().size();
        details.findViewById(R.id.part_subscription_subscribe_button).performClick();
        // Response code 1 with RESULT_CANCELED: storeAnswers attaches no purchase data when the
        // code is not 0.
        storeAnswers(director, Activity.RESULT_CANCELED, 1, null);
        waitFor(() -> true);
        assertTrue(shown(director) instanceof SubscriptionDetailsFragment);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(posts, TestBackend.start().purchases().size());

        // bought at the store, but the backend can't verify it: the plan stays free, the error is shown
        String token = "token-" + System.nanoTime();
        details.findViewById(R.id.part_subscription_subscribe_button).performClick();
        storeAnswers(director, Activity.RESULT_OK, 0, token);
        // The backend refuses the purchase because @After left its paid plan empty, and the app
        // shows the HTTP status in a toast.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("HTTP 402"));
        assertEquals(YEARLY, posted(token).get("productId"));
        assertTrue(shown(director) instanceof SubscriptionDetailsFragment);
        // An empty store id is the free plan, so the refused purchase left the plan unchanged.
        assertEquals("", director.getCurrentPlan().getPlayStoreId());
    }

    // --- helpers ---

    private static MainSwitcherActivity director() throws Exception {
        // A new email on each call gives each test its own account on the one backend that all
        // tests share.
        AppHost.signedIn("subs" + System.nanoTime() + "@example.com", ChooseModeActivity.class);
        PreferencesManager.INSTANCE.putIsTutorialFinished(true);
        // Reset before the handler is installed, so an error left by an earlier test cannot fail
        // this one.
        crashed = null;
        Thread.currentThread().setUncaughtExceptionHandler((thread, error) -> crashed = error);
        // Registered before setup(), so a billing connection started while the activity is created
        // finds and binds the service.
        playStore(RuntimeEnvironment.getApplication());
        MainSwitcherActivity director = (screen = Robolectric.buildActivity(MainSwitcherActivity.class).setup()).get();
        // The promo dialog that plans() waits for is shown once the usage arrives, so every later
        // step depends on this wait.
        waitFor(() -> director.getTotalUsage() != null);
        return director;
    }

    /** The free plan's promo dialog, shown when the usage arrives, opens the plans. */
    private static View plans(MainSwitcherActivity director) throws Exception {
        // Waits for the promo dialog specifically, since another dialog may be the latest one
        // shown at first.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_subscription_promo_subscribe_button) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_subscription_promo_subscribe_button).performClick();
        // Waits until the monthly card is visible, not only until the fragment is attached, before
        // returning the list's view.
        waitFor(() -> shown(director) instanceof SubscriptionFragment && visible(shown(director).getView(), R.id.part_subscriptions_monthly));
        return shown(director).getView();
    }

    /** A plan's "see plan" link opens its details. */
    private static View details(MainSwitcherActivity director, View plan) throws Exception {
        plan.findViewById(R.id.part_subscription_see_plan_text).performClick();
        waitFor(() -> shown(director) instanceof SubscriptionDetailsFragment && visible(shown(director).getView(), R.id.subscription_info));
        return shown(director).getView();
    }

    /**
     * The Play Store's billing service as the billing library finds and binds it: isBillingSupported says
     * yes, product details for the plans it sells, and a buy intent for them.
     */
    private static void playStore(Application app) throws Exception {
        // A ResolveInfo for the BIND intent lets the package manager query find the service;
        // bindService on the same component then gets the binder set up below.
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = store.getPackageName();
        info.serviceInfo.name = store.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), info);
        // the library's IInAppBillingService interface (its AIDL descriptor below)
        Class<?> service = Class.forName("com.google.android.gms.internal.play_billing.zzd");
        Binder binder = new Binder();
        // Every call on the proxy gets an answer: asBinder returns the binder and int-returning
        // methods return 0. Any other method returns a Bundle with RESPONSE_CODE 0. That bundle
        // also gets a DETAILS_LIST when an argument bundle holds ITEM_ID_LIST, and a BUY_INTENT
        // when an argument equals one of the two product ids. For example, a query for [MONTHLY,
        // YEARLY] returns two JSON entries. A buy call for any other id returns no BUY_INTENT.
        Object answers = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] {service}, (proxy, method, args) -> {
            if (method.getName().equals("asBinder")) return binder;
            if (method.getReturnType() == int.class) return 0;
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 0);
            for (Object arg : args) {
                if (arg instanceof Bundle && ((Bundle) arg).containsKey("ITEM_ID_LIST")) {
                    ArrayList<String> details = new ArrayList<>();
                    for (String sku : ((Bundle) arg).getStringArrayList("ITEM_ID_LIST")) details.add(product(sku));
                    answer.putStringArrayList("DETAILS_LIST", details);
                } else if (MONTHLY.equals(arg) || YEARLY.equals(arg)) {
                    // The sku rides in the wrapped intent's extras, and storeAnswers reads it back
                    // through the shadow's saved intent to fill the purchase's productId.
                    answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, new Intent("store.buy").putExtra("sku", (String) arg), PendingIntent.FLAG_IMMUTABLE));
                }
            }
            return answer;
        });
        // With an interface attached under this descriptor, queryLocalInterface returns the proxy,
        // so the library calls it directly instead of sending transactions through the binder.
        binder.attachInterface((IInterface) answers, "com.android.vending.billing.IInAppBillingService");
        shadowOf(app).setComponentNameAndServiceForBindService(store, binder);
    }

    /**
     * JSON in the store's product-details shape. MONTHLY gives $4.99 (4990000 micros), P1M and no
     * introductory price. Every other id is treated as yearly: $39.99 (39990000 micros), P1Y and
     * an introductory $19.99.
     */
    private static String product(String sku) {
        boolean monthly = MONTHLY.equals(sku);
        return "{\"productId\":\"" + sku + "\",\"type\":\"subs\",\"title\":\"Pro\",\"description\":\"Pro\",\"price\":\""
                + (monthly ? "$4.99" : "$39.99") + "\",\"price_amount_micros\":" + (monthly ? 4990000 : 39990000)
                + ",\"price_currency_code\":\"USD\",\"subscriptionPeriod\":\"" + (monthly ? "P1M" : "P1Y") + "\""
                + (monthly ? "" : ",\"introductoryPrice\":\"$19.99\"") + ",\"skuDetailsToken\":\"details-" + sku + "\"}";
    }

    /** The billing screen the library started runs the store's buy intent; the store answers it. */
    private static void storeAnswers(MainSwitcherActivity director, int result, int response, String token) throws Exception {
        Intent started = shadowOf(director).getNextStartedActivity();
        // The click must have started the library's ProxyBillingActivity; its intent carries the
        // BUY_INTENT extra from the proxy's answer.
        assertEquals(ProxyBillingActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<ProxyBillingActivity> billing = Robolectric.buildActivity(ProxyBillingActivity.class, started).create();
        // Creating the activity makes it start the buy intent's sender with request code 100, and
        // the test answers on that same code below.
        assertEquals(100, shadowOf(billing.get()).getLastIntentSenderRequest().requestCode);
        Intent buy = shadowOf((PendingIntent) started.getParcelableExtra("BUY_INTENT")).getSavedIntent();
        Intent answer = new Intent().putExtra("RESPONSE_CODE", response);
        // Purchase data is added only for response code 0. It carries the sku taken from the buy
        // intent and the caller's token, so posted() can match it later.
        if (response == 0) {
            answer.putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"GPA.1\",\"packageName\":\"com.garrilin.switcher\",\"productId\":\"" + buy.getStringExtra("sku")
                    + "\",\"purchaseTime\":" + System.currentTimeMillis() + ",\"purchaseState\":0,\"purchaseToken\":\"" + token + "\",\"autoRenewing\":true,\"acknowledged\":false}");
            answer.putExtra("INAPP_DATA_SIGNATURE", "signature");
        }
        // Delivers the store's answer as the result for request 100; the activity is then
        // destroyed, as it would be after finishing.
        shadowOf(billing.get()).callOnActivityResult(100, result, answer);
        billing.destroy();
    }

    private static Map<?, ?> posted(String token) throws Exception {
        BackendServer backend = TestBackend.start();
        // Purchases are posted asynchronously, so this waits for one whose nested purchase map has
        // the token, then returns that map; the findFirst cannot come up empty once the wait has
        // passed.
        waitFor(() -> backend.purchases().stream().anyMatch(p -> token.equals(((Map<?, ?>) p.get("purchase")).get("purchaseToken"))));
        return backend.purchases().stream().map(p -> (Map<?, ?>) p.get("purchase")).filter(p -> token.equals(p.get("purchaseToken"))).findFirst().get();
    }

    /** The screen shown over the director's main view (the plans and their details). */
    private static Fragment shown(MainSwitcherActivity director) {
        // Null when no fragment sits in that container.
        return director.getSupportFragmentManager().findFragmentById(R.id.switcher_main_wrapper);
    }

    private static boolean visible(View root, int id) {
        // False instead of throwing when the view has no root yet or the id is not in it.
        return root != null && root.findViewById(id) != null && root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null while no dialog is showing, or when the latest one has no OK title, so waitFor
        // keeps polling.
        if (dialog == null || !dialog.isShowing()) return null;
        TextView title = dialog.findViewById(R.id.dialog_ok_title);
        return title == null ? null : title.getText().toString();
    }
}
