/*
 * Reads the stored user profile from the shared DataStore under one fixed key, and casts it to
 * Login.
 */
package com.brarinor.saintgobain.helper;

import com.brarinor.apimodule.model.Login;
import com.brarinor.saintgobain.storage.DataStore;

public final class UserHelper {
    private UserHelper() {
    }

    public static Login getUser() {
        return (Login) DataStore.INSTANCE.readObject("USER_PROFILE", Login.class);
    }
}
