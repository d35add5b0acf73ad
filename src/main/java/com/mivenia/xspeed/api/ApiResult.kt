/*
 * Parses a JSON response body into errCode, errMsg and the raw JsonObject, and offers Gson helpers
 * that map parts of it to model classes.
 */
package com.mivenia.xspeed.api

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken

class ApiResult(private val jsonStr: String) {
    var errCode: Int = 0
    var errMsg: String? = null

    var jsonNode: JsonObject? = null

    /**
     * Only errCode 200 counts as success.
     */
    val isSuccess: Boolean
        get() = errCode == 200


    init {
        Log.i("ApiResult", "jsonStr=" + jsonStr)
        val jsonParser = JsonParser()
        try {
            jsonNode = jsonParser.parse(jsonStr).asJsonObject
            errCode = jsonNode!!.get("errCode").asInt
            // A missing or JSON null errMsg leaves it null.
            errMsg = jsonNode!!.get("errMsg")?.takeUnless { it.isJsonNull }?.asString
        } catch (ne: Exception) {
            // Any parse failure, a body that is not a JSON object, or a missing errCode ends here.
            // jsonNode may still be set if the object itself parsed.
            errCode = -999
            errMsg = "Error"
        }
    }

    /**
     * Creates a new Gson on each call.
     */
    fun <T> getData(jsonNode: JsonObject, clazz: Class<T>): T {
        return Gson().fromJson(jsonNode, clazz)
    }

    fun <T> getData(jsonNode: JsonArray, token: TypeToken<T>): T {
        return Gson().fromJson(jsonNode, token.type)
    }
}
