/*
 * Stand-in for the Google Play services class com.google.android.gms.plus.Plus, not Play services (Google+ is
 * shut down). For a connected GoogleApiClient, the account and person are the Google account set for this
 * machine in accounts.properties, once the app signed it in (see common.account.AccountPickerActivity).
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.account.AccountPickerActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

import stubs.MachineAccounts;

public class Plus {
    public static final Object API = "Plus.API";
    public static final Object SCOPE_PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";
    public static final Account AccountApi = new Account();
    public static final People PeopleApi = new People();

    public static class Account {
        private Account() {
        }

        /** Forgets the app's signed-in account: the next connect needs a sign-in again. */
        public void clearDefaultAccount(GoogleApiClient client) {
            AccountPickerActivity.clearChosenAccount();
        }

        public String getAccountName(GoogleApiClient client) {
            return client.isConnected() ? MachineAccounts.get("google.email") : null;
        }
    }

    public static class People {
        private People() {
        }

        public Person getCurrentPerson(GoogleApiClient client) {
            if (!client.isConnected()) {
                return null;
            }
            return new Person(MachineAccounts.get("google.id"),
                    MachineAccounts.get("google.name"),
                    MachineAccounts.get("google.image"),
                    MachineAccounts.get("google.url"));
        }
    }
}
