package kotlinx.android.synthetic.main.activity_app_list

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dorderix.mobileinstaller.R

/**
 * The views of layout activity_app_list, by their ids, as the Kotlin Android Extensions plugin
 * gave them (the plugin does not run on Kotlin 2).
 */
val Activity.coordinator_layout: CoordinatorLayout get() = findViewById(R.id.coordinator_layout)
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.swipe_refresh_container: SwipeRefreshLayout get() = findViewById(R.id.swipe_refresh_container)
val Activity.app_info_list: RecyclerView get() = findViewById(R.id.app_info_list)
val Activity.app_info_list_empty_text: TextView get() = findViewById(R.id.app_info_list_empty_text)
val Activity.loading_indicator: View get() = findViewById(R.id.loading_indicator)
val Activity.install_btn: Button get() = findViewById(R.id.install_btn)
