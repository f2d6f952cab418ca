/*
 * Stand-in for the continuity SDK's BusinessServiceInfo (see NetworkingManager): a service that a
 * ServiceListener hears of.
 */
package com.xiaomi.continuity.networking;

public class BusinessServiceInfo {
}
