/*
 * Loads the backend's fixed data from a JSON file into read-only Kotlin objects: option lists,
 * pests and diseases, articles, equipment, chemicals, seed questions, FAQ entries and HTML pages.
 * load reads the file from the class path and falls back to a path under the project tree. parse
 * then maps each top-level array by hand, using helpers that turn an absent or null key into an
 * empty string, zero or an empty array. A bilingual text becomes a Text whose empty Telugu side
 * falls back to English. Lang maps request values in either script to one of two languages and
 * defaults to English.
 */
package com.jalralia.agridoctor.backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.File
import java.io.InputStreamReader
import java.time.LocalDate
import java.time.LocalDateTime

/** The two languages of the app. [label] is the value the app sends and reads. */
internal enum class Lang(val label: String, val code: String) {
    EN("English", "en"),
    TE("Telugu", "te");

    companion object {
        /** A language named by a request: English or Telugu, in either script; anything else is null. */
        fun filter(value: String?): Lang? = when (value?.trim()?.lowercase()) {
            "english", "en", "ఇంగ్లీష్", "ఇంగ్లిష్", "ఆంగ్లం" -> EN
            "telugu", "te", "తెలుగు" -> TE
            else -> null
        }

        /** The language to answer in: [filter], falling back to English. */
        fun of(value: String?): Lang = filter(value) ?: EN
    }
}

/** A text in English and Telugu; a missing Telugu text falls back to English. */
internal class Text(val en: String, val te: String) {
    operator fun get(lang: Lang): String = if (lang == Lang.TE && te.isNotEmpty()) te else en
}

/** A row of a `dynamictable` list (state, district, mandal, occupation, crop, sub-crop, categories). */
internal class Option(val id: String, val parent: String, val name: Text, val icon: String)

/** A pest or a disease of a sub-crop. */
internal class Organism(
    val id: String, val ids: String, val subcat: String, val name: Text, val scientific: String,
    val hashtag: String, val icon: String, val text: Text
)

internal class GrowthArticle(
    val id: String, val subcat: String, val title: Text, val text: Text, val cover: String,
    val date: String, val hashtag: String, val keywords: String
)

internal class Equipment(val id: String, val category: String, val name: Text, val icon: String, val text: Text)

internal class AgroChemical(
    val id: String, val category: String, val title: Text, val chemical: Text, val insect: Text,
    val cover: String, val date: String, val hashtag: String, val keywords: String, val text: Text
)

/** A hashtag article or an expert answer (answers also have a short [desc]). */
internal class Article(val key: String, val title: Text, val desc: Text, val text: Text)

internal class SeedQuestion(
    val id: String, val category: String, val subCategory: String, val language: Lang, val date: LocalDateTime,
    val askerName: String, val state: String, val district: String, val mandal: String, val profilePic: String,
    val question: String, val images: List<String>, val answer: String, val related: List<String>,
    val likes: Int, val views: Int, val fbShare: Int, val whatsappShare: Int, val commonShare: Int
)

internal class Faq(val id: String, val question: String, val answer: String)

