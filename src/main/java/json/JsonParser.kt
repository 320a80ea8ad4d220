package json

import com.google.gson.Gson

/**
 * Parses JSON text into objects with Gson.
 */
class JsonParser {

    private val gson = Gson()

    fun <T> fromJson(json: String?, classOfT: Class<T>): T = gson.fromJson(json, classOfT)
}
