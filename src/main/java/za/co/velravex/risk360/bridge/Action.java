/*
 * Single-method callback interface that takes no arguments and returns nothing.
 */
package za.co.velravex.risk360.bridge;

public interface Action {
    void invoke();
}
