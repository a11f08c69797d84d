/*
 * Starts the splash activity with Robolectric and checks that its layout holds the logo image and
 * the title text. setup() runs create, start, resume and makes the activity visible.
 */
package com.jalralia.agridoctor

import android.widget.TextView
import com.jalralia.agridoctor.activities.SplashScreenActivity
import de.hdodenhof.circleimageview.CircleImageView
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SplashScreenTest {
    @Test
    fun splashShowsLogoAndTitle() {
        val activity = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        // findViewById gives null when the id is not in the inflated layout, so this assertion
        // fails in that case.
        assertNotNull(activity.findViewById<CircleImageView>(R.id.imgViewLogo))
        assertNotNull(activity.findViewById<TextView>(R.id.tvAgriDocTxt))
    }
}
