// Stand-in for the sign-in service (sign-in services are not rebuilt here): it signs in the device's
// first account and hands back its name as the user id; with no account nobody is signed in (null).
package com.welverex.stubs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class SignInStandIn {

    public static String signIn(Context context) {
        Account[] accounts = AccountManager.get(context).getAccounts();
        return accounts.length > 0 ? accounts[0].name : null;
    }
}
