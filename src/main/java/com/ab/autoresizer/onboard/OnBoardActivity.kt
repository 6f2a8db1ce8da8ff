/*
 * Runs a four-page swipeable introduction, then hands off to the app's main flow. The companion's
 * Prefs flag decides whether it should appear at all. onCreate connects a ViewPager to the nested
 * Adapter and keeps the next button in step with the selected page. On the last page it clears the
 * flag and opens either the permissions screen or the dashboard. The page count 4 and last index 3
 * recur in the listener, the buttons and the adapter, so they must change together.
 */
package com.ab.autoresizer.onboard

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.ab.autoresizer.R
import com.ab.autoresizer.activities.DashboardActivity
import com.ab.autoresizer.activities.PermissionsActivity
import com.ab.autoresizer.activities.SplashActivity
import com.ab.autoresizer.utils.Prefs
import kotlinx.android.synthetic.main.activity_on_board.*

class OnBoardActivity : AppCompatActivity() {

    companion object {
        /**
         * Defaults to true, so onboarding shows until setShowOnBoard(false) is stored, which
         * happens only when the user leaves from the last page.
         */
        fun showOnBoard() = Prefs.getBoolean("ShowOnBoard", true)
        fun setShowOnBoard(value: Boolean) = Prefs.putBoolean("ShowOnBoard", value)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_on_board)

        // With four pages, a limit of 4 keeps every page attached, so the reused views in Adapter
        // are not torn down while swiping.
        viewPager.offscreenPageLimit = 4

        viewPager.adapter = Adapter(this, viewPager)

        dotsIndicator.setViewPager(viewPager)

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // Pages 0 to 2 show only the arrow icon; page 3 shows the text DONE with the
                // drawables cleared.
                if (position < 3) {
                    nextButton.text = ""
                    nextButton.setCompoundDrawablesWithIntrinsicBounds(
                        ContextCompat.getDrawable(this@OnBoardActivity, R.drawable.ic_arrow_small),
                        null, null, null
                    )
                } else {
                    nextButton.text = "DONE"
                    nextButton.setCompoundDrawables(null, null, null, null)
                }
            }

        })

        skipButton.setOnClickListener {
            // Index 4 lies past the last page; ViewPager clamps it to 3, so skip jumps to the
            // final page rather than finishing.
            viewPager.setCurrentItem(4, true)
        }

        nextButton.setOnClickListener {
            val currentItem = viewPager.currentItem
            if (currentItem < 3) {
                viewPager.setCurrentItem(currentItem + 1, true)
            } else {
                setShowOnBoard(false)
                startActivity(
                    if (SplashActivity.checkPermissionRequired(this)) {
                        Intent(
                            this,
                            PermissionsActivity::class.java
                        )
                    } else {
                        Intent(this, DashboardActivity::class.java)
                    }
                )

                // Finishing drops onboarding from the back stack, so back from the next screen
                // does not return here.
                finish()
            }
        }

    }

    class Adapter(
        val activity: AppCompatActivity,
        private val viewPager: ViewPager
    ) : PagerAdapter() {

        /**
         * All four layouts are inflated once when the adapter is built and reused by index;
         * getCount must match this array's size.
         */
        private val views = arrayOf(
            View.inflate(activity, R.layout.onboard_screen1, null),
            View.inflate(activity, R.layout.onboard_screen2, null),
            View.inflate(activity, R.layout.onboard_screen3, null),
            View.inflate(activity, R.layout.onboard_screen4, null)
        )

        override fun getPageTitle(position: Int): CharSequence {
            return ""
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = views[position]
            // A view can have only one parent, so a reused view that is still attached is detached
            // before being added.
            if (view.parent != null) (view.parent as ViewGroup).removeAllViews()
            container.addView(view)
            return view
        }

        /**
         * Identity works because instantiateItem returns the page view itself as its key.
         */
        override fun isViewFromObject(view: View, other: Any): Boolean = view == other
        override fun getCount(): Int = 4
    }
}
