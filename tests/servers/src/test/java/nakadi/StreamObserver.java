/*
 * Gives PriceObserver the onNext callback that the Nakadi flow calls with each batch record.
 */
package nakadi;

/**
 * Stands in for nakadi-java's StreamObserver (net.dehora.nakadi:nakadi-java-client, which Maven
 * Central does not serve): the callback a consumer's stream calls with each batch record.
 */
public interface StreamObserver<T> {

    void onNext(T record);
}
