/*
 * Shows a paged list of dashboard entries from a remote API, with pull-to-refresh, load-on-scroll
 * and a filter screen that narrows by crop, sub-crop and language. onCreateView binds the views,
 * builds the adapter and scroll listener, then starts the first load. Every request goes through
 * getNewsDataFromApi, whether it comes from the first load, a refresh, the scroll listener or a
 * filter result. The response handler writes userList, lazyLoadPageNumber and totalPages, and the
 * scroll listener reads the last two to decide when to ask for more. The three filter fields are
 * sent with each request and change only when the filter screen returns OK.
 */
package com.jalralia.agridoctor.fragments.home.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.jalralia.agridoctor.R
import com.jalralia.agridoctor.activities.HomeFilterActivity
import com.jalralia.agridoctor.adapters.DashboardAdapter
import com.jalralia.agridoctor.models.DashboardModel
import com.jalralia.agridoctor.utils.Api
import com.jalralia.agridoctor.utils.AppConstants
import com.jalralia.agridoctor.utils.AppUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HomeQuestionAndAnswersFragment : Fragment() {

    lateinit var root: ViewGroup
    private lateinit var recyclerView: RecyclerView
    private lateinit var imgBtnFilter: ImageButton
    lateinit var progressBar: ProgressBar
    private val tagName = "HomeQuestionAndAnswers"
    lateinit var tvEmptyText: TextView
    lateinit var tvTotalCount: TextView
    lateinit var cvTotalCount: CardView
    private lateinit var tvNoInternetText: TextView
    private lateinit var tvNoFeedText: TextView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var linLayLoadMore: LinearLayout

    private lateinit var usersAdapter: DashboardAdapter

    /**
     * Filter values sent with every request. The request unwraps them with !!, so they must hold a
     * string, possibly empty, whenever a load runs.
     */
    private var selectedCropId: String? = ""
    private var selectedSubCropId: String? = ""
    var strLanguage: String? = ""

    /**
     * Compared by equality with the requested page to tell a reset load, which replaces the list,
     * from an appended one.
     */
    private val FIRST_PAGE = "1"
    private val ITEMS_PER_PAGE = "10"
    /**
     * Backing list handed to DashboardAdapter at setup. Each change to it is followed by
     * notifyDataSetChanged.
     */
    private val userList: ArrayList<DashboardModel.Result> = ArrayList()
    /**
     * Last page number requested. It is reset to 1 whenever a first-page response succeeds.
     */
    private var lazyLoadPageNumber: Int = 1
    /**
     * Page count from the last successful response. It stays 0 until then, which keeps the scroll
     * listener from paging.
     */
    private var totalPages = 0
    /**
     * Set when a touch drag starts and cleared after one page request, so one drag asks for at
     * most one extra page.
     */
    private var isScrolling = false

    companion object {
        /**
         * Request code for the filter screen. onActivityResult applies a result only when this
         * code comes back.
         */
        const val CROP_CATEGORY_ID = 111
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {


        // The stored language is applied before the layout is inflated, and only when the Language
        // flag is set. A missing my_lang value becomes the text "null" through toString().
        val sp = requireActivity().getSharedPreferences(requireActivity().packageName, Context.MODE_PRIVATE)
        if (sp.getBoolean("Language", false)) {
            val str_langauges = sp.getString("my_lang", null)
            val str_lang = str_langauges.toString()
            AppUtils.languageSettings(requireActivity(), str_lang)
        }

        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_home_question_and_answers, container, false) as ViewGroup
        // Must run before setUpRecyclerView and the listeners below, since they use the lateinit
        // views it assigns.
        init()


        // Resets the request language to the app-wide value each time the view is created, while
        // the crop filters keep their earlier values.
        strLanguage = AppConstants.LANGUAGE
        setUpRecyclerView()
        getNewsData()

        // A refresh calls the request directly and skips the online check. Page 1 makes the
        // response clear the list and reset the page counter.
        swipeRefreshLayout.setOnRefreshListener {
            getNewsDataFromApi(FIRST_PAGE)
        }

        imgBtnFilter.setOnClickListener {
            // The result of the filter screen is handled in onActivityResult when this request
            // code comes back.
            AppUtils.startActivityResultCrops(requireActivity(), HomeFilterActivity::class.java, CROP_CATEGORY_ID)
        }


        return root
    }


    private fun init() {
        imgBtnFilter = root.findViewById(R.id.img_btn_filter)
        recyclerView = root.findViewById(R.id.rv_dashboard_list)
        progressBar = root.findViewById(R.id.probar)
        tvEmptyText = root.findViewById(R.id.tv_empty_text)
        tvTotalCount = root.findViewById(R.id.tv_total_count)
        cvTotalCount = root.findViewById(R.id.cv_total_count)
        tvNoFeedText = root.findViewById(R.id.tv_nothing_to_show)
        tvNoInternetText = root.findViewById(R.id.tv_no_internet)
        swipeRefreshLayout = root.findViewById(R.id.swipe_refresh_layout)
        linLayLoadMore = root.findViewById(R.id.lin_lay_load_more)
    }

    private fun setUpRecyclerView() {
        val manager = LinearLayoutManager(requireActivity())
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = manager
        usersAdapter = DashboardAdapter(userList, requireActivity())
        recyclerView.adapter = usersAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Compares against a list-view constant that has the same value as RecyclerView's
                // dragging state.
                if (newState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    isScrolling = true
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The end is reached when visible children plus the first visible position equal
                // the item count. For example, with 10 items, 6 children and first position 4, 6 +
                // 4 = 10 triggers a load.
                val currentItems = manager.childCount
                val totalItems = manager.itemCount
                val scrolledOutItems = manager.findFirstVisibleItemPosition()
                Log.d(tagName, "onScrolled: scrolledOutItems: $scrolledOutItems")
                Log.d(tagName, "onScrolled: totalItems: $totalItems")
                Log.d(tagName, "onScrolled: currentItems: $currentItems")

                // Load the next page once the list has been scrolled to its end
                if (totalPages > 0) {
                    // For example, with totalPages 3, pages are requested until the counter
                    // reaches 3, and after that the load-more row stays hidden.
                    if (lazyLoadPageNumber < totalPages) {
                        if (isScrolling && (totalItems == currentItems + scrolledOutItems)) {
                            linLayLoadMore.visibility = View.VISIBLE
                            // The counter is advanced before the request is sent, so the request
                            // asks for the next page. The next page waits for the next drag.
                            lazyLoadPageNumber++
                            isScrolling = false
                            // The call is built off the main thread. getNewsDataFromApi switches
                            // to the UI thread for its view changes.
                            AsyncTask.execute {
                                getNewsDataFromApi(lazyLoadPageNumber.toString())
                            }
                        }
                    } else {
                        linLayLoadMore.visibility = View.GONE
                    }
                }
            }
        })
    }

    //********** Getting Dashboard Data **********//
    private fun getNewsData() {

        // Only this initial load checks connectivity first. When offline, a toast is shown and
        // nothing is requested.
        if (AppUtils.isOnline(requireActivity())) {
            AsyncTask.execute {
                getNewsDataFromApi(FIRST_PAGE)
            }
        } else {
            AppUtils.showToast(
                requireActivity().applicationContext,
                "Please Check Your Internet Connection"
            )
        }
    }

    //*************** Used for getting response from API ***************//
    private fun getNewsDataFromApi(pageNumber: String) {

        // The progress bar is shown only for first-page loads, because later pages use the
        // load-more row. runOnUiThread is needed because this method may run on a background
        // thread.
        if (FIRST_PAGE == pageNumber) {
            requireActivity().runOnUiThread {
                progressBar.visibility = View.VISIBLE
            }
        }

        // The page number is sent as text together with the current filters and the user id. A
        // null filter field throws here before any request is sent.
        Api.client.getDashboard(
            selectedCropId!!,
            selectedSubCropId!!,
            strLanguage!!,
            AppConstants.USER_ID,
            pageNumber
        )
            .enqueue(object : Callback<DashboardModel> {
                // A failed request clears the whole list, even for a later page.
                // lazyLoadPageNumber keeps its advanced value.
                override fun onFailure(call: Call<DashboardModel>, t: Throwable) {
                    // activity?. skips the UI work when the fragment is no longer attached to an
                    // activity.
                    activity?.runOnUiThread {

                        userList.clear()
                        usersAdapter.notifyDataSetChanged()

                        swipeRefreshLayout.isRefreshing = false
                        progressBar.visibility = View.GONE
                        tvNoInternetText.visibility = View.GONE
                        tvNoFeedText.visibility = View.VISIBLE
                        tvNoFeedText.text = "Something is wrong.\nTry again!"

                        Toast.makeText(
                            requireActivity(),
                            t.message,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

                override fun onResponse(
                    call: Call<DashboardModel>,
                    response: Response<DashboardModel>
                ) {

                    Log.d("Response: ", response.body().toString())

                    if (response.isSuccessful) {

                        if (response.body() != null) {
                            // A false status flag is handled like an empty result and shows the
                            // nothing-to-show message.
                            if (response.body()!!.status) {

                                // A first-page response replaces the list and restarts paging. Any
                                // other page is appended after the items already shown.
                                if (FIRST_PAGE == pageNumber) {
                                    userList.clear()
                                    lazyLoadPageNumber = 1
                                }

                                val resultList = response.body()!!.results
                                // Overwritten by every successful response, so the scroll listener
                                // always compares against the latest page count.
                                totalPages = response.body()!!.total_pages
                                // Retrofit delivers callbacks on the Android main thread by
                                // default, so the list and adapter are changed here directly.
                                userList.addAll(resultList)
                                usersAdapter.notifyDataSetChanged()

                                activity?.runOnUiThread {
                                    linLayLoadMore.visibility = View.GONE
                                    swipeRefreshLayout.isRefreshing = false
                                    progressBar.visibility = View.GONE
                                    tvNoInternetText.visibility = View.GONE
                                    tvNoFeedText.visibility = View.GONE
                                    cvTotalCount.visibility = View.VISIBLE
                                    tvTotalCount.text = response.body()!!.total_count
                                }
                            } else {
                                // A false status clears every page loaded so far and hides the
                                // total count card.
                                activity?.runOnUiThread {
                                    userList.clear()
                                    usersAdapter.notifyDataSetChanged()
                                    linLayLoadMore.visibility = View.GONE
                                    cvTotalCount.visibility = View.GONE
                                    swipeRefreshLayout.isRefreshing = false
                                    progressBar.visibility = View.GONE
                                    tvNoInternetText.visibility = View.GONE
                                    tvNoFeedText.visibility = View.VISIBLE
                                    tvNoFeedText.text = "Nothing to show :("
                                }
                            }
                        } else {
                            // A successful HTTP response with no body is treated the same as a
                            // false status.
                            activity?.runOnUiThread {
                                userList.clear()
                                usersAdapter.notifyDataSetChanged()
                                linLayLoadMore.visibility = View.GONE
                                cvTotalCount.visibility = View.GONE
                                swipeRefreshLayout.isRefreshing = false
                                progressBar.visibility = View.GONE
                                tvNoInternetText.visibility = View.GONE
                                tvNoFeedText.visibility = View.VISIBLE
                                tvNoFeedText.text = "Nothing to show :("
                            }
                        }

                    } else {

                        // A non-success HTTP status clears the list and shows the error text.
                        // Unlike the empty branches, it leaves the total count card as it was.
                        activity?.runOnUiThread {

                            userList.clear()
                            usersAdapter.notifyDataSetChanged()

                            linLayLoadMore.visibility = View.GONE
                            swipeRefreshLayout.isRefreshing = false
                            progressBar.visibility = View.GONE
                            tvNoInternetText.visibility = View.GONE
                            tvNoFeedText.visibility = View.VISIBLE
                            tvNoFeedText.text = "Something is wrong.\nTry again!"

                            Toast.makeText(
                                requireActivity(),
                                "Something is wrong!",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any other result code, such as a cancelled filter screen, keeps the current filters and
        // list.
        if (resultCode == Activity.RESULT_OK) {

            // These locals shadow the fields of the same name and are copied into them only when
            // the request code matches.
            var selectedCropId: String? = null
            var selectedSubCropId: String? = null
            var selectedLanguage: String? = null

            if (data != null) {
                selectedCropId = data.getStringExtra("cropId")
            }

            if (data != null) {
                selectedSubCropId = data.getStringExtra("subCropId")
            }

            if (data != null) {
                selectedLanguage = data.getStringExtra("language")
            }

            // A missing or empty language falls back to the app-wide value. Missing crop ids
            // become empty strings, so the request never unwraps null.
            if (selectedLanguage == null || selectedLanguage == "") {
                selectedLanguage = AppConstants.LANGUAGE
            }

            if (selectedCropId == null) {
                selectedCropId = ""
            }

            if (selectedSubCropId == null) {
                selectedSubCropId = ""
            }

            if (requestCode == CROP_CATEGORY_ID) {

                this.selectedCropId = selectedCropId
                this.selectedSubCropId = selectedSubCropId
                this.strLanguage = selectedLanguage

                // Reloads page 1 so the filtered results replace the list and the page counter
                // starts again from 1.
                getNewsDataFromApi(FIRST_PAGE)
            }
        }
    }
}
