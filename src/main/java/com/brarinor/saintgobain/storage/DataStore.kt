package com.brarinor.saintgobain.storage

import com.google.gson.Gson
import com.brarinor.saintgobain.SaintGobainApplication

/**
 * The main file is wiped on logout; the lifetime file is never cleared here, so its values persist
 * across logins.
 */
object DataStore{
    const val SAINTGOBAIN_SHAREDPREFERENCE = "SAINTGOBAIN_SHAREDPREFERENCE"
    const val SAINTGOBAIN_LIFETIME_SHAREDPREFERENCE = "SAINTGOBAIN_LIFETIME_SHAREDPREFERENCE"
    const val IS_LOGGED_IN = "IS_LOGGED_IN"
    const val IS_DEVICE_VERIFIED = "IS_DEVICE_VERIFIED"
    const val USER_PROFILE = "USER_PROFILE"
    const val TOKEN = "TOKEN"

    /**
     * Throws if called before the application instance is set. Mode 0 is private to this app.
     */
    private fun getPreferences() = SaintGobainApplication.application!!.getSharedPreferences(SAINTGOBAIN_SHAREDPREFERENCE, 0)
    private fun getEditor() = this@DataStore.getPreferences().edit()

    private fun getLifeTimePreferences() = SaintGobainApplication.application!!.getSharedPreferences(
        SAINTGOBAIN_LIFETIME_SHAREDPREFERENCE, 0)
    private fun getLifeTimeEditor() = this@DataStore.getLifeTimePreferences().edit()

    fun saveString(key:String, value:String?){
        this@DataStore.getEditor().apply {
            // A null value removes the key.
            putString(key, value)
            // commit writes to disk synchronously and blocks the calling thread until the write is
            // done.
            commit()
        }
    }
    fun readString(key:String):String?{
        return this@DataStore.getPreferences().getString(key, null)
    }

    fun saveBoolean(key:String, value:Boolean){
        this@DataStore.getEditor().apply {
            putBoolean(key, value)
            commit()
        }
    }
    fun readBoolean(key:String):Boolean{
        return this@DataStore.getPreferences().getBoolean(key, false)
    }

    fun saveObject(key:String, value:Any?){
        this@DataStore.getEditor().apply {
            putString(key, Gson().toJson(value))
            commit()
        }
    }
    fun readObject(key:String, aClass: Class<*>):Any?{
        // A missing key gives null, and Gson returns null for it; callers must cast the result.
        return Gson().fromJson(this@DataStore.getPreferences().getString(key, null), aClass)
    }

    fun clearOnLogout(){
        this@DataStore.getEditor().apply {
            clear()
            commit()
        }
    }

    fun saveLifeTimeBoolean(key:String, value:Boolean){
        this@DataStore.getLifeTimeEditor().apply {
            putBoolean(key, value)
            commit()
        }
    }
    fun readLifeTimeBoolean(key:String):Boolean{
        return this@DataStore.getLifeTimePreferences().getBoolean(key, false)
    }
    fun saveLifeTimeString(key:String, value:String?){
        this@DataStore.getLifeTimeEditor().apply {
            putString(key, value)
            commit()
        }
    }
    fun readLifeTimeString(key:String):String?{
        return this@DataStore.getLifeTimePreferences().getString(key, null)
    }
}
