package app.catalog.data.network;

/**
 * The answer of a backend call, delivered on the main thread. Callers name the failure onFailure
 * or onError: the client calls onFailure, which hands on to onError unless overridden.
 */
public interface ApiCallback<T> {
    void onSuccess(T result);

    default void onFailure(String error) {
        onError(error);
    }

    default void onError(String error) {
    }
}