/** Everything read from `/backend-data.json`. */
internal class BackendData(
    val pageSize: Int,
    val states: List<Option>,
    val districts: List<Option>,
    val mandals: List<Option>,
    val occupations: List<Option>,
    val crops: List<Option>,
    val subCrops: List<Option>,
    val equipCategories: List<Option>,
    val agroCategories: List<Option>,
    val pests: List<Organism>,
    val diseases: List<Organism>,
    val growth: List<GrowthArticle>,
    val equipment: List<Equipment>,
    val agroChemicals: List<AgroChemical>,
    val hashtags: List<Article>,
    val answers: List<Article>,
    val questions: List<SeedQuestion>,
    val faq: List<Faq>,
    val pages: Map<String, String>
) {
    /** Image names the data refers to; the stand-in serves a generated picture for each. */
    val imageNames: Set<String> = (crops + subCrops).map { it.icon }
        .plus(pests.map { it.icon }).plus(diseases.map { it.icon })
        .plus(growth.map { it.cover }).plus(equipment.map { it.icon }).plus(agroChemicals.map { it.cover })
        .plus(questions.flatMap { it.images + it.profilePic })
        .filter { it.isNotBlank() && !it.startsWith("http") }
        .toSet()

    fun crop(id: String) = crops.firstOrNull { it.id == id }
    fun subCrop(id: String) = subCrops.firstOrNull { it.id == id }
    fun answer(key: String) = answers.firstOrNull { it.key == key }
    fun hashtag(tag: String) = hashtags.firstOrNull { it.key.equals(tag, ignoreCase = true) }

    companion object {
        const val RESOURCE = "/backend-data.json"
        private const val FILE_FALLBACK = "stubs/backend/backend-data.json"

        /** Reads the data file from the class path, or from the source tree when run from the project root. */
        fun load(): BackendData {
            val stream = BackendData::class.java.getResourceAsStream(RESOURCE)
                ?: File(FILE_FALLBACK).takeIf { it.isFile }?.inputStream()
                ?: throw IllegalStateException("backend data not found: $RESOURCE on the class path or ./$FILE_FALLBACK")
            val root = stream.use { Gson().fromJson(InputStreamReader(it, Charsets.UTF_8), JsonObject::class.java) }
            return parse(root)
        }

        private fun parse(o: JsonObject): BackendData {
            fun options(key: String) = o.arr(key).map { e ->
                val r = e.asJsonObject
                Option(r.str("id"), r.str("parent"), r.text("name"), r.str("icon"))
            }
            fun organisms(key: String) = o.arr(key).map { e ->
                val r = e.asJsonObject
                Organism(r.str("id"), r.str("ids"), r.str("subcat"), r.text("name"), r.str("scientific"),
                    r.str("hashtag"), r.str("icon"), r.text("text"))
            }
            return BackendData(
                pageSize = o.get("dashboard_page_size")?.asInt?.coerceAtLeast(1) ?: 10,
                states = options("states"),
                districts = options("districts"),
                mandals = options("mandals"),
                occupations = options("occupations"),
                crops = options("crops"),
                subCrops = options("sub_crops"),
                equipCategories = options("equip_categories"),
                agroCategories = options("agrochemical_categories"),
                pests = organisms("pests"),
                diseases = organisms("diseases"),
                growth = o.arr("growth").map { e ->
                    val r = e.asJsonObject
                    GrowthArticle(r.str("id"), r.str("subcat"), r.text("title"), r.text("text"), r.str("cover_image"),
                        r.str("date"), r.str("hashtag"), r.str("keywords"))
                },
                equipment = o.arr("equipment").map { e ->
                    val r = e.asJsonObject
                    Equipment(r.str("id"), r.str("category"), r.text("name"), r.str("icon"), r.text("text"))
                },
                agroChemicals = o.arr("agrochemicals").map { e ->
                    val r = e.asJsonObject
                    AgroChemical(r.str("id"), r.str("category"), r.text("title"), r.text("chemical"), r.text("insect"),
                        r.str("cover_image"), r.str("date"), r.str("hashtag"), r.str("keywords"), r.text("text"))
                },
                hashtags = o.arr("hashtags").map { e ->
                    val r = e.asJsonObject
                    Article(r.str("tag").removePrefix("#"), r.text("title"), r.text("desc"), r.text("text"))
                },
                answers = o.arr("answers").map { e ->
                    val r = e.asJsonObject
                    Article(r.str("key"), r.text("title"), r.text("desc"), r.text("text"))
                },
                questions = o.arr("questions").map { e ->
                    val r = e.asJsonObject
                    val asker = r.getAsJsonObject("asker") ?: JsonObject()
                    SeedQuestion(
                        id = r.str("id"), category = r.str("category"), subCategory = r.str("sub_category"),
                        language = Lang.of(r.str("language")), date = parseDate(r.str("date")),
                        askerName = asker.str("name"), state = asker.str("state"), district = asker.str("district"),
                        mandal = asker.str("mandal"), profilePic = asker.str("profile_pic"),
                        question = r.str("question"), images = r.arr("images").map { it.asString },
                        answer = r.str("answer"), related = r.arr("related_articles").map { it.asString },
                        likes = r.int("likes"), views = r.int("views"), fbShare = r.int("fb_share"),
                        whatsappShare = r.int("whatsapp_share"), commonShare = r.int("common_share")
                    )
                },
                faq = o.arr("faq").map { e ->
                    val r = e.asJsonObject
                    Faq(r.str("id"), r.str("question"), r.str("answer"))
                },
                pages = o.getAsJsonObject("pages")?.entrySet()?.associate { it.key to it.value.asString } ?: emptyMap()
            )
        }

        private fun parseDate(s: String): LocalDateTime =
            if (s.isBlank()) LocalDateTime.now()
            else if (s.length <= 10) LocalDate.parse(s).atStartOfDay()
            else LocalDateTime.parse(s)

        private fun JsonObject.arr(key: String): JsonArray = get(key)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()

        private fun JsonObject.str(key: String): String {
            val e: JsonElement = get(key) ?: return ""
            return if (e.isJsonNull) "" else e.asString
        }

        private fun JsonObject.int(key: String): Int = get(key)?.takeIf { !it.isJsonNull }?.asInt ?: 0

        /** A text is either one string (both languages) or {"en": ..., "te": ...}. */
        private fun JsonObject.text(key: String): Text {
            val e = get(key) ?: return Text("", "")
            if (e.isJsonNull) return Text("", "")
            if (e.isJsonObject) {
                val t = e.asJsonObject
                return Text(t.str("en"), t.str("te"))
            }
            return Text(e.asString, "")
        }
    }
}
