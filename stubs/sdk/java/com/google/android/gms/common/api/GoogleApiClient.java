/*
 * Stand-in for the Google Play services class com.google.android.gms.common.api.GoogleApiClient, not Play
 * services. connect() answers on the main thread as Play services does for a Google+ sign-in: when this app
 * has a signed-in account (chosen in the stand-in AccountPickerActivity, the account set for this machine in
 * accounts.properties) it calls onConnected; otherwise onConnectionFailed with SIGN_IN_REQUIRED whose
 * resolution starts that picker. Plus.AccountApi.clearDefaultAccount forgets the account again.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.account.AccountPickerActivity;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        /**
         * This stub never calls onConnectionSuspended; Play services calls it when a connected
         * client loses its connection to the service.
         */
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();
        private final List<Object> apis = new ArrayList<Object>();
        private final List<Object> scopes = new ArrayList<Object>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public Builder addApi(Object api) {
            apis.add(api);
            return this;
        }

        public Builder addScope(Object scope) {
            scopes.add(scope);
            return this;
        }

        /**
         * Play services' build() throws IllegalStateException when no API was added; this stub
         * builds a client anyway, and the APIs and scopes it was given never affect connecting.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private static final int SIGN_IN_REQUIRED = 4;
    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;

    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private int state = DISCONNECTED;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        connectionCallbacks = new ArrayList<ConnectionCallbacks>(builder.connectionCallbacks);
        failedListeners = new ArrayList<OnConnectionFailedListener>(builder.failedListeners);
    }

    public void connect() {
        if (state != DISCONNECTED) {
            return;
        }
        state = CONNECTING;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (state != CONNECTING) {
                    // disconnected before the answer came
                    return;
                }
                if (AccountPickerActivity.isAccountChosen()) {
                    state = CONNECTED;
                    for (ConnectionCallbacks callbacks : connectionCallbacks) {
                        callbacks.onConnected(null);
                    }
                } else {
                    state = DISCONNECTED;
                    ConnectionResult result = new ConnectionResult(SIGN_IN_REQUIRED,
                            new Intent(context, AccountPickerActivity.class));
                    for (OnConnectionFailedListener listener : failedListeners) {
                        listener.onConnectionFailed(result);
                    }
                }
            }
        });
    }

    public void disconnect() {
        state = DISCONNECTED;
    }

    public boolean isConnected() {
        return state == CONNECTED;
    }

    public boolean isConnecting() {
        return state == CONNECTING;
    }
}
