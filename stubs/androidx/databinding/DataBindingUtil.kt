// Stand-in for data binding's runtime, which no registry here serves: binds layout a_b through <package>.databinding.ABinding.
package androidx.databinding

import android.app.Activity
import android.view.View
import android.view.ViewGroup

object DataBindingUtil {
    /**
     * T is unbounded here; data binding's own setContentView bounds it by ViewDataBinding.
     */
    @JvmStatic
    fun <T> setContentView(activity: Activity, layoutId: Int): T {
        activity.setContentView(layoutId)
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        val name = activity.resources.getResourceEntryName(layoutId).split('_')
            .joinToString("") { it.replaceFirstChar(Char::uppercaseChar) }
        val binding = Class.forName("${activity.packageName}.databinding.${name}Binding")
        @Suppress("UNCHECKED_CAST")
        return binding.getMethod("bind", View::class.java).invoke(null, root) as T
    }
}
