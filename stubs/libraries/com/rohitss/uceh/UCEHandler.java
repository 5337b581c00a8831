// Stand-in for the uncaught-exception handler library (com.rohitss.uceh), which no registry here
// serves: build() installs a handler that logs the crash and hands it on.
package com.rohitss.uceh;

import android.content.Context;
import android.util.Log;

public final class UCEHandler {
    public static class Builder {
        public Builder(Context context) {
        }

        public void build() {
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
                Log.e("UCEHandler", "Uncaught exception in " + thread.getName(), error);
                if (previous != null) previous.uncaughtException(thread, error);
            });
        }
    }
}
