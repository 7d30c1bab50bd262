/*
 * Holds one landscape showcase repository shared by the whole program.
 */
package yo.lib.model.repository

import yo.lib.model.landscape.LandscapeShowcaseRepository

/**
 * The program's repositories.
 */
object YoRepository {
    val showcaseRepository = LandscapeShowcaseRepository()
}
