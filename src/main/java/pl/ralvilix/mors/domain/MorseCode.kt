package pl.ralvilix.mors.domain

/**
 * Kompletna tabela Morse'a oraz logika tłumaczenia tam i z powrotem.
 *
 * Kodowanie obejmuje:
 *  - alfabet, polskie litery, cyfry, interpunkcję,
 *  - prokonsygi (proznaki) takie jak SOS, AR, SK...
 */
object MorseCode {

    // Bezpiecznik: limit długości tekstu do tłumaczenia.
    const val MAX_INPUT_LENGTH = 500

    // region Tabela kodów (kod zawsze bez odstępów wewnętrznych: kropka = '.', kreska = '-')

    enum class Group { LETTERS, POLISH, DIGITS, PUNCTUATION }

    /** Pojedynczy znak z tabeli. */
    data class Entry(
        val char: Char,
        val code: String,
        val group: Group
    )

    /**
     * Pełna lista wpisów w kolejności wyświetlania: A→Z, polskie, cyfry, interpunkcja.
     */
    val entries: List<Entry> = buildList {
        add('A' to ".-"); add('B' to "-..."); add('C' to "-.-.")
        add('D' to "-.."); add('E' to "."); add('F' to "..-.")
        add('G' to "--."); add('H' to "...."); add('I' to "..")
        add('J' to ".---"); add('K' to "-.-"); add('L' to ".-..")
        add('M' to "--"); add('N' to "-."); add('O' to "---")
        add('P' to ".--."); add('Q' to "--.-"); add('R' to ".-.")
        add('S' to "..."); add('T' to "-"); add('U' to "..-")
        add('V' to "...-"); add('W' to ".--"); add('X' to "-..-")
        add('Y' to "-.--"); add('Z' to "--..")
    }.map { (ch, code) -> Entry(ch, code, Group.LETTERS) }
        .plus(
            listOf(
                'Ą' to ".-.-", 'Ć' to "-.-..", 'Ę' to "..-..", 'Ł' to ".-..-",
                'Ń' to "--.--", 'Ó' to "---.", 'Ś' to "...-...", 'Ź' to "--..-.",
                'Ż' to "--..-"
            ).map { (ch, code) -> Entry(ch, code, Group.POLISH) }
        )
        .plus(
            listOf(
                '0' to "-----", '1' to ".----", '2' to "..---", '3' to "...--",
                '4' to "....-", '5' to ".....", '6' to "-....", '7' to "--...",
                '8' to "---..", '9' to "----."
            ).map { (ch, code) -> Entry(ch, code, Group.DIGITS) }
        )
        .plus(
            listOf(
                '.' to ".-.-.-", ',' to "--..--", '?' to "..--..", '\'' to ".----.",
                '!' to "-.-.--", '/' to "-..-.", '(' to "-.--.", ')' to "-.--.-",
                '&' to ".-...", ':' to "---...", ';' to "-.-.-.", '=' to "-...-",
                '+' to ".-.-.", '-' to "-....-", '_' to "..--.-", '"' to ".-..-.",
                '$' to "...-..-", '@' to ".--.-."
            ).map { (ch, code) -> Entry(ch, code, Group.PUNCTUATION) }
        )

    // endregion

    // region Prokonsygi (proznaki)

    data class Prosign(
        val name: String,
        val code: String,
        val meaning: String
    )

    val prosigns: List<Prosign> = listOf(
        Prosign("SOS", "...---...", "Wezwanie pomocy – nadawane bez przerw między literami"),
        Prosign("AR", ".-.-.", "Koniec wiadomości"),
        Prosign("SK", "...-.-", "Koniec łączności"),
        Prosign("KN", "-.--.", "Zaproszenie do nadawania wskazanej stacji"),
        Prosign("AS", ".-...", "Proszę czekać"),
        Prosign("BT", "-...-", "Przerwa / nowy akapit"),
        Prosign("KA", "-.-.-", "Początek transmisji"),
        Prosign("HH", "........", "Błąd – anuluj ostatnie słowo")
    )

    // endregion

    // region Mapy znaków <-> kodów

    /**
     * Mapa "znak → kod" z pozycji tabeli `entries`.
     * Przy kodowaniu uzupełniana wpisami z `encodeOnly`,
     * które przy dekodowaniu są świadomie pomijane.
     */
    private val charToCode: Map<Char, String> = buildMap {
        this@MorseCode.entries.forEach { put(it.char, it.code) }
    }

    /** Wpisy używane TYLKO do szyfrowania. */
    private val encodeOnly: Map<Char, String> = mapOf(
        'Ä' to ".-.-",   // == Ą
        'Ö' to "---.",   // == Ó
        'Ü' to "..--",
        'É' to "..-..",  // == Ę
        'Ñ' to "--.--"   // == Ń
    )

