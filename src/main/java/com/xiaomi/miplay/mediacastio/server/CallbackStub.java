/*
 * Gives an abstract base type over the callback Binder stub and adds no members.
 */
package com.xiaomi.miplay.mediacastio.server;

public abstract class CallbackStub extends CastServerCallback.Stub {
}
