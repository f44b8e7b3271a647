package app.schema;

/**
 * Sync outcomes: two success kinds and five failures, split into retryable, non-retryable,
 * unauthorized, conflict and FAIL_PAUSE_OPREPO.
 */
public enum SyncResult {
   SUCCESS,
   SUCCESS_STARTING_ONLY,
   FAIL_RETRY,
   FAIL_NORETRY,
   FAIL_UNAUTHORIZED,
   FAIL_CONFLICT,
   FAIL_PAUSE_OPREPO
}
