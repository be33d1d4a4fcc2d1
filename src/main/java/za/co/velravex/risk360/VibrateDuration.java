/*
 * Lists nine constants in ascending order, MS200 through MS1000, where MS200 has ordinal 0.
 */
package za.co.velravex.risk360;

enum VibrateDuration {
    MS200,
    MS300,
    MS400,
    MS500,
    MS600,
    MS700,
    MS800,
    MS900,
    MS1000
}
