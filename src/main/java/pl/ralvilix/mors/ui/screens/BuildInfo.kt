package pl.ralvilix.mors.ui.screens

/** Version details of the installed build.
 */
internal data class BuildInfo(
    val versionName: String,
    val versionCode: Long,
    val debuggable: Boolean,
)
