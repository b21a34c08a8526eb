// The device's part in the README's start command: Robolectric hosts the app, started from its launcher
// as Android starts it, against the shop API stand-in; it prints what the Home screen shows.
package ir.zennerex.jewellery

import android.app.Activity
import ir.zennerex.jewellery.databinding.FragmentHomeBinding
import ir.zennerex.jewellery.ui.MainActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AppHost : ShopCase() {
    @Test
    fun launch() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        var screen: Activity = Robolectric.buildActivity(
            Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        while (screen !is MainActivity) {
            println("screen: ${screen.javaClass.simpleName}")
            val from = screen
            waitFor("${from.javaClass.simpleName} to start the next screen", 500) { shadowOf(from).peekNextStartedActivity() != null }
            val next = shadowOf(from).nextStartedActivity
            @Suppress("UNCHECKED_CAST")
            screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        }
        val home = FragmentHomeBinding.bind(screen.findViewById(R.id.swipeRefresh))
        waitFor("the Home tab to load") { home.content.isShown || home.errorBox.isShown }
        println("screen: MainActivity, Home tab (shop at ${System.getProperty("shop.origin")})")
        texts(home.root).filter { it.isNotBlank() }.forEach { println("  $it") }
    }
}
