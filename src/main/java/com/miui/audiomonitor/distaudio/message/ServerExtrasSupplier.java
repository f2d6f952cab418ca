/*
 * Supplies RPC server extras as a Bundle that sets CHANNEL_OPTIONAL_USE_CELLULAR to 1, and returns
 * the same setting whatever context is passed.
 */
package com.miui.audiomonitor.distaudio.message;

import android.os.Bundle;

import com.xiaomi.json.rpc.RpcOptions;

public class ServerExtrasSupplier implements RpcOptions.ServerExtrasSupplier {
    @Override
    public <C> RpcOptions.ServerExtras<C> getExtras(C context) {
        Bundle config = new Bundle();
        config.putInt("CHANNEL_OPTIONAL_USE_CELLULAR", 1);
        return new RpcOptions.ServerExtras<C>((C) config);
    }
}
