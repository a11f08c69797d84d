package com.jalralia.agridoctor.backend

import java.security.SecureRandom
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

internal class User(
    val id: String,
    val phone: String,
    var username: String,
    var password: String,
    var state: String,
    var district: String,
    var mandal: String,
    var occupation: String
) {
    var language: Lang = Lang.EN
    /** Name of the uploaded picture under /images/, "" for none. */
    var profilePic: String = ""
}

internal enum class QuestionStatus(val text: Text, val color: String) {
    PENDING(Text("Pending", "పెండింగ్‌లో ఉంది"), "#FFA000"),
    ANSWERED(Text("Answered", "సమాధానం ఇవ్వబడింది"), "#388E3C"),
    REJECTED(Text("Rejected", "తిరస్కరించబడింది"), "#D32F2F")
}

internal class Question(
    val id: String,
    /** The asking user's id; "" for the questions of the data file, whose asker is [seed]. */
    val userId: String,
    val seed: SeedQuestion?,
    val category: String,
    val subCategory: String,
    val text: String,
    val language: Lang,
    val created: LocalDateTime,
    val images: List<String>
) {
    var status = QuestionStatus.PENDING
    var answerKey = ""
    var rejectReason = ""
    var related: List<String> = emptyList()
    var baseLikes = 0
    val likedBy = LinkedHashSet<String>()
    var views = 0
    var fbShare = 0
    var whatsappShare = 0
    var commonShare = 0

    val likes get() = baseLikes + likedBy.size
    val totalShares get() = fbShare + whatsappShare + commonShare
}

/**
 * The stand-in's state and endpoints. One instance lives from one reset to the next; callers
 * serialise access (see [Backend]).
 */
