package app.auth;

/**
 * Receives the outcome of a pay-auth request.
 */
public interface AuthListener {
    void onResult(AuthResult result);
}