    /**
     * Mapa "kod → znak". Budowana WYŁĄCZNIE z pozycji tabeli `entries`,
     * aby kody zarezerwowane jako wyłącznie kodowalne (Ä, Ö, Ü...) nie nadpisały
     * poprawnych odpowiedników przy dekodowaniu.
     */
    private val codeToChar: Map<String, Char> = buildMap {
        // If two entries shared a code, the later one would silently replace the earlier one here.
        // Every code in `entries` is currently distinct, so decoding is unambiguous.
        this@MorseCode.entries.forEach { put(it.code, it.char) }
    }

    /**
     * Keys must be unique uppercase names, because `associateBy` keeps only the last prosign for a
     * duplicated name.
     */
    private val prosignByName: Map<String, Prosign> =
        prosigns.associateBy { it.name }

    private val prosignByCode: Map<String, Prosign> =
        prosigns.associateBy { it.code }

    /** Ujednolica apostrofy, cudzysłowy i myślniki do ASCII; pozostałe znaki zamienia na wielkie litery. */
    private fun normalize(ch: Char): Char = when (ch) {
        '´', '`', '\u2018', '\u2019' -> '\''     // apostrofy → '
        '\u201C', '\u201D', '\u201E', '\u00AB', '\u00BB' -> '"' // cudzysłowy → "
        '\u2212', '\u2013', '\u2014', '\u2010', '\u2011' -> '-'  // tire/kompozytowe → -
        else -> ch.uppercaseChar()
    }

    // endregion

    // region Symbole kodowania

    /** Symbol tekstu wejściowego; `code == null` oznacza znak niewspierany. Zakres [start, end) w tekście. */
    data class MorseSymbol(
        val label: String,
        val code: String?,
        val start: Int,
        val end: Int
    ) {
        val supported: Boolean get() = code != null
    }

    // endregion

    // region Kodowanie: tekst → morse

    /**
     * Zwraca listę wyrazów, z których każdy jest listą symboli kodu Morse'a.
     * Granicą wyrazu jest każdy odstęp i łamanie linii.
     */
    fun encode(text: String): EncodeResult {
        val words = mutableListOf<List<MorseSymbol>>()
        var currentWord = mutableListOf<MorseSymbol>()

        fun pushWord() {
            if (currentWord.isNotEmpty()) {
                words.add(currentWord)
                // Use a fresh list rather than clear(), because `words` still holds the previous
                // list.
                currentWord = mutableListOf()
            }
        }

        var i = 0
        while (i < text.length) {
            val ch = text[i]
            if (ch.isWhitespace()) {
                pushWord(); i++; continue
            }

            // Prokonsyga w nawiasach ostrych, np. "<SOS>".
            if (ch == '<') {
                val close = text.indexOf('>', i + 1)
                // This requires at least one character between the brackets. With "<>", no closing
                // '>' (indexOf gives -1) or an unknown name such as "<XYZ>", the '<' falls through
                // and is encoded as an ordinary, unsupported character.
                if (close > i + 1) {
                    // Spaces inside the brackets and letter case are ignored, so "< sos >"
                    // matches. Names in `prosigns` must therefore be stored uppercase.
                    val name = text.substring(i + 1, close).trim().uppercase()
                    val prosign = prosignByName[name]
                    if (prosign != null) {
                        currentWord += MorseSymbol(prosign.name, prosign.code, i, close + 1)
                        i = close + 1
                        continue
                    }
                }
            }

            // Zwykły znak lub unsupported wykrywany przez brak w tabelce.
            val cp = text.codePointAt(i)
            // A surrogate pair gives a two-char slice and becomes one unsupported symbol. A lone
            // surrogate gives a one-char slice and goes through the table lookup, where it is not
            // found.
            val charSource = text.substring(i, i + Character.charCount(cp))
            if (charSource.length == 1) {
                // Lookup uses the normalized uppercase form, so 'ą' becomes 'Ą'. The symbol's
                // range still points at the raw character in `text`.
                val key = normalize(ch)
                // `encodeOnly` keys are absent from `entries`, so this is a plain fallback. 'Ü'
                // ("..--") has no reverse mapping and decodes as unknown.
                val code = charToCode[key] ?: encodeOnly[key]
                currentWord += MorseSymbol(key.toString(), code, i, i + 1)
            } else {
                // Cały code point spoza BMP (emoji itp.) — jako jeden niewspierany symbol.
                currentWord += MorseSymbol(charSource, null, i, i + charSource.length)
            }
            i += charSource.length
        }
        // Flush the last word. Empty or whitespace-only text yields no words at all.
        pushWord()
        return EncodeResult(words)
    }

    data class EncodeResult(
        val words: List<List<MorseSymbol>>
    ) {
        /** Spłaszczona lista wszystkich symboli (granice słów zachowane w `words`). */
        val symbols: List<MorseSymbol> = words.flatten()

        /** Symbole, które nie mogły zostać zakodowane. */
        val unsupported: List<MorseSymbol> =
            symbols.filter { !it.supported }

        /** Czy jest co nadawać poza znakami nieznanymi? */
        val hasPlayable: Boolean get() = playableWords.isNotEmpty()

        /**
         * Wyrazy widoczne dla użytkownika (kod Morse'a). Oddzielone "/".
         * Symbole niewspierane pokazywane jako "[?]".
         */
        val morseText: String = words.joinToString(" / ") { word ->
            word.joinToString(" ") { it.code ?: "[?]" }
        }

        /**
         * Sekwencja symboli do odtworzenia dźwięku: symbole niewspierane
         * są pomijane, a puste wyrazy usuwane.
         */
        val playableWords: List<List<MorseSymbol>> = words.map { w ->
            w.filter { it.supported }
        }.filter { it.isNotEmpty() }
    }

