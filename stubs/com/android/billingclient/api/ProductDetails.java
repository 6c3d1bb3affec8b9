/* Stand-in for Google Play Billing (not served here, no Play Store): a product with its offers and prices. */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Built by test hooks: an in-app product keeps only its latest price, and a subscription gains one
 * offer per call, each with a single pricing phase.
 */
public final class ProductDetails {
    private final String id, type;
    private final List<SubscriptionOfferDetails> offers = new ArrayList<>();
    private OneTimePurchaseOfferDetails oneTime;

    ProductDetails(String id, String type) { this.id = id; this.type = type; }

    void addOffer(String offerId, String price) {
        if (BillingClient.ProductType.INAPP.equals(type)) oneTime = new OneTimePurchaseOfferDetails(price);
        else offers.add(new SubscriptionOfferDetails(offerId, price));
    }

    public String getProductId() { return id; }
    public String getProductType() { return type; }
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return oneTime; }
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() { return offers.isEmpty() ? null : offers; }

    public static final class OneTimePurchaseOfferDetails {
        private final String price;

        OneTimePurchaseOfferDetails(String price) { this.price = price; }

        public String getFormattedPrice() { return price; }
    }

    public static final class SubscriptionOfferDetails {
        private final String offerId;
        private final PricingPhases phases;

        SubscriptionOfferDetails(String offerId, String price) {
            this.offerId = offerId;
            phases = new PricingPhases(Collections.singletonList(new PricingPhase(price)));
        }

        public String getOfferId() { return offerId; }
        /**
         * Play Billing gives a token from the store; here it is made from the offer id.
         */
        public String getOfferToken() { return "token-" + offerId; }
        public PricingPhases getPricingPhases() { return phases; }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> list;

        PricingPhases(List<PricingPhase> list) { this.list = list; }

        public List<PricingPhase> getPricingPhaseList() { return list; }
    }

    public static final class PricingPhase {
        private final String price;

        PricingPhase(String price) { this.price = price; }

        public String getFormattedPrice() { return price; }
    }
}
