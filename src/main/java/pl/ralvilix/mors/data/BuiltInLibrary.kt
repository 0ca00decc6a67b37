/*
 * Holds the fixed catalogue of messages shipped with the app, grouped into SOS, basic, navigation,
 * first-aid and character categories. Each category list is built through item, which prefixes ids
 * with builtin_ and marks entries as built in. The character list is derived from MorseCode's
 * entries and prosigns rather than written out. items joins all lists lazily in a fixed order, and
 * byCategory filters that combined list.
 */
package pl.ralvilix.mors.data

import pl.ralvilix.mors.domain.MorseCode

/**
 * Statyczna biblioteka wiadomości wbudowanych w aplikację.
 */
object BuiltInLibrary {

    /**
     * Must stay lazy because object properties initialise in declaration order. An eager
     * initialiser here would run before sos, basic and the other lists below are assigned, and
     * would pass null to addAll.
     */
    val items: List<LibraryItem> by lazy {
        // The order of these calls sets the order of all items and of each byCategory result.
        buildList {
            addAll(sos)
            addAll(basic)
            addAll(navigation)
            addAll(firstAid)
            addAll(characters)
        }
    }

    /**
     * Scans the full list on every call and keeps its order. A category that no built-in list uses
     * yields an empty list.
     */
    fun byCategory(category: LibraryCategory): List<LibraryItem> =
        items.filter { it.category == category }

    /**
     * Where a text differs from its title, the text uses the <NAME> prosign form that characters
     * also produces, while the title stays a readable word.
     */
    private val sos = listOf(
        item("sos", LibraryCategory.SOS, "SOS", "<SOS>",
            "Międzynarodowy sygnał niebezpieczeństwa. Nadawany bez przerw między literami: ··· −−− ···."),
        item("pomoc", LibraryCategory.SOS, "POMOC"),
        item("potrzebuje_pomocy", LibraryCategory.SOS, "POTRZEBUJĘ POMOCY"),
        item("wezwij_112", LibraryCategory.SOS, "WEZWIJ 112",
            description = "Numer alarmowy 112 działa w całej Unii Europejskiej."),
        item("jestem_ranny", LibraryCategory.SOS, "JESTEM RANNY"),
        item("zgubilem_sie", LibraryCategory.SOS, "ZGUBIŁEM SIĘ"),
        item("zagrozenie_zycia", LibraryCategory.SOS, "ZAGROŻENIE ŻYCIA"),
        item("sos_pomoc", LibraryCategory.SOS, "SOS POMOC", "<SOS> POMOC",
            "Sygnał SOS, a po nim słowo POMOC.")
    )

    private val basic = listOf(
        item("tak", LibraryCategory.BASIC, "TAK"),
        item("nie", LibraryCategory.BASIC, "NIE"),
        item("ok", LibraryCategory.BASIC, "OK"),
        item("dziekuje", LibraryCategory.BASIC, "DZIĘKUJĘ"),
        item("prosze", LibraryCategory.BASIC, "PROSZĘ"),
        item("rozumiem", LibraryCategory.BASIC, "ROZUMIEM"),
        item("nie_rozumiem", LibraryCategory.BASIC, "NIE ROZUMIEM"),
        item("powtorz", LibraryCategory.BASIC, "POWTÓRZ"),
        item("czekaj", LibraryCategory.BASIC, "CZEKAJ", "<AS>",
            "Sygnał AS – „proszę czekać”."),
        item("jestem_bezpieczny", LibraryCategory.BASIC, "JESTEM BEZPIECZNY"),
        item("wszystko_ok", LibraryCategory.BASIC, "WSZYSTKO W PORZĄDKU"),
        item("koniec_wiadomosci", LibraryCategory.BASIC, "KONIEC WIADOMOŚCI", "<AR>",
            "Sygnał AR – koniec wiadomości."),
        item("koniec_lacznosci", LibraryCategory.BASIC, "KONIEC ŁĄCZNOŚCI", "<SK>",
            "Sygnał SK – koniec łączności.")
    )