    // endregion

    // region Czyszczenie tekstu: usuwanie nieobsługiwanych znaków

    /**
     * Usuwa z tekstu wejściowego tylko te znaki, które nie mają odpowiednika w kodzie
     * Morse'a, zachowując wszystko inne (wielkość liter, diakrytyki, spacje, interpunkcję).
     * Zwraca tekst oczyszczony. Pomijane znaki to zwykle emoji i znaki spoza zakresu.
     */
    fun removeUnsupported(text: String): String {
        val encoded = encode(text)
        val sb = StringBuilder()
        var last = 0
        for (symbol in encoded.unsupported) {
            // Unsupported symbols come out in ascending, non-overlapping order, so copying the
            // gaps between them works. For example, "a😀b" has 😀 at [1,3), which gives "a" + "b" =
            // "ab". Whitespace never becomes a symbol, so it is always kept.
            sb.append(text, last, symbol.start)
            last = symbol.end
        }
        sb.append(text, last, text.length)
        return sb.toString()
    }

    // endregion

    // region Dekodowanie: morse → tekst

    /**
     * Tłumaczy kod Morse'a na tekst. Akceptuje kropki i kreski ASCII oraz typowe
     * warianty znaków (• · ∙ ● * jako kropka, – — ― − _ jako kreska, | jako ukośnik).
     *
     * Granice wyrazów: ukośnik, nowa linia lub co najmniej trzy spacje.
     * Symbole w obrębie wyrazu rozdzielone są odstępami.
     */
    fun decode(input: String): DecodeResult {
        // Ujednolicenie wariantów kropek/kresek.
        val norm = buildString(input.length) {
            // Normalization must run before splitting so that '|' acts as a word separator and '_'
            // as a dash.
            for (ch in input) {
                append(
                    when (ch) {
                        '\u2022', '\u00B7', '\u2219', '\u25CF', '*' -> '.' // • · ∙ ● *
                        '\u2013', '\u2014', '\u2015', '\u2212', '_' -> '-'  // – — ― − _
                        '|' -> '/'
                        else -> ch
                    }
                )
            }
        }

        // Rozdziel na wyrazy: po ukośniku, nowej linii lub po 3+ spacjach.
        val wordRegex = Regex("""\s*[/\n\r]+\s*| {3,}""")
        // One or two spaces separate symbols within a word. Three or more spaces were already
        // treated as a word break by `wordRegex`.
        val tokenRegex = Regex("\\s+")

        val wordsRaw: List<List<String>> = norm
            .split(wordRegex)
            .map { it.trim() }
            .map { w -> tokenRegex.split(w).filter { t -> t.isNotEmpty() } }

        val decodedWords = wordsRaw.map { w -> w.map { decodeToken(it) } }
            .filter { it.isNotEmpty() }
        return DecodeResult(decodedWords)
    }

    data class DecodedSymbol(
        val text: String,
        val known: Boolean,
        val source: String
    )

    data class DecodeResult(
        val words: List<List<DecodedSymbol>>
    ) {
        /** Liczba symboli, których nie udało się rozpoznać. */
        val unknownCount: Int = words.sumOf { w -> w.count { !it.known } }

        /** Tekst wyjściowy: wyrazy rozdzielone pojedynczą spacją. */
        val plainText: String = words.joinToString(" ") { w ->
            w.joinToString("") { if (it.known) it.text else "\uFFFD" }
        }
    }

    private fun decodeToken(token: String): DecodedSymbol {
        // Bezpośrednie trafienie w tabelę?
        if (token.all { it == '.' || it == '-' }) {
            // Table characters win over prosigns: AR, KN, AS and BT share codes with '+', '(', '&'
            // and '=', so only prosigns with codes absent from `entries`, such as SOS, SK, KA and
            // HH, ever decode as "<NAME>".
            codeToChar[token]?.let { return DecodedSymbol(it.toString(), true, token) }
            // Kody prokonsyg niepokrywające się ze znakami z tabeli.
            prosignByCode[token]?.let { return DecodedSymbol("<" + it.name + ">", true, token) }
        }
        // Tokens containing anything other than '.' and '-', or with no match, are unknown.
        // `plainText` renders them as U+FFFD, not "?".
        return DecodedSymbol("?", false, token)
    }

    // endregion

    // region Helpers wizualizacyjne: spoken code

    fun spokenCode(code: String): String =
        code.map { if (it == '.') "kropka" else "kreska" }.joinToString(", ")

    // endregion
}
