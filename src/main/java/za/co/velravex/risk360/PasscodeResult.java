/*
 * Lists authorization states: authorizing, authorized, failed and setting a new code.
 */
package za.co.velravex.risk360;

enum PasscodeResult {
    AUTHORIZING,
    AUTHORIZED,
    AUTH_FAILED,
    SET_NEW_CODE
}
