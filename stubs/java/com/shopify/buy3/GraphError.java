// Stand-in for the Shopify Buy SDK (not served here): an error answered by the in-memory shop.
package com.shopify.buy3;

public class GraphError extends Exception {

    public GraphError(String message) {
        super(message);
    }
}
