package retrofit;

/**
 * The SDK's typed API error, handed to LanravoCallback.failure. It sits in Retrofit's package because
 * RetrofitError's constructor is package-private; it keeps the url, response, kind and cause of the
 * Retrofit error it wraps, so callers can still tell a network failure from an HTTP one.
 */
public class LanravoError extends RetrofitError {

    public LanravoError(String message, RetrofitError error) {
        // The wrapped error's url, response, success type, kind and cause carry over under the new
        // message.
        super(message, error.getUrl(), error.getResponse(), null, error.getSuccessType(), error.getKind(), error.getCause());
    }
}
