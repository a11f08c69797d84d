/*
 * Walks each crop section as a user does: from the dashboard, or through the Equipment popup, to a
 * tab, a list, an item list and finally the article. Each step taps a row, takes the started
 * screen from Phone.next and checks its title. The article then has to load and share the expected
 * articleUrl, which assertLoadsAndShares checks. The last test covers the empty case, where the
 * server's message takes the place of the list.
 */
package com.jalralia.agridoctor

import android.view.View
import com.jalralia.agridoctor.activities.agrochemical.AgroChemicalArticleActivity
import com.jalralia.agridoctor.activities.diseases.DiseaseDetailsActivity
import com.jalralia.agridoctor.activities.diseases.DiseasesArticleActivity
import com.jalralia.agridoctor.activities.equip.EquipArticleActivity
import com.jalralia.agridoctor.activities.growth.GrowthArticleActivity
import com.jalralia.agridoctor.activities.growth.GrowthDetailsActivity
import com.jalralia.agridoctor.activities.pests.PestsComArticleActivity
import com.jalralia.agridoctor.activities.pests.PestsComCropDetailsActivity
import com.jalralia.agridoctor.start.Phone
import org.junit.Assert.assertEquals
import org.junit.Test

class CropJobsTest : CropAppTest() {

    @Test
    fun pestsOfACropItemOpenTheirArticle() {
        val dash = section(R.id.navigation_pests)
        selectTab(dash, "Cotton")
        // page reads the fragment the pager currently shows, so after selectTab the texts come
        // from the Cotton tab alone.
        assertEquals(listOf("Bt Cotton", "Desi Cotton"), Phone.texts(page(dash)))
        tapRow(page(dash), "Bt Cotton")

        val pests = Phone.next(dash) as PestsComCropDetailsActivity
        // The list screen takes its title from the text of the tapped row.
        assertEquals("Bt Cotton", pests.title)
        tapRow(pests.window.decorView, "Whitefly")

        val article = Phone.next(pests) as PestsComArticleActivity
        assertEquals("Whitefly", article.title)
        assertLoadsAndShares(article, articleUrl("pests", "706"))
    }

    @Test
    fun diseasesOfACropItemOpenTheirArticle() {
        val dash = section(R.id.navigation_diseases)
        // No tab is selected here, so this is the pager's first page, which is expected to hold
        // the paddy crops.
        assertEquals(listOf("Kharif Paddy", "Rabi Paddy"), Phone.texts(page(dash)))
        tapRow(page(dash), "Rabi Paddy")

        val diseases = Phone.next(dash) as DiseaseDetailsActivity
        assertEquals("Rabi Paddy", diseases.title)
        tapRow(diseases.window.decorView, "Brown spot")

        val article = Phone.next(diseases) as DiseasesArticleActivity
        assertEquals("Brown spot", article.title)
        assertLoadsAndShares(article, articleUrl("diseases", "304"))
    }

    @Test
    fun growthArticlesOfACropItemOpen() {
        val dash = section(R.id.navigation_growth)
        tapRow(page(dash), "Kharif Paddy")

        val growth = Phone.next(dash) as GrowthDetailsActivity
        assertEquals("Kharif Paddy", growth.title)
        // The growth list shows article titles, so the next screen is the article itself, with no
        // further list.
        tapRow(growth.window.decorView, "Transplanting and spacing")

        val article = Phone.next(growth) as GrowthArticleActivity
        assertEquals("Transplanting and spacing", article.title)
        assertLoadsAndShares(article, articleUrl("growth", "402"))
    }

    @Test
    fun equipmentOfACategoryOpensItsArticle() {
        // Equipment has no bottom section of its own; equipMenu taps it on the home dashboard and
        // picks the popup row.
        val equip = equipMenu(section(R.id.navigation_home), "Farm Equipment")
        selectTab(equip, "Sprayers")
        assertEquals(listOf("Knapsack sprayer", "Drone sprayer"), Phone.texts(page(equip)))
        tapRow(page(equip), "Drone sprayer")

        val article = Phone.next(equip) as EquipArticleActivity
        assertEquals("Drone sprayer", article.title)
        assertLoadsAndShares(article, articleUrl("equip", "604"))
    }

    @Test
    fun agroChemicalsOfACategoryOpenTheirArticle() {
        val agro = equipMenu(section(R.id.navigation_home), "Agro Chemicals")
        selectTab(agro, "Fungicides")
        // Two rows, each showing a product followed by the problem it treats, read in order.
        assertEquals(listOf("Tricyclazole 75% WP", "Blast", "Hexaconazole 5% EC", "Sheath blight"), Phone.texts(page(agro)))
        tapRow(page(agro), "Hexaconazole 5% EC")

        val article = Phone.next(agro) as AgroChemicalArticleActivity
        // Here the article title differs from the tapped row's text, so it does not come from the
        // row.
        assertEquals("Hexaconazole for sheath blight", article.title)
        assertLoadsAndShares(article, articleUrl("agrochemical", "804"))
    }

    @Test
    fun aCropWithoutItemsShowsTheServersMessage() {
        val dash = section(R.id.navigation_pests)
        selectTab(dash, "Maize")
        val maize = page(dash)
        assertEquals(listOf("No pest information is available for this crop yet."), Phone.texts(maize))
        // The list view is hidden, not just empty, so the page shows only the message.
        assertEquals(View.GONE, maize.findViewById<View>(R.id.rv_pests_list).visibility)
    }
}
