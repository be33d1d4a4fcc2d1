/*
 * Lists pairing states: none, pairing, waiting, paired, timeout, failed, unpairing and available.
 */
package za.co.velravex.risk360;

enum PairState {
    NONE,
    PAIRING,
    PAIRED_COMPLETED,
    WAITING_FOR_USER,
    PAIRED,
    TIMEOUT,
    FAILED,
    UNPAIRING,
    AVAILABLE
}
