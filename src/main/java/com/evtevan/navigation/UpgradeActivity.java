/*
 * Upgrade and subscription screen. On view binding it shows status text from user preferences,
 * connects the billing client and loads the price of one in-app product. The action button either
 * launches the billing flow or retries a failed step. Purchase results go through
 * processPurchases, which consumes each purchase, verifies it with the server through the REST
 * client and, once all are verified, syncs user status. The sync stores status, ending and
 * recurring flag in preferences, then opens the thank-you screen or redraws this one. The
 * processing flag blocks back and hides menu items while work runs, and pendingOperation tells the
 * action button what to retry.
 */
package com.evtevan.navigation;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.evtevan.navigation.api.RouteApi;
import com.evtevan.navigation.api.incoming.PurchaseResponse;
import com.evtevan.navigation.api.incoming.UserStatusResponse;
import com.evtevan.navigation.api.outgoing.PurchaseMessage;
import com.evtevan.navigation.onboarding.OnboardingActivity_;
import com.evtevan.navigation.preferences.SettingsPreferences;
import com.evtevan.navigation.preferences.UserPreferences;
import com.evtevan.navigation.util.ExpiryChecker;
import com.evtevan.navigation.util.NetworkUtils;
import com.evtevan.navigation.util.DisplayUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.rest.spring.annotations.RestService;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@EActivity(R.layout.upgrade_screen)
public class UpgradeActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    @Bean
    UserPreferences userStore;

    @Bean
    SettingsPreferences settings;

    @ViewById
    TextView priceText, titleText, messageText;
    @ViewById
    FrameLayout actionContainer;
    @ViewById
    RelativeLayout contentLayout;
    @ViewById
    ProgressBar progressBar;

    @ViewById
    Toolbar toolbar;

    @RestService
    RouteApi apiClient;

    @Bean
    DisplayUtils progressNotifier;

    private Menu optionsMenu;

    /**
     * forced is recomputed on each refresh. priceAvailable becomes true only after the billing
     * query returned a non-empty price.
     */
    boolean forced = false, priceAvailable = false;
    private BillingClient billingClient;
    /**
     * Holds the last product returned by the query. It is null until then, which keeps the buy
     * action from launching.
     */
    SkuDetails skuDetails = null;

    /**
     * Set by processPurchases. Cleared by a successful sync or by either error view.
     */
    boolean processing = false;
    /**
     * Holds "sync", "purchase" or empty. The error views set it; a successful sync resets it to
     * empty, so the action button then starts a new purchase.
     */
    String pendingOperation = "";
    boolean purchaseAborted = false;
    /**
     * pendingPurchases is the size of the current batch, and the sync runs only when
     * completedPurchases reaches it. For example, 2 purchases need 2 successful verifications.
     */
    int pendingPurchases = 0, completedPurchases = 0;

    /**
     * NEW_TASK allows starting from a non-activity context. CLEAR_TOP removes activities above an
     * existing instance in the task.
     */
    public static Intent createIntent(Context context) {
        Intent ret = UpgradeActivity_.createBuilder(context).get();
        ret.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return ret;
    }

    public boolean isIdle() {
        return !processing;
    }

    /**
     * True when ExpiryChecker.isExpired reports so for the stored status, ending and recurring
     * values at the current time, and nothing is processing. It decides the up arrow and the
     * logout item.
     */
    public boolean isSubscriptionActive() {
        boolean weeksOver = ExpiryChecker.isExpired(userStore.getStatus().get(), userStore.getEnding().get(), System.currentTimeMillis(), userStore.getRecurring().get());
        return weeksOver && !processing;
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while purchases or a sync are in progress.
        if (!isIdle()) return;
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so updateMenuVisibility can change items later. Before this call the field is null
        // and that method does nothing.
        this.optionsMenu = menu;
        getMenuInflater().inflate(R.menu.upgrade, menu);
        updateMenuVisibility();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.home:
            case R.id.homeAsUp:
                onBackPressed();
                return true;
            case R.id.upgradeForceSync:
                // Reprocesses every owned in-app purchase with single=false, so a successful sync
                // ends by redrawing this screen.
                processPurchases(false, null);
                return true;
            case R.id.upgradeLogout:
                new AlertDialog.Builder(this)
                        .setMessage(R.string.logout_confirm)
                        .setPositiveButton(R.string.ok, this::onLogoutConfirmed)
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    void updateMenuVisibility() {
        if (optionsMenu != null) {
            optionsMenu.findItem(R.id.upgradeForceSync).setVisible(!processing);
            // Logout shows only when idle and when isSubscriptionActive is false.
            optionsMenu.findItem(R.id.upgradeLogout).setVisible(!processing && !isSubscriptionActive());
        }
    }

    /**
     * Runs after view binding and again from onUpgradeSuccess. Each run builds and connects a new
     * billing client.
     */
    @AfterViews
    void refreshUpgradeScreen() {

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.status_iap);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isSubscriptionActive());

        }

        // determine forced or not
        forced = (userStore.getEnding().get() != null && !userStore.getEnding().get().equals("") && System.currentTimeMillis() > Long.parseLong(userStore.getEnding().get()) * 1000 && userStore.getStatus().get() != 2);

        // formatted date
        String date = "-";
        DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(getApplicationContext());
        // Uses the same seconds-to-milliseconds conversion. Without an ending the date stays "-".
        if (userStore.getEnding().get() != null && !userStore.getEnding().get().equals(""))
            date = dateFormat.format(new Date(Long.parseLong(userStore.getEnding().get()) * 1000));

        // messages
        messageText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        if (forced) {
            SpannableStringBuilder str = new SpannableStringBuilder(getString(R.string.upgrade_forced_text));
            // The bold span covers the first occurrence of the bold string inside the forced text.
            // For example, text "Pay now" with bold "now" gives index 4 and end 7. The bold string
            // has to appear in that text.
            int index = getString(R.string.upgrade_forced_text).indexOf(getString(R.string.upgrade_forced_text_bold));
            int end = index + getString(R.string.upgrade_forced_text_bold).length();
            str.setSpan(new StyleSpan(Typeface.BOLD), index, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            titleText.setText(R.string.upgrade_forced_title);
            messageText.setText(str);
        } else if (userStore.getStatus().get() != 2) {
            titleText.setText(R.string.upgrade_trial_title);
            messageText.setText(getString(R.string.upgrade_default_text, getString(R.string.status_type_trial), date));
        } else {
            titleText.setText(R.string.upgrade_subscription_title);
            messageText.setText(getString(R.string.upgrade_default_text, getString(R.string.status_type_subscription), date));
        }

        actionContainer.setVisibility(View.VISIBLE);

        // init iap
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // The connection is asynchronous. The price loads only after an OK setup; any setup
        // failure or later disconnect marks the price unavailable, and no reconnect is attempted
        // here.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    querySkuDetails();
                } else {
                    priceAvailable = false;
                    priceText.setText(R.string.upgrade_buy_unavailable);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                priceAvailable = false;
                priceText.setText(R.string.upgrade_buy_unavailable);
            }
        });

    }

    void querySkuDetails() {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        List<String> skuList = new ArrayList<>();
        // A single product id is queried as an in-app product.
        skuList.add("mra_nav_3year");
        params.setSkusList(skuList).setType("inapp");
        billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                String price = "";
                // If several details come back, the last one's price and details win. An empty
                // list keeps the price empty and shows the unavailable text.
                for (SkuDetails skuDetails : skuDetailsList) {
                    price = skuDetails.getPrice();
                    UpgradeActivity.this.skuDetails = skuDetails;
                }
                if (!price.equals("")) {
                    priceAvailable = true;
                    priceText.setText(getString(R.string.upgrade_buy_price, price));
                } else {
                    priceAvailable = false;
                    priceText.setText(R.string.upgrade_buy_unavailable);
                }
            } else {
                priceAvailable = false;
                priceText.setText(R.string.upgrade_buy_unavailable);
            }
        });
    }

    // retries a failed sync or purchase, otherwise starts the billing flow
    @Click(R.id.actionButton)
    void retryPendingOperation() {
        // Without network it stops here with a dialog and leaves pendingOperation unchanged, so
        // the next tap retries the same step.
        boolean coneected = NetworkUtils.isNetworkAvailable(this);
        if (!coneected) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.network_disabled)
                    .setMessage(R.string.network_disabled_long)
                    .setPositiveButton(R.string.ok, null)
                    .show();
            return;
        }
        switch (pendingOperation) {
            case "sync":
                // Runs with finish and firstTry false: no repeat on failure, and a redraw of this
                // screen on success.
                syncUserStatus(false, false);
                break;
            case "purchase":
                processPurchases(false, null);
                break;
            case "":
            default:
                // Without a loaded price and product, the tap does nothing.
                if (priceAvailable && skuDetails != null) {
                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails)
                            .build();
                    // The result is only logged. The purchase outcome arrives later in
                    // onPurchasesUpdated.
                    BillingResult billingResult = billingClient.launchBillingFlow(this, flowParams);
                    Log.i("UpgradeActivity", "launchBillingFlow returned " + billingResult);
                }
                break;
        }
    }

    /**
     * Clears both preference stores and the two local databases, then opens onboarding with
     * CLEAR_TASK so no earlier screen stays on the back stack.
     */
    void logout() {
        userStore.clear();
        settings.clear();
        deleteDatabase("EVTEVAN");
        deleteDatabase("JobDatabase");
        OnboardingActivity_.newIntentBuilder(this).flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK).start();
    }

    private void onLogoutConfirmed(DialogInterface dlg, int which) {
        logout();
        dlg.dismiss();
    }

    /**
     * finish chooses the ending: true opens the thank-you screen and closes this one, false
     * redraws through onUpgradeSuccess. firstTry allows one repeated call after a null response or
     * an exception.
     */
    void syncUserStatus(boolean finish, boolean firstTry) {
        updateMenuVisibility();
        // Switches the screen to the sync progress view before the request.
        showSyncError(false, -1);
        boolean connected = NetworkUtils.isNetworkAvailable(this);
        if (connected) {
            try {
                UserStatusResponse userStatus = apiClient.getUserStatus();
                if (userStatus != null) {
                    // Only a "success" status stores the values and ends processing.
                    if (userStatus.getStatus().equals("success")) {

                        userStore.getUserId().put(userStatus.getUserID());
                        userStore.getStatus().put(userStatus.getNavStatus());
                        userStore.getEnding().put(userStatus.getEnding());
                        userStore.getRecurring().put(userStatus.isRecurring());

                        processing = false;
                        pendingOperation = "";
                        progressNotifier.onProcessingFinished(this);

                        if (finish) {
                            ThankYouActivity_.intent(this).start();
                            finish();
                        } else {
                            onUpgradeSuccess();
                        }
                    }
                } else {
                    // A null response gets one repeat, then error code 3.
                    if (firstTry) syncUserStatus(finish, false);
                    else showSyncError(true, 3);
                }
            } catch (Exception e) {
                // An exception gets one repeat, then error code 2. Missing network gives code 1
                // straight away.
                if (firstTry) syncUserStatus(finish, false);
                else {
                    showSyncError(true, 2);
                    e.printStackTrace();
                }
            }

        } else {
            showSyncError(true, 1);
        }
    }

    /**
     * The annotation posts the call to the UI thread, so it can be called from any thread.
     */
    @UiThread
    void showSyncError(boolean show, int error) {
        // true switches to the retry state marked "sync". false shows the spinner and hides the
        // message and the action.
        if (show) {
            pendingOperation = "sync";
            processing = false;
            progressNotifier.onProcessingFinished(this);
            titleText.setText(R.string.upgrade_process_sync_oops);
            progressBar.setVisibility(View.GONE);
            messageText.setVisibility(View.VISIBLE);
            messageText.setText(getString(R.string.upgrade_process_sync_error, String.valueOf(error)));
            actionContainer.setVisibility(View.VISIBLE);
            priceText.setText(R.string.retry);
        } else {
            titleText.setText(R.string.upgrade_process_sync_title);
            progressBar.setVisibility(View.VISIBLE);
            messageText.setVisibility(View.GONE);
            actionContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Consumes the purchase by its token asynchronously, and the result goes to onPurchaseResult.
     * When offline, it sets purchaseAborted and shows code 101 without consuming.
     */
    void acknowledgePurchase(boolean showUi, boolean firstTry, Purchase purchase) {
        boolean connected = NetworkUtils.isNetworkAvailable(this);
        if (connected) {
            ConsumeParams ackPurchaseParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            billingClient.consumeAsync(ackPurchaseParams, (BillingResult billingResult, String str) -> onPurchaseResult(showUi, firstTry, purchase, billingResult, str));
        } else {
            purchaseAborted = true;
            showPurchaseStatus(showUi, true, false, 101);
        }
    }

    private void onPurchaseResult(boolean showUi, boolean firstTry, Purchase purchase, BillingResult billingResult, String str) {
        // ITEM_NOT_OWNED is accepted alongside OK, so a purchase that is no longer owned, such as
        // one consumed on an earlier attempt, still goes on to server verification.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK || billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
            verifyPurchase(showUi, firstTry, purchase);
        } else {
            purchaseAborted = true;
            // Any other response code shows the purchase error with that code.
            showPurchaseStatus(showUi, true, true, billingResult.getResponseCode());
        }
    }

    /**
     * single is true for a purchase just made, where the final sync opens the thank-you screen. It
     * is false for a retry or forced sync over all owned purchases. A null applyList means the
     * owned in-app purchases are queried.
     */
    void processPurchases(boolean single, List<Purchase> applyList) {

        processing = true;
        updateMenuVisibility();
        progressNotifier.onProcessingStarted(this);
        // Counters and the abort flag are reset so a retried batch starts from zero.
        completedPurchases = 0;
        purchaseAborted = false;
        showPurchaseStatus(single, false, false, -1);

        List<Purchase> list = applyList;
        if (list == null) list = billingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();

        if (list != null) {
            pendingPurchases = list.size();
            // With nothing to consume, it goes straight to the status sync.
            if (pendingPurchases == 0) {
                syncUserStatus(single, true);
            } else {
                for (Purchase purchase : list) {
                    // Failure paths set purchaseAborted, which stops this loop from sending
                    // further purchases.
                    if (!purchaseAborted) acknowledgePurchase(single, true, purchase);
                }
            }
        }

    }

    void verifyPurchase(boolean single, boolean firstTry, Purchase purchase) {
        try {
            // Sends the first product id, the token and the raw JSON of the purchase to the
            // server.
            PurchaseResponse response = apiClient.purchase(new PurchaseMessage(purchase.getSkus().get(0), purchase.getPurchaseToken(), purchase.getOriginalJson()));
            if (response != null) {
                if (response.getStatus().equals("success")) {
                    completedPurchases++;
                    // Only the last verification of the batch triggers the sync. For example, with
                    // 3 purchases only the third success does.
                    if (completedPurchases == pendingPurchases) {
                        syncUserStatus(single, true);
                    }
                }
            } else {
                // A null response on the first try repeats the consume and the verification once.
                // A second failure shows code 103; an exception on the second try shows code 102.
                if (firstTry) {
                    acknowledgePurchase(single, false, purchase);
                } else {
                    purchaseAborted = true;
                    showPurchaseStatus(single, true, false, 103);
                }
            }
        } catch (Exception e) {
            if (firstTry) {
                acknowledgePurchase(single, false, purchase);
            } else {
                purchaseAborted = true;
                e.printStackTrace();
                showPurchaseStatus(single, true, false, 102);
            }
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // OK with a null list falls through to the error check below.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            processPurchases(true, list);
        } else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
            showPurchaseStatus(true, true, true, billingResult.getResponseCode());
        }
    }

    /**
     * When showError is true, it enters the retry state marked "purchase", and purchase picks the
     * purchase error text over the sync text. When false, it shows progress, with a title that
     * depends on single.
     */
    void showPurchaseStatus(boolean single, boolean showError, boolean purchase, int error) {
        if (showError) {
            pendingOperation = "purchase";
            processing = false;
            progressNotifier.onProcessingFinished(this);
            titleText.setText(R.string.upgrade_process_sync_oops);
            progressBar.setVisibility(View.GONE);
            messageText.setVisibility(View.VISIBLE);
            if (purchase) {
                messageText.setText(getString(R.string.upgrade_process_purchase_error, String.valueOf(error)));
            } else {
                messageText.setText(getString(R.string.upgrade_process_sync_error, String.valueOf(error)));
            }
            actionContainer.setVisibility(View.VISIBLE);
            priceText.setText(R.string.retry);
        } else {
            titleText.setText(single ? R.string.upgrade_process_purchase_justnow : R.string.upgrade_process_purchase_all);
            progressBar.setVisibility(View.VISIBLE);
            messageText.setVisibility(View.GONE);
            actionContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a toast, then redraws. The redraw also rebuilds the billing client and queries the
     * price again.
     */
    void onUpgradeSuccess() {
        Toast.makeText(this, R.string.upgrade_thankyou_toast, Toast.LENGTH_LONG).show();
        refreshUpgradeScreen();
    }

}
