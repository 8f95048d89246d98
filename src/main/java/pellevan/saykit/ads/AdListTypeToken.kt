/*
 * Captures the generic type List<AdItem> so Gson can deserialize ad lists.
 */
package pellevan.saykit.ads

import com.google.gson.reflect.TypeToken

class AdListTypeToken : TypeToken<List<AdItem>>()