    private val navigation = listOf(
        item("polnoc", LibraryCategory.NAVIGATION, "PÓŁNOC"),
        item("poludnie", LibraryCategory.NAVIGATION, "POŁUDNIE"),
        item("wschod", LibraryCategory.NAVIGATION, "WSCHÓD"),
        item("zachod", LibraryCategory.NAVIGATION, "ZACHÓD"),
        item("lewo", LibraryCategory.NAVIGATION, "LEWO"),
        item("prawo", LibraryCategory.NAVIGATION, "PRAWO"),
        item("prosto", LibraryCategory.NAVIGATION, "PROSTO"),
        item("stoj", LibraryCategory.NAVIGATION, "STÓJ"),
        item("wroc", LibraryCategory.NAVIGATION, "WRÓĆ"),
        item("tutaj", LibraryCategory.NAVIGATION, "TUTAJ"),
        item("idz_za_mna", LibraryCategory.NAVIGATION, "IDŹ ZA MNĄ"),
        item("droga_zablokowana", LibraryCategory.NAVIGATION, "DROGA ZABLOKOWANA")
    )

    private val firstAid = listOf(
        item("potrzebny_lekarz", LibraryCategory.FIRST_AID, "POTRZEBNY LEKARZ"),
        item("nie_oddycha", LibraryCategory.FIRST_AID, "NIE ODDYCHA"),
        item("krwawienie", LibraryCategory.FIRST_AID, "KRWAWIENIE"),
        item("zlamanie", LibraryCategory.FIRST_AID, "ZŁAMANIE"),
        item("utrata_przytomnosci", LibraryCategory.FIRST_AID, "UTRATA PRZYTOMNOŚCI"),
        item("bol_w_klatce", LibraryCategory.FIRST_AID, "BÓL W KLATCE PIERSIOWEJ"),
        item("alergia", LibraryCategory.FIRST_AID, "ALERGIA"),
        item("przechlodzenie", LibraryCategory.FIRST_AID, "PRZECHŁODZENIE"),
        item("potrzebna_woda", LibraryCategory.FIRST_AID, "POTRZEBNA WODA"),
        item("potrzebne_leki", LibraryCategory.FIRST_AID, "POTRZEBNE LEKI")
    )

    /** Wszystkie znaki kodu Morse'a + prosigny jako elementy biblioteki. */
    private val characters: List<LibraryItem> by lazy {
        // The id uses the character's numeric code, so 'A' becomes char_65 and, after item,
        // builtin_char_65.
        val chars = MorseCode.entries.map { entry ->
            item(
                id = "char_${entry.char.code}",
                category = LibraryCategory.CHARACTERS,
                title = entry.char.toString(),
                text = entry.char.toString(),
                description = when (entry.group) {
                    // The when has no else branch, so any new group value needs a description here
                    // before this compiles.
                    MorseCode.Group.LETTERS -> "Litera"
                    MorseCode.Group.POLISH -> "Polska litera"
                    MorseCode.Group.DIGITS -> "Cyfra"
                    MorseCode.Group.PUNCTUATION -> "Znak interpunkcyjny"
                }
            )
        }
        // A prosign named SK gives the id builtin_prosign_SK and the title and text <SK>.
        val prosigns = MorseCode.prosigns.map { p ->
            item(
                id = "prosign_${p.name}",
                category = LibraryCategory.CHARACTERS,
                title = "<${p.name}>",
                text = "<${p.name}>",
                description = "Sygnał specjalny: ${p.meaning}"
            )
        }
        // Single characters come first, then prosigns, each in the order MorseCode supplies them.
        chars + prosigns
    }

    /**
     * text defaults to title, so most entries give only a title. The id gains the builtin_ prefix,
     * so sos becomes builtin_sos, and builtIn is always true.
     */
    private fun item(
        id: String,
        category: LibraryCategory,
        title: String,
        text: String = title,
        description: String? = null
    ) = LibraryItem(
        id = "builtin_$id",
        category = category,
        title = title,
        text = text,
        description = description,
        builtIn = true
    )
}
