// Stand-in for Google Play services' Plus (play-services-plus, which is not served any more).
// Plus.API makes a GoogleApiClient sign in with the device's Google account; AccountApi and
// PeopleApi answer from that account. Nothing is asked of any server.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {

    public static final Api API = new Api();
    public static final Scope SCOPE_PLUS_LOGIN = new Scope();
    public static final Account AccountApi = new Account();
    public static final People PeopleApi = new People();

    // The profile and avatar addresses point at the local backend replacement.
    private static final String PROFILE_URL = "http://localhost:8765/people/";
    private static final String AVATAR_URL = "http://localhost:8765/images/avatar_default.png?sz=50";

    private Plus() {
    }

    public static final class Account {

        private Account() {
        }

        /**
         * The e-mail of the account the client signed in with, or null when it is not connected.
         */
        public String getAccountName(GoogleApiClient client) {
            android.accounts.Account account = client.getAccount();
            return account == null ? null : account.name;
        }

        /**
         * Forgets the account chosen for this client.
         */
        public void clearDefaultAccount(GoogleApiClient client) {
            client.clearAccount();
        }
    }

    public static final class People {

        private People() {
        }

        /**
         * The signed-in user made from the client's Google account, or null when it is not
         * connected.
         */
        public Person getCurrentPerson(GoogleApiClient client) {
            android.accounts.Account account = client.getAccount();
            if (account == null) {
                return null;
            }
            String name = account.name;
            int at = name.indexOf('@');
            String displayName = at < 0 ? name : name.substring(0, at);
            String id = String.valueOf(name.hashCode() & Integer.MAX_VALUE);
            return new Person(id, displayName, PROFILE_URL + id, AVATAR_URL);
        }
    }
}
