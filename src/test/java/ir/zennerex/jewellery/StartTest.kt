package ir.zennerex.jewellery

import ir.zennerex.jewellery.databinding.FragmentHomeBinding
import ir.zennerex.jewellery.ui.MainActivity
import ir.zennerex.jewellery.ui.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : ShopCase() {
    @Test
    fun splashRunsItsCheckAndOpensHomeWithTheShopsProducts() {
        val splash = start(SplashActivity::class.java)
        // The first 2000 ms of looper time are idled before polling, so the splash screen's delay
        // can elapse.
        waitFor("the version check to finish", 2000) { splash.isFinishing }
        val main = follow(splash, MainActivity::class.java)
        val home = FragmentHomeBinding.bind(main.findViewById(R.id.swipeRefresh))
        waitFor("home to load") { home.content.isShown }
        // The stand-in's newest product leads the "new" row.
        assertEquals("گوشواره طلا حلقه‌ای", texts(home.rvNew)[0])
    }
}
