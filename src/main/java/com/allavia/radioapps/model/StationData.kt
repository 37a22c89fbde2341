/*
 * Describes a station's configuration (streams, colors, links and an optional sponsor) and reads
 * it from JSON with Gson. The StationData loader reads json/<filename>.json from assets, parses
 * it, and writes the result to saved.json in app-private storage. loadSaved later reads that file
 * back through the stream loader. Each loader catches any exception, prints its stack trace and
 * returns null instead of throwing, so callers must handle a null result.
 */
package com.allavia.radioapps.model

import android.content.Context
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import java.io.File
import java.io.InputStream

class StationData {
    var stationNumber: String? = null
    var active: Boolean = false
    var streams: List<StationInfo> = emptyList()
    var about: String? = null
    var website: String? = null
    var hasMultiStation: Boolean = false
    var foregroundColor: String? = null
    var backgroundColor: String? = null
    var barColor: String? = null
    var barIconColor: String? = null
    var donationsURL: String? = null
    var podcastURL: String? = null

    var showContactTab: Boolean = true

    var sponsor: Sponsor? = null

    private class User

    class Sponsor {
        var name: String = ""
        var title: String? = null
        var logo: String = ""
        var website: String = ""
        var bannerColor: String? = null
    }

    companion object {

        /**
         * Generic variant that opens json/<filename>.json from assets and hands it to the stream
         * loader; unlike the StationData loader, it writes nothing to saved.json.
         */
        fun <T> load(context: Context, filename: String, clazz: Class<T>): T? {
            var model: T? = null

            try {
                val isr = context.assets.open("json/$filename.json")
                model = load<T>(isr, clazz)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return model
        }

        /**
         * Only builds a path inside filesDir; callers open the file by its name through
         * openFileInput or openFileOutput, which use that same directory.
         */
        private fun cachedFile(context: Context, filename: String): File? {
            val dir = context.filesDir ?: return null
            return File(dir, filename)
        }

        fun <T> loadSaved(context: Context, clazz: Class<T>): T? {
            return try {
                // Returns null when filesDir is unavailable; a missing saved.json throws from
                // openFileInput and also ends as null.
                val file = cachedFile(context, "saved.json") ?: return null
                context.openFileInput(file.name).use { load(it, clazz) }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        fun <T> save(context: Context, filename: String, value: T) {
            try {
                val file = cachedFile(context, filename)
                // Uses default Gson settings, so null fields are left out of the written JSON.
                val json = GsonBuilder().create().toJson(value)
                if (file != null) {
                    context.openFileOutput(file.name, Context.MODE_PRIVATE)
                        .use { it.write(json.toByteArray(Charsets.UTF_8)) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Reads the stream as UTF-8 JSON and deserializes it into [clazz].
         */
        fun <T> load(inputStream: InputStream, clazz: Class<T>): T? {
            var data: T? = null

            try {
                val bytes = ByteArray(inputStream.available())
                inputStream.read(bytes)
                inputStream.close()

                val json = String(bytes, Charsets.UTF_8)
                // Converting to a JsonObject first means a top-level JSON array or primitive
                // throws here, and the method returns null.
                val jobject = JsonParser().parse(json).asJsonObject
                data = GsonBuilder().create().fromJson(jobject, clazz)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return data
        }

        /**
         * Does the same read and parse as the stream loader, fixed to StationData, and also caches
         * the parsed model to saved.json so loadSaved can return it later.
         */
        fun load(context: Context, filename: String): StationData? {
            var model: StationData? = null

            try {
                val isr = context.assets.open("json/$filename.json")
                val bytes = ByteArray(isr.available())
                isr.read(bytes)
                isr.close()

                val json = String(bytes, Charsets.UTF_8)
                val jobject = JsonParser().parse(json).asJsonObject
                model = GsonBuilder().create().fromJson<StationData>(jobject, StationData::class.java)

                // cache to file
                save(context, "saved.json", model)

            } catch (e: Exception) {
                e.printStackTrace()

            }

            return model
        }
    }

}
