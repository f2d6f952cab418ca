/*
 * Stand-in for the continuity SDK's ConfirmInfo (see ContinuityChannelManager): what a side is
 * asked to confirm when a channel opens.
 */
package com.xiaomi.continuity.channel;

public class ConfirmInfo {
}
