package pl.obdafen.osm.console;

/**
 *
 * @param <T> For passing data back from the onComplete method
 */
public interface Callback<T> {
    /**
     * Receives whatever result the finished work hands back.
     */
    void onComplete(T result);
}
