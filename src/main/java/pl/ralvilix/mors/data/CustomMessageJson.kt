package pl.ralvilix.mors.data

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Serializacja listy wiadomości użytkownika do/z JSON.
 *
 * Format (wersja 1):
 *   { "version": 1, "items": [ { "id": "...", "title": "...", "text": "..." }, ... ] }
 *
 * Kategoria przy imporcie zawsze ustawiana jest na CUSTOM.
 */
object CustomMessageJson {

    private const val VERSION = 1

    @Throws(JSONException::class)
    fun encode(items: List<LibraryItem>): String {
        val arr = JSONArray()
        for (item in items) {
            arr.put(
                JSONObject()
                    .put("id", item.id)
                    .put("title", item.title)
                    .put("text", item.text)
            )
        }
        return JSONObject().put("version", VERSION).put("items", arr).toString()
    }

    /**
     * Parsuje JSON do listy wiadomości niestandardowych. Rzuca wyjątek przy
     * uszkodzonym formacie. Elementy z pustym tekstem są pomijane.
     */
    @Throws(JSONException::class)
    fun decode(json: String): List<LibraryItem> {
        // Malformed input, a missing items array, a non-object element or a missing text field all
        // throw, and no partial list is returned.
        val root = JSONObject(json)
        val arr = root.getJSONArray("items")
        val out = ArrayList<LibraryItem>(arr.length())
        for (k in 0 until arr.length()) {
            val o = arr.getJSONObject(k)
            val text = o.getString("text")
            // Whitespace-only text is dropped, so the result can be shorter than the array.
            if (text.isBlank()) continue
            // A missing or blank title falls back to the text. Ids are kept as given.
            out += LibraryItem(
                id = o.getString("id"),
                category = LibraryCategory.CUSTOM,
                title = o.optString("title", text).ifBlank { text },
                text = text,
                builtIn = false
            )
        }
        return out
    }
}