internal class Service(
    private val data: BackendData,
    private val root: String,
    private val versionCode: () -> Int
) {
    val sms = ArrayList<Pair<String, String>>()
    val contacts = ArrayList<Map<String, String>>()

    private val users = LinkedHashMap<String, User>()
    private val otps = HashMap<String, String>()
    private val questions = LinkedHashMap<String, Question>()
    private val uploads = HashMap<String, ByteArray>()
    private val generated = HashMap<String, ByteArray>()
    private val random = SecureRandom()
    private var nextUserId = 1
    private var nextQuestionId: Int
    private var nextUpload = 1

    init {
        for (s in data.questions) {
            questions[s.id] = Question(s.id, "", s, s.category, s.subCategory, s.question, s.language, s.date, s.images).apply {
                status = QuestionStatus.ANSWERED
                answerKey = s.answer
                related = s.related
                baseLikes = s.likes
                views = s.views
                fbShare = s.fbShare
                whatsappShare = s.whatsappShare
                commonShare = s.commonShare
            }
        }
        nextQuestionId = maxOf(1001, (data.questions.mapNotNull { it.id.toIntOrNull() }.maxOrNull() ?: 0) + 1)
    }

    // ------------------------------------------------------------------ API (POST /api/home/<endpoint>)

    fun api(endpoint: String, f: Form): Reply? = when (endpoint) {
        "versioncode" -> Reply.json(obj("status" to true, "version" to versionCode()))
        "language_change" -> languageChange(f)
        "login" -> login(f)
        "registration" -> registration(f)
        "verifyotp" -> verifyOtp(f)
        "resend" -> resend(f)
        "dynamictable" -> dynamicTable(f)
        "profileview" -> profileView(f)
        "profileedit" -> profileEdit(f)
        "photo" -> photo(f)
        "faq" -> faq(f)
        "terms" -> terms(f)
        "contact_enquiry" -> contact(f)
        "dashboard" -> dashboard(f)
        "count" -> count(f)
        "answerview" -> answerView(f)
        "relatedsinglearticle" -> hashtagArticle(f)
        "singlequestion" -> singleQuestion(f)
        "images" -> images(f)
        "askquestion" -> askQuestion(f)
        "myquestions" -> myQuestions(f)
        "sublist" -> subCropList(f, Text("No pest information is available for this crop yet.", "ఈ పంటకు సంబంధించిన పురుగుల సమాచారం ఇంకా అందుబాటులో లేదు."))
        "sublistdise" -> subCropList(f, Text("No disease information is available for this crop yet.", "ఈ పంటకు సంబంధించిన తెగుళ్ల సమాచారం ఇంకా అందుబాటులో లేదు."))
        "sublistgrowth" -> subCropList(f, Text("No crop growth articles are available for this crop yet.", "ఈ పంటకు సంబంధించిన పంట పెరుగుదల వ్యాసాలు ఇంకా అందుబాటులో లేవు."))
        "sublistinsect" -> pestList(f)
        "sublistarticle" -> articleLink(f, "pests") { sid -> data.pests.any { it.ids == sid } }
        "sublistdisease" -> diseaseList(f)
        "sublistdiseasearticle" -> articleLink(f, "diseases") { sid -> data.diseases.any { it.id == sid } }
        "sublistgrowtharticle" -> growthList(f)
        "sublistgrowthsinglearticle" -> articleLink(f, "growth") { sid -> data.growth.any { it.id == sid } }
        "equipsublist" -> equipList(f)
        "sublistequiparticle" -> articleLink(f, "equip") { sid -> data.equipment.any { it.id == sid } }
        "agrochemicalarticleslist" -> agroList(f)
        "agrochemicalsinglearticle" -> articleLink(f, "agrochemical") { sid -> data.agroChemicals.any { it.id == sid } }
        else -> null
    }

    // ---- users

    private fun languageChange(f: Form): Reply {
        val lang = Lang.filter(f["language"])
        val user = users[f["uid"].trim()]
            ?: return status(false, (lang ?: Lang.EN).pick("User not found. Please login again.", "వినియోగదారు కనుగొనబడలేదు. దయచేసి మళ్లీ లాగిన్ అవ్వండి."))
        if (lang == null) return status(false, user.language.pick("Please choose English or Telugu.", "దయచేసి ఇంగ్లీష్ లేదా తెలుగు ఎంచుకోండి."))
        user.language = lang
        return status(true, lang.pick("Language changed to English.", "భాష తెలుగుకు మార్చబడింది."))
    }

    private fun login(f: Form): Reply {
        val lang = Lang.of(f["language"])
        val phone = f["phone"].trim()
        if (!validPhone(phone)) return withData(false, invalidPhone(lang), "")
        byPhone(phone) ?: return withData(false, lang.pick(
            "This mobile number is not registered. Please register first.",
            "ఈ మొబైల్ నంబర్ నమోదు కాలేదు. దయచేసి ముందుగా నమోదు చేసుకోండి."), "")
        sendOtp(phone)
        return withData(true, lang.pick("OTP sent to your mobile number.", "మీ మొబైల్ నంబర్‌కు OTP పంపబడింది."), phone)
    }

    private fun registration(f: Form): Reply {
        val phone = f["phone"].trim()
        val name = f["username"].trim()
        if (name.isEmpty()) return withData(false, "Please enter your name.", "")
        if (!validPhone(phone)) return withData(false, invalidPhone(Lang.EN), "")
        if (byPhone(phone) != null) return withData(false, "This mobile number is already registered. Please login.", "")
        val user = User((nextUserId++).toString(), phone, name, f["password"], f["state"].trim(), f["district"].trim(),
            f["mandal"].trim(), f["occupation"].trim())
        users[user.id] = user
        sendOtp(phone)
        return withData(true, "Registered successfully. OTP sent to your mobile number.", phone)
    }

    private fun verifyOtp(f: Form): Reply {
        val lang = Lang.of(f["language"])
        val phone = f["phone"].trim()
        val user = byPhone(phone) ?: return otpReply(false, lang.pick(
            "This mobile number is not registered.", "ఈ మొబైల్ నంబర్ నమోదు కాలేదు."), null)
        val expected = otps[phone] ?: return otpReply(false, lang.pick(
            "OTP has expired. Please tap Resend OTP.", "OTP గడువు ముగిసింది. దయచేసి OTP మళ్లీ పంపమని నొక్కండి."), null)
        if (f["otp"].trim() != expected) return otpReply(false, lang.pick(
            "Invalid OTP. Please try again.", "OTP తప్పు. దయచేసి మళ్లీ ప్రయత్నించండి."), null)
        otps.remove(phone)
        Lang.filter(f["language"])?.let { user.language = it }
        return otpReply(true, lang.pick("OTP verified successfully.", "OTP విజయవంతంగా ధృవీకరించబడింది."), user)
    }

    private fun otpReply(ok: Boolean, message: String, user: User?) = Reply.json(obj(
        "data" to listOfNotNull(user?.let {
            obj("district" to it.district, "id" to it.id, "mandal" to it.mandal, "mobile" to it.phone,
                "occupation" to it.occupation, "state" to it.state, "username" to it.username, "language" to it.language.label)
        }),
        "message" to message, "status" to ok))

    private fun resend(f: Form): Reply {
        val lang = Lang.of(f["language"])
        val phone = f["phone"].trim()
        byPhone(phone) ?: return withData(false, lang.pick(
            "This mobile number is not registered.", "ఈ మొబైల్ నంబర్ నమోదు కాలేదు."), "")
        sendOtp(phone)
        return withData(true, lang.pick("OTP sent again to your mobile number.", "మీ మొబైల్ నంబర్‌కు OTP మళ్లీ పంపబడింది."), phone)
    }

    private fun profileView(f: Form): Reply {
        val user = users[f["user_id"].trim()] ?: return Reply.json(obj("name" to emptyList<Any>(), "success" to false))
        return Reply.json(obj("name" to listOf(profile(user, withLanguage = true)), "success" to true))
    }

    private fun profileEdit(f: Form): Reply {
        val user = users[f["user_id"].trim()]
            ?: return Reply.json(obj("data" to emptyList<Any>(), "message" to "User not found. Please login again.", "status" to false))
        val lang = user.language
        if (f.has("username") && f["username"].isBlank()) {
            return Reply.json(obj("data" to emptyList<Any>(), "message" to lang.pick("Please enter your name.", "దయచేసి మీ పేరు నమోదు చేయండి."), "status" to false))
        }
        fun update(name: String, set: (String) -> Unit) { if (f[name].isNotBlank()) set(f[name].trim()) }
        update("username") { user.username = it }
        update("state") { user.state = it }
        update("district") { user.district = it }
        update("mandal") { user.mandal = it }
        update("occupation") { user.occupation = it }
        f.files.firstOrNull { it.field == "pimage" && it.bytes.isNotEmpty() }?.let { user.profilePic = store("profile", it) }
        return Reply.json(obj("data" to listOf(profile(user, withLanguage = false)),
            "message" to lang.pick("Profile updated successfully.", "ప్రొఫైల్ విజయవంతంగా నవీకరించబడింది."), "status" to true))
    }

    private fun photo(f: Form): Reply {
        val user = users[f["user_id"].trim()] ?: return status(false, "User not found. Please login again.")
        val lang = user.language
        val file = (f.files.firstOrNull { it.field == "pimage" } ?: f.files.firstOrNull())?.takeIf { it.bytes.isNotEmpty() }
            ?: return status(false, lang.pick("Please choose a photo.", "దయచేసి ఫోటోను ఎంచుకోండి."))
        user.profilePic = store("profile", file)
        return status(true, lang.pick("Profile photo uploaded successfully.", "ప్రొఫైల్ ఫోటో విజయవంతంగా అప్‌లోడ్ అయింది."))
    }

    private fun profile(u: User, withLanguage: Boolean): Map<String, Any> {
        val m = obj("district" to u.district, "id" to u.id, "mandal" to u.mandal, "mobile" to u.phone,
            "occupation" to u.occupation, "profile_pic" to imageUrl(u.profilePic), "state" to u.state, "username" to u.username)
        if (withLanguage) m["language"] = u.language.label
        return m
    }

    private fun sendOtp(phone: String) {
        val otp = (1000 + random.nextInt(9000)).toString()
        otps[phone] = otp
        sms.add(phone to otp)
        println("[backend] SMS to $phone: Your Agri Doctor OTP is $otp")
    }

    private fun byPhone(phone: String) = users.values.firstOrNull { it.phone == phone }
    private fun validPhone(phone: String) = phone.length == 10 && phone.all { it in '0'..'9' }
    private fun invalidPhone(lang: Lang) = lang.pick("Please enter a valid 10-digit mobile number.", "దయచేసి సరైన 10 అంకెల మొబైల్ నంబర్ నమోదు చేయండి.")

    // ---- lists of the data file

    private fun dynamicTable(f: Form): Reply {
        val lang = Lang.of(f["language"])
        val sid = f["sid"].trim()
        val (rows, noun) = when (f["table_name"].trim().lowercase()) {
            "state" -> data.states to Text("states", "రాష్ట్రాలు")
            "district" -> data.districts.filter { it.parent == sid } to Text("districts", "జిల్లాలు")
            "mandal" -> data.mandals.filter { it.parent == sid } to Text("mandals", "మండలాలు")
            "occupation" -> data.occupations to Text("occupations", "వృత్తులు")
            "crops" -> data.crops to Text("crops", "పంటలు")
            "sub_crops" -> data.subCrops.filter { it.parent == sid } to Text("sub-crops", "ఉప పంటలు")
            "equip" -> data.equipCategories to Text("equipment categories", "పరికరాల వర్గాలు")
            "agrochemical" -> data.agroCategories to Text("agro-chemical categories", "రసాయనాల వర్గాలు")
            else -> return list(emptyList(), lang.pick("Unknown list.", "తెలియని జాబితా."))
        }
        return list(rows.map { obj("id" to it.id, "name" to it.name[lang]) },
            lang.pick("No ${noun.en} found.", "${noun.te} అందుబాటులో లేవు."))
    }

    private fun subCropList(f: Form, empty: Text): Reply {
        val lang = Lang.of(f["language"])
        val rows = data.subCrops.filter { it.parent == f["sid"].trim() }
            .map { obj("icon" to imageUrl(it.icon), "id" to it.id, "name" to it.name[lang]) }
        return list(rows, empty[lang])
    }

    private fun pestList(f: Form): Reply {
        val lang = Lang.of(f["language"])
        val rows = data.pests.filter { it.subcat == f["sid"].trim() }.map {
            obj("cat" to cropOf(it.subcat), "hashtag" to it.hashtag, "icon" to imageUrl(it.icon), "id" to it.id, "ids" to it.ids,
                "insect_name" to it.name[lang], "scientfic_name" to it.scientific, "subcat" to it.subcat, "telugu_name" to it.name.te)
        }
        return list(rows, lang.pick("No pests found for this crop.", "ఈ పంటకు పురుగులు ఏవీ నమోదు కాలేదు."))
    }

    private fun diseaseList(f: Form): Reply {
        val lang = Lang.of(f["language"])
        val rows = data.diseases.filter { it.subcat == f["sid"].trim() }.map {
            obj("cat" to cropOf(it.subcat), "disease_name" to it.name[lang], "hashtag" to it.hashtag, "icon" to imageUrl(it.icon),
                "id" to it.id, "ids" to it.ids, "scientfic_name" to it.scientific, "subcat" to it.subcat, "telugu" to it.name.te)
        }
        return list(rows, lang.pick("No diseases found for this crop.", "ఈ పంటకు తెగుళ్లు ఏవీ నమోదు కాలేదు."))
    }

    private fun growthList(f: Form): Reply {
        val lang = Lang.of(f["language"])
        val rows = data.growth.filter { it.subcat == f["sid"].trim() }.map {
            obj("article_desc" to summary(it.text[lang]), "article_title" to it.title[lang], "cover_image" to imageUrl(it.cover),
                "date" to it.date, "hashtag" to it.hashtag, "id" to it.id, "keywords" to it.keywords, "status" to "1",
                "sub_category" to it.subcat, "tab" to cropOf(it.subcat))
        }
        return list(rows, lang.pick("No articles found for this crop.", "ఈ పంటకు వ్యాసాలు ఏవీ లేవు."))
    }

    private fun equipList(f: Form): Reply {
        val lang = Lang.of(f["language"])
        val rows = data.equipment.filter { it.category == f["sid"].trim() }
            .map { obj("icon" to imageUrl(it.icon), "id" to it.id, "name" to it.name[lang]) }
        return list(rows, lang.pick("No equipment found in this category.", "ఈ వర్గంలో పరికరాలు ఏవీ లేవు."))
    }

    private fun agroList(f: Form): Reply {
        val lang = Lang.of(f["language"])
        val rows = data.agroChemicals.filter { it.category == f["sid"].trim() }.map {
            obj("article_desc" to summary(it.text[lang]), "article_title" to it.title[lang], "chemicalname" to it.chemical[lang],
                "cover_image" to imageUrl(it.cover), "date" to it.date, "hashtag" to it.hashtag, "id" to it.id,
                "insectname" to it.insect[lang], "keywords" to it.keywords, "status" to "1", "tab" to it.category)
        }
        return list(rows, lang.pick("No products found in this category.", "ఈ వర్గంలో ఉత్పత్తులు ఏవీ లేవు."))
    }

    /** `{"name": <article page URL>, "success", "message"}` for an article keyed by `sid`. */
    private fun articleLink(f: Form, kind: String, exists: (String) -> Boolean): Reply {
        val lang = Lang.of(f["language"])
        val sid = f["sid"].trim()
        return if (sid.isNotEmpty() && exists(sid)) article(true, articleUrl(kind, sid, lang), "")
        else article(false, "", lang.pick("Article not found.", "వ్యాసం కనుగొనబడలేదు."))
    }

    private fun answerView(f: Form): Reply {
        val lang = Lang.of(f["language"])
        val key = f["ans"].trim()
        return if (key.isNotEmpty() && data.answer(key) != null) article(true, articleUrl("answer", key, lang), "")
        else article(false, "", lang.pick("The answer is not available yet.", "సమాధానం ఇంకా అందుబాటులో లేదు."))
    }

    private fun hashtagArticle(f: Form): Reply {
        val lang = Lang.of(f["language"])
        val tag = data.hashtag(f["hashtag"].trim().removePrefix("#"))
            ?: return article(false, "", lang.pick("Article not found.", "వ్యాసం కనుగొనబడలేదు."))
        return article(true, articleUrl("hashtag", tag.key, lang), "")
    }

    private fun faq(f: Form): Reply {
        if (!f["table"].trim().equals("Faq", ignoreCase = true)) return Reply.json(obj("message" to "Unknown table.", "name" to emptyList<Any>(), "success" to false))
        val rows = data.faq.map { obj("answer" to it.answer, "id" to it.id, "question" to it.question) }
        return Reply.json(obj("message" to if (rows.isEmpty()) "No FAQs yet." else "", "name" to rows, "success" to rows.isNotEmpty()))
    }

    private fun terms(f: Form): Reply {
        val table = f["table"].trim()
        val text = data.pages.entries.firstOrNull { it.key.equals(table, ignoreCase = true) }?.value
            ?: return Reply.json(obj("message" to "Page not found.", "name" to emptyList<Any>(), "success" to false))
        return Reply.json(obj("message" to "", "name" to listOf(obj("description" to text)), "success" to true))
    }

    private fun contact(f: Form): Reply {
        val lang = Lang.of(f["language"])
        val name = f["name"].trim()
        val phone = f["phone"].trim()
        val email = f["email"].trim()
        val message = f["message"].trim()
        if (name.isEmpty()) return status(false, lang.pick("Please enter your name.", "దయచేసి మీ పేరు నమోదు చేయండి."))
        if (!validPhone(phone)) return status(false, invalidPhone(lang))
        if (email.isNotEmpty() && !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) {
            return status(false, lang.pick("Please enter a valid email address.", "దయచేసి సరైన ఇమెయిల్ చిరునామా నమోదు చేయండి."))
        }
        if (message.isEmpty()) return status(false, lang.pick("Please enter your message.", "దయచేసి మీ సందేశం నమోదు చేయండి."))
        contacts.add(linkedMapOf("uid" to f["uid"].trim(), "language" to f["language"].trim(), "name" to name, "phone" to phone,
            "email" to email, "message" to message, "time" to LocalDateTime.now().withNano(0).toString()))
        return status(true, lang.pick("Thank you for contacting us. We will get back to you soon.",
            "మమ్మల్ని సంప్రదించినందుకు ధన్యవాదాలు. త్వరలో మీకు సమాధానం ఇస్తాము."))
    }

    // ---- questions

    private fun dashboard(f: Form): Reply {
        val category = f["category"].trim().takeUnless { it == "0" } ?: ""
        val subCategory = f["sub_category"].trim().takeUnless { it == "0" } ?: ""
        val filter = Lang.filter(f["language"])
        val uid = f["uid"].trim()
        val lang = filter ?: users[uid]?.language ?: Lang.EN
        val page = f["page_id"].trim().toIntOrNull()?.takeIf { it >= 1 } ?: 1
        val all = questions.values.filter {
            it.status == QuestionStatus.ANSWERED &&
                (category.isEmpty() || it.category == category) &&
                (subCategory.isEmpty() || it.subCategory == subCategory) &&
                (filter == null || it.language == filter)
        }.sortedWith(newestFirst)
        val size = data.pageSize
        val totalPages = (all.size + size - 1) / size
        val rows = if (page > totalPages) emptyList() else all.subList((page - 1) * size, minOf(all.size, page * size))
        val message = when {
            all.isEmpty() -> lang.pick("No questions found.", "ప్రశ్నలు ఏవీ కనుగొనబడలేదు.")
            rows.isEmpty() -> lang.pick("No more questions.", "ఇంకా ప్రశ్నలు లేవు.")
            else -> ""
        }
        return Reply.json(obj(
            "count" to rows.size, "current_page" to page, "message" to message,
            "results" to rows.map { feedRow(it, uid, lang) }, "status" to all.isNotEmpty(),
            "total_pages" to totalPages, "total_count" to all.size.toString()))
    }

    private fun count(f: Form): Reply {
        val name = f["count_name"].trim()
        val lang = Lang.of(f["language"])
        fun reply(ok: Boolean, message: String) = Reply.json(obj("message" to message, "success" to ok, "count_name" to name))
        val q = questions[f["qid"].trim()] ?: return reply(false, lang.pick("Question not found.", "ప్రశ్న కనుగొనబడలేదు."))
        val uid = f["uid"].trim()
        return when (name) {
            "likes" -> {
                if (users[uid] == null) return reply(false, lang.pick("Please login to like questions.", "ప్రశ్నలను ఇష్టపడటానికి దయచేసి లాగిన్ అవ్వండి."))
                if (q.likedBy.remove(uid)) reply(true, "Unliked") else { q.likedBy.add(uid); reply(true, "Liked") }
            }
            "views" -> { q.views++; reply(true, "Viewed") }
            "fb_share" -> { q.fbShare++; reply(true, "Shared") }
            "whatsapp_share" -> { q.whatsappShare++; reply(true, "Shared") }
            "common_share" -> { q.commonShare++; reply(true, "Shared") }
            else -> reply(false, lang.pick("Unknown count.", "తెలియని లెక్క."))
        }
    }

    private fun singleQuestion(f: Form): Reply {
        val lang = Lang.of(f["language"])
        val q = questions[f["id"].trim()] ?: return Reply.json(obj(
            "message" to lang.pick("Question not found.", "ప్రశ్న కనుగొనబడలేదు."), "results" to emptyList<Any>(), "status" to false))
        val row = baseRow(q, lang)
        row["language"] = q.language.label
        row["total_share_count"] = q.totalShares
        return Reply.json(obj("message" to "", "results" to listOf(row), "status" to true))
    }

    private fun images(f: Form): Reply {
        val q = questions[f["sid"].trim()]
            ?: return Reply.json(obj("message" to "Question not found.", "name" to emptyList<Any>(), "success" to false))
        if (q.images.isEmpty()) return Reply.json(obj("message" to "No images for this question.", "name" to emptyList<Any>(), "success" to false))
        return Reply.json(obj("message" to "", "name" to q.images.map { obj("filename" to imageUrl(it)) }, "success" to true))
    }

    private fun askQuestion(f: Form): Reply {
        val lang = Lang.of(f["language"])
        val user = users[f["user_id"].trim()]
            ?: return status(false, lang.pick("User not found. Please login again.", "వినియోగదారు కనుగొనబడలేదు. దయచేసి మళ్లీ లాగిన్ అవ్వండి."))
        val crop = data.crop(f["category"].trim())
            ?: return status(false, lang.pick("Please select a crop.", "దయచేసి పంటను ఎంచుకోండి."))
        val sub = data.subCrop(f["sub_category"].trim())?.takeIf { it.parent == crop.id }
            ?: return status(false, lang.pick("Please select a sub-crop.", "దయచేసి ఉప పంటను ఎంచుకోండి."))
        val text = f["question"].trim()
        if (text.isEmpty()) return status(false, lang.pick("Please type your question.", "దయచేసి మీ ప్రశ్నను రాయండి."))
        val id = (nextQuestionId++).toString()
        val images = f.files.filter { it.bytes.isNotEmpty() }.map { store("q$id", it) }
        questions[id] = Question(id, user.id, null, crop.id, sub.id, text, lang, LocalDateTime.now(), images)
        return status(true, lang.pick("Your question has been submitted. Our experts will answer it soon.",
            "మీ ప్రశ్న పంపబడింది. మా నిపుణులు త్వరలో సమాధానం ఇస్తారు."))
    }

    private fun myQuestions(f: Form): Reply {
        val lang = Lang.of(f["language"])
        val uid = f["uid"].trim()
        val user = users[uid] ?: return Reply.json(obj("message" to lang.pick("User not found. Please login again.",
            "వినియోగదారు కనుగొనబడలేదు. దయచేసి మళ్లీ లాగిన్ అవ్వండి."), "results" to emptyList<Any>(), "status" to false))
        val mine = questions.values.filter { it.userId == user.id }.sortedWith(newestFirst)
        if (mine.isEmpty()) return Reply.json(obj("message" to lang.pick("You have not asked any questions yet.",
            "మీరు ఇంకా ఏ ప్రశ్నలూ అడగలేదు."), "results" to emptyList<Any>(), "status" to false))
        val rows = mine.map { q ->
            val row = baseRow(q, lang)
            row["colorcode"] = q.status.color
            row["like"] = if (uid in q.likedBy) "Liked" else ""
            row["status"] = q.status.text[lang]
            row["reject_reason"] = q.rejectReason
            row
        }
        return Reply.json(obj("message" to "", "results" to rows, "status" to true))
    }

    private fun feedRow(q: Question, uid: String, lang: Lang): Map<String, Any> {
        val row = baseRow(q, lang)
        row["language"] = q.language.label
        row["like"] = if (uid.isNotEmpty() && uid in q.likedBy) "Liked" else ""
        row["related_articles"] = q.related
        row["total_share_count"] = q.totalShares
        return row
    }

    /** The fields common to the dashboard, single-question and my-questions rows. */
    private fun baseRow(q: Question, lang: Lang): MutableMap<String, Any> {
        val seed = q.seed
        val user = users[q.userId]
        return obj(
            "answer" to q.answerKey,
            "answer_desc" to (data.answer(q.answerKey)?.desc?.get(q.language) ?: ""),
            "date" to ago(q.created, lang),
            "district" to (seed?.district ?: user?.district ?: ""),
            "fb_share" to q.fbShare.toString(),
            "icon" to imageUrl(data.crop(q.category)?.icon ?: ""),
            "id" to q.id,
            "images" to q.images.map { obj("filename" to imageUrl(it)) },
            "likes" to q.likes.toString(),
            "mandal" to (seed?.mandal ?: user?.mandal ?: ""),
            "name" to (seed?.askerName ?: user?.username ?: ""),
            "profile_pic" to imageUrl(seed?.profilePic ?: user?.profilePic ?: ""),
            "question" to q.text,
            "questionview" to "$root/share/question/${q.id}/${q.language.label}",
            "state" to (seed?.state ?: user?.state ?: ""),
            "views" to q.views.toString(),
            "whatsup_share" to q.whatsappShare.toString()
        )
    }

    private val newestFirst = compareByDescending<Question> { it.created }.thenByDescending { it.id.toIntOrNull() ?: 0 }

    // ---- moderation (the experts' side, used by tests through Backend)

    fun answer(id: String, answerKey: String, related: List<String>): Boolean {
        val q = questions[id] ?: return false
        data.answer(answerKey) ?: return false
        q.status = QuestionStatus.ANSWERED
        q.answerKey = answerKey
        q.rejectReason = ""
        q.related = related
        return true
    }

    fun reject(id: String, reason: String): Boolean {
        val q = questions[id] ?: return false
        q.status = QuestionStatus.REJECTED
        q.answerKey = ""
        q.rejectReason = reason
        return true
    }

    // ------------------------------------------------------------------ pages (GET)

    /** GET /share/question/<id>/<Language>, /article/<kind>/<key>/<Language>, /images/<name>. */
    fun page(segments: List<String>): Reply? {
        if (segments.size == 2 && segments[0] == "images") return image(segments[1])
        if (segments.size < 4) return null
        val key = segments[2]
        val lang = Lang.of(segments[3])
        if (segments[0] == "share" && segments[1] == "question") return questionPage(key, lang)
        if (segments[0] != "article") return null
        fun para(s: String) = "<p>${Html.esc(s)}</p>"
        fun img(name: String) = if (name.isBlank()) "" else "<p><img src=\"${Html.esc(imageUrl(name))}\" alt=\"\"></p>"
        fun sci(s: String) = if (s.isBlank()) "" else "<p class=\"meta\"><i>${Html.esc(s)}</i></p>"
        val (title, body) = when (segments[1]) {
            "answer" -> data.answer(key)?.let { it.title[lang] to para(it.text[lang]) }
            "hashtag" -> data.hashtag(key)?.let { it.title[lang] to "<p class=\"meta\">#${Html.esc(it.key)}</p>" + para(it.text[lang]) }
            "pests" -> data.pests.firstOrNull { it.ids == key }?.let { it.name[lang] to sci(it.scientific) + img(it.icon) + para(it.text[lang]) }
            "diseases" -> data.diseases.firstOrNull { it.id == key }?.let { it.name[lang] to sci(it.scientific) + img(it.icon) + para(it.text[lang]) }
            "growth" -> data.growth.firstOrNull { it.id == key }?.let { it.title[lang] to img(it.cover) + para(it.text[lang]) }
            "equip" -> data.equipment.firstOrNull { it.id == key }?.let { it.name[lang] to img(it.icon) + para(it.text[lang]) }
            "agrochemical" -> data.agroChemicals.firstOrNull { it.id == key }?.let {
                it.title[lang] to "<p class=\"meta\">${Html.esc(it.chemical[lang])} – ${Html.esc(it.insect[lang])}</p>" + img(it.cover) + para(it.text[lang])
            }
            else -> return null
        } ?: return notFoundPage(lang)
        return Reply.html(Html.page(title, lang, body))
    }

    private fun questionPage(id: String, lang: Lang): Reply {
        val q = questions[id] ?: return notFoundPage(lang)
        val row = baseRow(q, lang)
        val place = listOf(row["district"], row["state"]).map { it.toString() }.filter { it.isNotEmpty() }.joinToString(", ")
        val body = StringBuilder()
        body.append("<p class=\"meta\">${Html.esc(row["name"].toString())}${if (place.isEmpty()) "" else " – " + Html.esc(place)} · ${Html.esc(row["date"].toString())}</p>")
        body.append("<p>${Html.esc(q.text)}</p>")
        q.images.forEach { body.append("<p><img src=\"${Html.esc(imageUrl(it))}\" alt=\"\"></p>") }
        val answer = data.answer(q.answerKey)
        if (q.status == QuestionStatus.ANSWERED && answer != null) {
            body.append("<h2>${Html.esc(answer.title[lang])}</h2><p>${Html.esc(answer.text[lang])}</p>")
        } else {
            body.append("<p class=\"meta\">${Html.esc(q.status.text[lang])}</p>")
        }
        return Reply.html(Html.page(lang.pick("Agri Doctor question", "అగ్రి డాక్టర్ ప్రశ్న"), lang, body.toString()))
    }

    private fun notFoundPage(lang: Lang) =
        Reply.html(Html.page(lang.pick("Not found", "కనుగొనబడలేదు"), lang, "<p>${Html.esc(lang.pick("This page does not exist.", "ఈ పేజీ లేదు."))}</p>"), 404)

    private fun image(name: String): Reply? {
        uploads[name]?.let { return Reply(200, Images.sniff(it), it) }
        if (name !in data.imageNames) return null
        return Reply(200, "image/png", generated.getOrPut(name) { Images.png(name) })
    }

    // ------------------------------------------------------------------ helpers

    private fun store(prefix: String, file: UploadedFile): String {
        val clean = file.filename.substringAfterLast('/').substringAfterLast('\\')
            .replace(Regex("[^A-Za-z0-9._-]"), "_").takeLast(60).ifEmpty { "image" }
        val name = "$prefix-${nextUpload++}-$clean"
        uploads[name] = file.bytes
        return name
    }

    private fun imageUrl(name: String): String = when {
        name.isBlank() -> ""
        name.startsWith("http://") || name.startsWith("https://") -> name
        else -> "$root/images/$name"
    }

    private fun articleUrl(kind: String, key: String, lang: Lang) =
        "$root/article/$kind/${java.net.URLEncoder.encode(key, "UTF-8").replace("+", "%20")}/${lang.label}"

    private fun cropOf(subCrop: String) = data.subCrop(subCrop)?.parent ?: ""

    private fun summary(text: String): String {
        val end = text.indexOf(". ")
        return if (end in 1..160) text.substring(0, end + 1) else if (text.length <= 160) text else text.take(157) + "..."
    }

    private fun ago(time: LocalDateTime, lang: Lang): String {
        val d = Duration.between(time, LocalDateTime.now())
        val minutes = d.toMinutes()
        return when {
            d.isNegative -> absolute(time)
            minutes < 1 -> lang.pick("Just now", "ఇప్పుడే")
            minutes < 60 -> lang.pick(if (minutes == 1L) "1 minute ago" else "$minutes minutes ago", "$minutes నిమిషాల క్రితం")
            d.toHours() < 24 -> d.toHours().let { lang.pick(if (it == 1L) "1 hour ago" else "$it hours ago", "$it గంటల క్రితం") }
            d.toDays() < 7 -> d.toDays().let { lang.pick(if (it == 1L) "1 day ago" else "$it days ago", "$it రోజుల క్రితం") }
            else -> absolute(time)
        }
    }

    private fun absolute(time: LocalDateTime) = time.format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH))

    private fun Lang.pick(en: String, te: String) = if (this == Lang.TE) te else en

    private fun obj(vararg pairs: Pair<String, Any>): MutableMap<String, Any> = linkedMapOf(*pairs)

    private fun status(ok: Boolean, message: String) = Reply.json(obj("message" to message, "status" to ok))
    private fun withData(ok: Boolean, message: String, data: String) = Reply.json(obj("data" to data, "message" to message, "status" to ok))
    private fun list(rows: List<Any>, emptyMessage: String) =
        Reply.json(obj("message" to if (rows.isEmpty()) emptyMessage else "", "name" to rows, "success" to rows.isNotEmpty()))
    private fun article(ok: Boolean, url: String, message: String) = Reply.json(obj("message" to message, "name" to url, "success" to ok))
}
