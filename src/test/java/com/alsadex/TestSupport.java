package com.alsadex;

import android.content.Context;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import stubs.SignInServer;

public final class TestSupport {

    public static final String ACCOUNT_TYPE = "com.alsadex.viscom.auth";

    /** Callbacks of either auth helper that note the name of each call they get. */
    public static <T> T recorder(final Class<T> callbacks, final List<String> calls) {
        return callbacks.cast(Proxy.newProxyInstance(callbacks.getClassLoader(), new Class<?>[]{callbacks},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                }));
    }

    /** Starts the sign-in stand-in, knowing ann with password secret, where the app's setting points. */
    public static SignInServer startServer(final Context context) throws Exception {
        int port = URI.create(context.getString(R.string.server_url)).getPort();
        return new SignInServer(port, Collections.singletonMap("ann", "secret"));
    }
}
