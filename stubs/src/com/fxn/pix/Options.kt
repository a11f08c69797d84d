// Stand-in for com.fxn.pix.Options (not served by any registry): the chainable settings of a Pix
// pick, made with Options.init() and handed to Pix.start. Serializable so it travels in the Intent.
package com.fxn.pix

import java.io.Serializable

class Options private constructor() : Serializable {
    internal var requestCode = 0
    internal var count = 1
    internal var preSelectedUrls = ArrayList<String>()
    internal var excludeVideos = false
    internal var path = "Pix/Images"

    /** The request code Pix.start launches with, so the result comes back under it. */
    fun setRequestCode(requestCode: Int): Options {
        this.requestCode = requestCode
        return this
    }

    /** The most files a pick returns, pre-selected ones included. */
    fun setCount(count: Int): Options {
        this.count = count
        return this
    }

    /** Camera setting of the library; the system picker used here has no camera of its own. */
    fun setFrontfacing(frontFacing: Boolean): Options {
        return this
    }

    /** Files already chosen earlier; a pick returns them along with the new ones. */
    fun setPreSelectedUrls(preSelectedUrls: ArrayList<String>): Options {
        this.preSelectedUrls = ArrayList(preSelectedUrls)
        return this
    }

    fun setExcludeVideos(excludeVideos: Boolean): Options {
        this.excludeVideos = excludeVideos
        return this
    }

    /** Recording setting of the library; the system picker used here records nothing. */
    fun setVideoDurationLimitinSeconds(videoDurationLimitInSeconds: Int): Options {
        return this
    }

    /**
     * Orientation of the library's own screen. The picking screen here is the system's, and Pix
     * itself is a transparent activity, which Android does not let fix its orientation.
     */
    fun setScreenOrientation(screenOrientation: Int): Options {
        return this
    }

    /** The folder, under the app's files directory, that picked files are copied into. */
    fun setPath(path: String): Options {
        this.path = path
        return this
    }

    companion object {
        @JvmStatic
        fun init(): Options {
            return Options()
        }
    }
}
