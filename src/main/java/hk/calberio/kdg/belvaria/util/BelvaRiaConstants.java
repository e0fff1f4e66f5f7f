/*
 * Final class that declares no members, so it holds no constants.
 */
package hk.calberio.kdg.belvaria.util;

public final class BelvaRiaConstants {
}
