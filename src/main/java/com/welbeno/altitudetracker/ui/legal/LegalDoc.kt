package com.welbeno.altitudetracker.ui.legal

/**
 * Enumeration of the four legal documents bundled with the app.
 * Each value maps to a Markdown file in the `legal/` assets folder:
 *   * Privacy policy
 *   * EULA / Nutzungsbedingungen
 *   * Imprint (Impressum)
 *   * OSS-Lizenzhinweise
 *
 * [Companion.fromKey] looks a document up by its enum name.
 */
enum class LegalDoc(
    val assetFileName: String,
    val title: String,
    val subtitle: String,
) {
    /**
     * Constant names double as lookup keys for fromKey, so renaming one changes the key it
     * accepts.
     */
    Datenschutz(
        assetFileName = "datenschutz.md",
        title = "Datenschutz",
        subtitle = "DSGVO-Erklärung — welche Daten lokal verarbeitet werden",
    ),

    Nutzung(
        assetFileName = "nutzungsbedingungen.md",
        title = "Nutzungsbedingungen",
        subtitle = "EULA — Rechte, Grenzen und Sicherheitshinweise",
    ),

    Impressum(
        assetFileName = "impressum.md",
        title = "Impressum",
        subtitle = "Anbieter-Kennzeichnung nach § 5 TMG",
    ),

    OssLizenzen(
        assetFileName = "oss-lizenzen.md",
        title = "Open-Source-Lizenzen",
        subtitle = "Verwendete Libraries und deren Lizenzen (Apache-2.0 etc.)",
    ),
    ;

    companion object {
        /**
         * Case-sensitive match on the constant name, not on assetFileName or title. A null or
         * unknown key yields null.
         */
        fun fromKey(key: String?): LegalDoc? = entries.firstOrNull { it.name == key }
    }
}
