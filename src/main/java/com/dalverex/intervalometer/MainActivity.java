/*
 * Shows the start screen, which opens the system accessibility settings until the intervalometer
 * service connects, and sells one in-app premium product through the Play Billing library.
 * onCreate builds the billing client and starts its connection. When setup answers OK, the
 * activity queries the owned in-app purchases and records whether the premium product is among
 * them. It records this both in the static isPremiumPurchased flag and in the default
 * SharedPreferences under "isPurchased". Tapping the premium image queries that product's details
 * and launches a billing flow. The outcome comes back through onPurchasesUpdated, which feeds the
 * same recording step, and every result is reported as a short toast.
 */
package com.dalverex.intervalometer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * The product id used both by the details query and by the ownership check; onCreate puts it
     * into skuList as its only entry.
     */
    static String inAppItemPremium = "com.dalverex.intervalometer.extended";
    private BillingClient billingClient;
    SharedPreferences preferences;
    ImageView premium;
    List<String> skuList = new ArrayList<>();
    /**
     * Static, so it outlives this activity and other classes in the package can read it. It is
     * rewritten only when a non-null purchase list arrives, and its value is mirrored in
     * preferences under "isPurchased".
     */
    static boolean isPremiumPurchased = false;
    /**
     * Set true only when billing setup answers OK; the disconnect callback leaves it as it is, and
     * purchaseItem checks it before making any query.
     */
    boolean isConnectedToGooglePlay = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Preferences must be ready before connectToGooglePlay runs, because an OK setup answer
        // goes on to updatePremiumState, which writes through them.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        skuList.add(inAppItemPremium);
        // This activity is the purchase listener, so the result of every billing flow lands in
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this).setListener(this).build();
        connectToGooglePlay();

        premium = (ImageView) findViewById(R.id.premium);
        premium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchaseItem();
            }
        });

        // Once the service is connected, it reacts to this button's click event itself.
        Button intervalometerBtn = (Button) findViewById(R.id.intervalometerBtn);
        intervalometerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the service is not connected, each tap opens the system accessibility
                // settings; once it is connected, this listener does nothing.
                if (!MyAccessibility.isServiceConnected) {
                    startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                }
            }
        });
    }

    // Stores whether the premium item is among the given purchases
    private void updatePremiumState(List<Purchase> purchases){
        // A null list leaves both the flag and the stored value as they were.
        if(purchases != null) {
            // Cleared first so that a list without the premium product undoes an earlier true; for
            // example, a list holding only another product id stores false.
            isPremiumPurchased = false;
            for(Purchase purchase : purchases) {
                if(purchase.getSku().equals(inAppItemPremium)) {
                    isPremiumPurchased = true;
                }
            }
            // apply() queues the disk write, but the in-memory preferences show the new value at
            // once.
            SharedPreferences.Editor editor = preferences.edit();
            if(isPremiumPurchased) {
                editor.putBoolean("isPurchased", true);
            }else{
                editor.putBoolean("isPurchased", false);
            }
            editor.apply();

        }
    }

    public void getPurchasedItem(){
        // Asks only for in-app products; the call is synchronous, so the flag is current when this
        // method returns.
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        List<Purchase> purchases = purchasesResult.getPurchasesList();
        updatePremiumState(purchases);
    }

    public void purchaseItem(){
        // Without a successful setup, no query is made and the user only sees a toast.
        if(isConnectedToGooglePlay){
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                    // Any non-OK code or a null list ends here without a message. Otherwise a
                    // billing flow is launched for each details entry returned for the single id
                    // in skuList.
                    if(responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null){
                        for(SkuDetails skudetails : skuDetailsList){
                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skudetails).build();
                            billingClient.launchBillingFlow(MainActivity.this, billingFlowParams);
                        }
                    }
                }
            });
        }else{
            print("not connected to Google Play");
        }
    }

    public void connectToGooglePlay(){
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // Any other answer leaves the connection flag false and the stored purchase state
                // untouched.
                if(responseCode == BillingClient.BillingResponse.OK){
                    isConnectedToGooglePlay = true;
                    getPurchasedItem();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only shows a toast: the connection flag is not cleared and no reconnection is
                // tried here.
                print("Couldn't connect to Google Play Services");
            }
        });
    }

    // After purchase You will get results here
    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        // An OK answer with a null list falls through to the generic error toast below rather than
        // the success one.
        if(responseCode == BillingClient.BillingResponse.OK && purchases != null){
            print("Purchase completed");
            updatePremiumState(purchases);
        }else if(responseCode == BillingClient.BillingResponse.USER_CANCELED){
            print("Purchase cancelled");
        }else if(responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED){
            // Ownership is only reported here; the flag and stored value change only through a
            // purchase query or an OK answer that carries a list.
            print("Item already owned");
        }else{
            print("Purchase error: Please make sure your device is connected to Google Play online");
        }
    }


    public void print(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
