/*
 * Runs a three-page gallery screen whose ViewPager holds, in order, a CompressibleFragment, an
 * AlbumsFragment and a CompressedFragment, all from one PagerAdapter. The activity sends the
 * menu's delete and share actions and the compress slider to the fragment on the current page. It
 * finds that fragment by casting the adapter's item at a fixed index, so the casts depend on that
 * array order. Fragments call back into onSelection and onUpdateText to drive the bottom bar. Page
 * changes and onPause reset every fragment through its onBackPressed. onResume shows a banner when
 * there are no purchases and refreshes images once storage permission is granted.
 */
package com.ab.autoresizer.activities

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.ab.autoresizer.R
import com.ab.autoresizer.ads.AdManager
import com.ab.autoresizer.fragments.AlbumsFragment
import com.ab.autoresizer.fragments.CompressedFragment
import com.ab.autoresizer.fragments.CompressibleFragment
import com.ab.autoresizer.fragments.OriginalFragment
import com.ab.autoresizer.locale.AppLocale
import com.ab.autoresizer.purchase.AppPurchase
import com.ab.autoresizer.repo.ImagesRepo
import com.ab.autoresizer.utils.getPermission
import com.ab.autoresizer.utils.hide
import com.ab.autoresizer.utils.sendEvent
import com.ab.autoresizer.utils.show
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import com.ncorti.slidetoact.SlideToActView

class GalleryActivity:AppCompatActivity() {

