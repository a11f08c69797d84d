/*
 * Builds the home screen as two tabbed pages in a ViewPager linked to a TabLayout. onCreateView
 * applies the saved language, inflates the layout, binds the views in init and fills the pager
 * through setupViewPager. onResume records this screen in AppConstants.CURRENT_FRAGMENT and binds
 * the views again. The nested adapter keeps pages and titles in two parallel lists, so position n
 * yields both the nth fragment and its tab title.
 */
package com.jalralia.agridoctor.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.jalralia.agridoctor.R
import com.jalralia.agridoctor.fragments.home.fragments.HomeAgriTikTokFragment
import com.jalralia.agridoctor.fragments.home.fragments.HomeQuestionAndAnswersFragment
import com.jalralia.agridoctor.utils.AppConstants
import com.jalralia.agridoctor.utils.AppUtils

class HomeFragment : Fragment() {

    var root: ViewGroup? = null
    var tabLayout: TabLayout? = null
    var viewPager: ViewPager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val preferences = requireActivity().getSharedPreferences(
            requireActivity().packageName,
            Context.MODE_PRIVATE)
        // When the Language flag is set, the saved my_lang locale is applied before inflation; a
        // missing value becomes the text "null".
        val checkBox = preferences.getBoolean("Language",false)
        if (checkBox) {
            var strLanguage = preferences.getString("my_lang",null)
            strLanguage = strLanguage.toString()
            AppUtils.languageSettings(requireActivity(), strLanguage)
        }
        root = inflater.inflate(R.layout.fragment_home, container, false) as ViewGroup
        init()
        setupViewPager()
        // Linking the tabs to the pager creates one tab per adapter page, each labelled by
        // getPageTitle.
        tabLayout!!.setupWithViewPager(viewPager)
        return root
    }

    private fun init() {
        viewPager = root!!.findViewById(R.id.viewPager)
        tabLayout = root!!.findViewById(R.id.tabs)
    }

    override fun onResume() {
        super.onResume()
        // Every resume records the home title id as the current fragment in the shared constants.
        val currentFragment = R.string.title_home.toString()
        AppConstants.CURRENT_FRAGMENT = currentFragment
        // Looks up the pager and tabs in root again; the adapter and the tab links made in
        // onCreateView stay in place.
        init()
    }

    private fun setupViewPager() {
        // The adapter uses the activity's fragment manager rather than this fragment's child
        // manager, so the activity holds the pages.
        val adapter = ViewPagerAdapter(requireActivity().supportFragmentManager)
        val itemTwo = HomeQuestionAndAnswersFragment()
        val itemThree = HomeAgriTikTokFragment()
        // The order of the addFragment calls sets the tab order: questions and answers at position
        // 0, then the second page at position 1.
        adapter.addFragment(itemTwo,resources.getString(R.string.title_question_And_answers))
        adapter.addFragment(itemThree,resources.getString(R.string.title_agri_tiktok))
        viewPager!!.adapter = adapter
        tabLayout!!.setupWithViewPager(viewPager)
    }

    /**
     * FragmentStatePagerAdapter may destroy off-screen pages and ask for them again through
     * getItem, which returns the same stored instance every time.
     */
    internal class ViewPagerAdapter(manager: FragmentManager) : FragmentStatePagerAdapter(manager) {

        private val mFragmentList = java.util.ArrayList<Fragment>()
        private val mFragmentTitleList = java.util.ArrayList<String>()

        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        /**
         * Both lists grow together, so index i in each refers to the same page; getCount reads
         * only the fragment list.
         */
        fun addFragment(fragment: Fragment, title: String) {
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }

        override fun getPageTitle(position: Int): CharSequence {
            return mFragmentTitleList[position]
        }
    }
}
