// Stand-in for the Shopify Buy SDK (not served here): cache policies, accepted and ignored by the in-memory client.
package com.shopify.buy3;

import java.util.concurrent.TimeUnit;

public class HttpCachePolicy {

    public static final HttpCachePolicy CACHE_FIRST = new HttpCachePolicy();

    public ExpireAfter expireAfter(long time, TimeUnit unit) {
        return new ExpireAfter(unit.toMillis(time));
    }

    public static class ExpireAfter extends HttpCachePolicy {
        final long expireMillis;

        ExpireAfter(long expireMillis) {
            this.expireMillis = expireMillis;
        }
    }
}