    /**
     * Passes the context returned by AppLocale.setLocale to super, so resources are looked up
     * through that context from the start.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(AppLocale.setLocale(base))
    }

    /**
     * Assigned in onCreate before any listener is attached; the listeners, onSelection and the
     * page callbacks read it afterwards.
     */
    private lateinit var pagerAdapter: PagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery)
        findViewById<ImageView>(R.id.backButton).setOnClickListener { finish() }

        sendEvent(this,"open_gallery")

        val fragManager = supportFragmentManager
        pagerAdapter= PagerAdapter(this,fragManager)
        findViewById<ViewPager>(R.id.viewPager).adapter=pagerAdapter
        // With a limit of 3 and only three pages, every page stays within the retained range, so
        // no fragment's view is torn down while swiping.
        findViewById<ViewPager>(R.id.viewPager).offscreenPageLimit = 3
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById<ViewPager>(R.id.viewPager))
        findViewById<androidx.viewpager.widget.ViewPager>(R.id.viewPager)
            .addOnPageChangeListener(object : androidx.viewpager.widget.ViewPager.OnPageChangeListener{
                override fun onPageScrollStateChanged(state: Int) {

                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                }

                // Every page switch resets all three fragments and ignores the Boolean each
                // onBackPressed returns. getItem hands back the same array instances, so each
                // reset reaches the fragment the adapter created.
                override fun onPageSelected(position: Int) {
                    (pagerAdapter.getItem(0) as CompressibleFragment).onBackPressed()
                    (pagerAdapter.getItem(1) as AlbumsFragment).onBackPressed()
                    (pagerAdapter.getItem(2) as CompressedFragment).onBackPressed()
                }
            })

        // A new bottom sheet is inflated on each tap. Each item dismisses the sheet first and then
        // dispatches on the page shown at that moment.
        findViewById<ImageView>(R.id.moreOptions).setOnClickListener {
            val opt = View.inflate(it.context,R.layout.bottom_menu,null)
            val bottomSheet = BottomSheetDialog(it.context).apply {
                setContentView(opt)
            }
            bottomSheet.show()
            opt.findViewById<LinearLayout>(R.id.deleteSelected).setOnClickListener {
                bottomSheet.dismiss()
                // The when has no else branch, so an index outside 0..2 does nothing.
                when(findViewById<ViewPager>(R.id.viewPager).currentItem){
                    0 -> (pagerAdapter.getItem(0) as CompressibleFragment).onDelete()
                    1 -> (pagerAdapter.getItem(1) as AlbumsFragment).onDelete()
                    2 -> (pagerAdapter.getItem(2) as CompressedFragment).onDelete()
                }
            }
            opt.findViewById<LinearLayout>(R.id.shareSelected).setOnClickListener {
                bottomSheet.dismiss()
                when(findViewById<ViewPager>(R.id.viewPager).currentItem){
                    0 -> (pagerAdapter.getItem(0) as CompressibleFragment).onShare()
                    1 -> (pagerAdapter.getItem(1) as AlbumsFragment).onShare()
                    2 -> (pagerAdapter.getItem(2) as CompressedFragment).onShare()
                }
            }
        }

        // The extras are checked in a fixed order: compressed (page 2), then compressible (page
        // 0), then albums (page 1). If none is true, the pager stays on its default first page.
        if (intent.getBooleanExtra("compressed",false))
            findViewById<ViewPager>(R.id.viewPager).setCurrentItem(2, true)
        else if (intent.getBooleanExtra("compressible",false))
            findViewById<ViewPager>(R.id.viewPager).setCurrentItem(0, true)
        else if (intent.getBooleanExtra("albums",false))
            findViewById<ViewPager>(R.id.viewPager).setCurrentItem(1, true)

        findViewById<LinearLayout>(R.id.tabClickListeners).getChildAt(0).setOnClickListener {
            findViewById<ViewPager>(R.id.viewPager).setCurrentItem(0, true)
        }
        // If a folder is open in albums, tapping its tab also closes the folder through
        // onBackPressed. The page is still switched first.
        findViewById<LinearLayout>(R.id.tabClickListeners).getChildAt(1).setOnClickListener {
            findViewById<ViewPager>(R.id.viewPager).setCurrentItem(1, true)
            val fragment = pagerAdapter.getItem(1) as AlbumsFragment
            if (fragment.isFolderOpen())
                fragment.onBackPressed()
        }
        findViewById<LinearLayout>(R.id.tabClickListeners).getChildAt(2).setOnClickListener {
            findViewById<ViewPager>(R.id.viewPager).setCurrentItem(2, true)
        }

        // The slider is reset right away so it can be slid again. Page 2 has no branch, so a slide
        // there does nothing; onSelection hides the slider on that page.
        findViewById<SlideToActView>(R.id.compressButton).onSlideCompleteListener = object : SlideToActView.OnSlideCompleteListener{
            override fun onSlideComplete(view: SlideToActView) {
                findViewById<SlideToActView>(R.id.compressButton).resetSlider()

                when (findViewById<ViewPager>(R.id.viewPager).currentItem){
                    0-> (pagerAdapter.getItem(0) as CompressibleFragment).onCompressClick()
                    1-> (pagerAdapter.getItem(1) as AlbumsFragment).onCompressClick()
                }
            }
        }
    }

    /**
     * true shows the bottom layout, with the slider visible only on pages 0 and 1. For example, on
     * page 2 the layout appears without the slider. false hides the whole layout with GONE, so it
     * takes no space.
     */
    fun onSelection(start:Boolean){
        if (start) {
            findViewById<LinearLayout>(R.id.compressButtonLayout).visibility = View.VISIBLE
            when(findViewById<ViewPager>(R.id.viewPager).currentItem){
                0,1 -> findViewById<SlideToActView>(R.id.compressButton).show()
                else -> findViewById<SlideToActView>(R.id.compressButton).hide()
            }
        }
        else
            findViewById<LinearLayout>(R.id.compressButtonLayout).visibility = View.GONE
    }

    fun onUpdateText(text:String){
        findViewById<TextView>(R.id.bottomText).text = text
    }

    /**
     * Resets all three fragments, as a page change does, whenever the activity leaves the
     * foreground.
     */
    override fun onPause() {
        super.onPause()
        ((findViewById<ViewPager>(R.id.viewPager).adapter as PagerAdapter).getItem(0) as CompressibleFragment).onBackPressed()
        ((findViewById<ViewPager>(R.id.viewPager).adapter as PagerAdapter).getItem(1) as AlbumsFragment).onBackPressed()
        ((findViewById<ViewPager>(R.id.viewPager).adapter as PagerAdapter).getItem(2) as CompressedFragment).onBackPressed()
    }

    override fun onResume() {
        super.onResume()

        // The banner is shown only while AppPurchase.purchases is empty. The old views are cleared
        // first so repeated resumes do not stack banners.
        if (AppPurchase.purchases.isEmpty()){
            findViewById<LinearLayout>(R.id.adLayout).removeAllViews()
            findViewById<LinearLayout>(R.id.adLayout).addView(AdManager.getBannerAd())
        }

        // Images are refreshed on every resume. Without READ_EXTERNAL_STORAGE, the refresh is
        // handed to getPermission as its callback instead of running right away.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
            getPermission {
                ImagesRepo.updateImagesAsync()
            }
        } else {
            ImagesRepo.updateImagesAsync()
        }
    }

    /**
     * Offers back to the current page's fragment first. On the compressible page, an unhandled
     * back falls through to the default behaviour. On albums or compressed, an unhandled back goes
     * to page 0 instead of leaving the activity.
     */
    override fun onBackPressed() {
        val fragment = (findViewById<ViewPager>(R.id.viewPager).adapter as PagerAdapter).getItem(findViewById<ViewPager>(R.id.viewPager).currentItem)
        if (fragment is OriginalFragment) {
            if (!fragment.onBackPressed())
                super.onBackPressed()
        } else if (fragment is CompressibleFragment) {
            if (!fragment.onBackPressed())
                super.onBackPressed()
        } else if (fragment is AlbumsFragment) {
            if (!fragment.onBackPressed())
                findViewById<ViewPager>(R.id.viewPager).setCurrentItem(0, true)
        } else if (fragment is CompressedFragment && !fragment.onBackPressed())
            findViewById<ViewPager>(R.id.viewPager).setCurrentItem(0, true)
    }

    /**
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page's fragment reach the
     * resumed state, while the others stop at started.
     */
    class PagerAdapter(context:Context,fragmentManager:FragmentManager):FragmentPagerAdapter(fragmentManager,BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT){
        /**
         * Built once per adapter, so getItem returns the same instance for a given index each time
         * it is called.
         */
        private val fragments:Array<Fragment> = arrayOf(CompressibleFragment(),
            AlbumsFragment(), CompressedFragment())
        /**
         * Titles follow the fragment order: page 0, the compressible list, is titled with
         * R.string.original.
         */
        private val names:Array<String> = arrayOf(context.getString(R.string.original),
            context.getString(R.string.albums),
            context.getString(R.string.compressed)
        )

        override fun getPageTitle(position: Int): CharSequence? {
            return names[position]
        }

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        /**
         * Always 3, the size of the fixed array.
         */
        override fun getCount(): Int = fragments.size

    }
}
