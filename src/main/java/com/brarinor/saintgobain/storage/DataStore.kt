/*
 * Wraps two private SharedPreferences files behind key-based read and write helpers: one for
 * session data that clearOnLogout wipes, and a lifetime file that logout leaves untouched. Objects
 * are stored as Gson JSON strings. Every write calls commit, so it is written synchronously before
 * the call returns.
 */
package com.brarinor.saintgobain.storage

import com.google.gson.Gson
import com.brarinor.saintgobain.SaintGobainApplication

object DataStore{
    const val SAINTGOBAIN_SHAREDPREFERENCE = "SAINTGOBAIN_SHAREDPREFERENCE"
    const val SAINTGOBAIN_LIFETIME_SHAREDPREFERENCE = "SAINTGOBAIN_LIFETIME_SHAREDPREFERENCE"
    const val IS_LOGGED_IN = "IS_LOGGED_IN"
    const val IS_DEVICE_VERIFIED = "IS_DEVICE_VERIFIED"
    const val USER_PROFILE = "USER_PROFILE"
    const val TOKEN = "TOKEN"

    /**
     * Mode 0 is MODE_PRIVATE; the !! throws if the application instance has not been set yet, so
     * these helpers must not run before it is.
     */
    private fun getPreferences() = SaintGobainApplication.application!!.getSharedPreferences(SAINTGOBAIN_SHAREDPREFERENCE, 0)
    private fun getEditor() = getPreferences().edit()

    private fun getLifeTimePreferences() = SaintGobainApplication.application!!.getSharedPreferences(
        SAINTGOBAIN_LIFETIME_SHAREDPREFERENCE, 0)
    private fun getLifeTimeEditor() = getLifeTimePreferences().edit()

    fun saveString(key:String, value:String?){
        getEditor().apply {
            putString(key, value)
            commit()
        }
    }
    fun readString(key:String):String?{
        return getPreferences().getString(key, null)
    }

    fun saveBoolean(key:String, value:Boolean){
        getEditor().apply {
            putBoolean(key, value)
            commit()
        }
    }
    fun readBoolean(key:String):Boolean{
        return getPreferences().getBoolean(key, false)
    }

    fun saveObject(key:String, value:Any?){
        getEditor().apply {
            putString(key, Gson().toJson(value))
            commit()
        }
    }
    /**
     * The caller must cast the result to aClass; a missing key gives a null string, which Gson
     * turns into a null result.
     */
    fun readObject(key:String, aClass: Class<*>):Any?{
        return Gson().fromJson(getPreferences().getString(key, null), aClass)
    }

    /**
     * Only the session file is cleared; values saved with the lifetime helpers survive logout.
     */
    fun clearOnLogout(){
        getEditor().apply {
            clear()
            commit()
        }
    }

    fun saveLifeTimeBoolean(key:String, value:Boolean){
        getLifeTimeEditor().apply {
            putBoolean(key, value)
            commit()
        }
    }
    fun readLifeTimeBoolean(key:String):Boolean{
        return getLifeTimePreferences().getBoolean(key, false)
    }
    fun saveLifeTimeString(key:String, value:String?){
        getLifeTimeEditor().apply {
            putString(key, value)
            commit()
        }
    }
    fun readLifeTimeString(key:String):String?{
        return getLifeTimePreferences().getString(key, null)
    }
}
