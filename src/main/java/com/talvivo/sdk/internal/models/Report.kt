/*
 * Models a report as processes, each with drop-in and drop-off damages reached by index. Damage
 * keeps a fixed array of photo paths, one slot per allowed picture, beside an optional list of
 * overlay paths.
 */
package com.talvivo.sdk.internal.models

/** A vehicle report, built by the host app and handed in through ReportProvider. */
class Report(val isDropin: Boolean, val isDropoff: Boolean, private val processes: List<Process>) {
    fun getProcess(index: Int) = processes[index]
}

class Process(private val dropinDamages: List<Damage>, private val dropoffDamages: List<Damage>) {
    fun getDropinDamage(index: Int) = dropinDamages[index]
    fun getDropoffDamage(index: Int) = dropoffDamages[index]
}

class Damage(
    override val maxPictureCount: Int,
    override val minPictureCount: Int,
    private val calquePaths: List<String?> = emptyList()
) : IProcessInfos {
    /**
     * Sized once from maxPictureCount; any index outside 0 until that count throws.
     */
    private val picturePaths = arrayOfNulls<String>(maxPictureCount)

    override fun getPicturePathAt(index: Int) = picturePaths[index]

    override fun setPicturePathAt(index: Int, path: String) {
        picturePaths[index] = path
    }

    /**
     * getOrNull: an index with no overlay gives null instead of throwing.
     */
    override fun getCalquePathAt(index: Int) = calquePaths.getOrNull(index)
}
