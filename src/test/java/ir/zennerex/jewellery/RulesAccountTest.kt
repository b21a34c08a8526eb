package ir.zennerex.jewellery

import android.content.Intent
import ir.zennerex.jewellery.network.LoginRequest
import ir.zennerex.jewellery.store.Session
import ir.zennerex.jewellery.ui.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test

class RulesAccountTest : AccountCase() {
    @Test
    fun loginRefusesEmptyFieldsShowsTheWrongPasswordMessageAndHasRegisterAndGuest() {
        val e = login(); Session.clear()
        val l = start(LoginActivity::class.java)
        type(root(l), R.id.etEmail to e)
        // Only the email is filled, so the screen refuses before any request and the toast can be
        // read at once.
        tap(root(l), R.id.btnLogin)
        assertEquals("ایمیل و رمز عبور را وارد کنید", toast())
        type(root(l), R.id.etPassword to "wrong1")
        tap(root(l), R.id.btnLogin)
        waitFor("message") { toast() == "ایمیل یا رمز عبور اشتباه است" }
        // A refused login must neither save a session nor close the screen.
        assertFalse(Session.isLoggedIn || l.isFinishing)
        tap(root(l), R.id.tvGoRegister)
        follow(l, RegisterActivity::class.java)
        tap(root(l), R.id.tvGuest)
        // The guest link closes the login screen instead of opening another.
        assertTrue(l.isFinishing)
    }

    @Test
    fun registerRequiresFieldsSixCharactersAndAFreeEmail() {
        // e is already registered, which sets up the duplicate-email refusal at the end.
        val e = login(); Session.clear()
        val r = start(RegisterActivity::class.java)
        type(root(r), R.id.etEmail to e, R.id.etPassword to "secret1")
        tap(root(r), R.id.btnRegister)
        assertEquals("نام، ایمیل و رمز عبور الزامی است", toast())
        // With the name filled, the five-character password is the only remaining fault, so the
        // length rule fires.
        type(root(r), R.id.etName to "سارا", R.id.etPassword to "12345")
        tap(root(r), R.id.btnRegister)
        assertEquals("رمز عبور باید حداقل ۶ کاراکتر باشد", toast())
        type(root(r), R.id.etPassword to "123456")
        tap(root(r), R.id.btnRegister)
        waitFor("message") { toast() == "این ایمیل قبلاً ثبت شده است" }
        assertFalse(Session.isLoggedIn || r.isFinishing)
    }

    @Test
    fun profileDialogsRefuseEmptyNameMissingOrUnmatchedPasswordsAndAWrongCurrentOne() {
        val e = login()
        val p = profile(start(MainActivity::class.java))
        p.rowEditProfile.performClick()
        // A name made only of a space is refused as empty.
        val d = dlg().apply { type(root(), R.id.etName to " "); save() }
        assertEquals("نام را وارد کنید", toast())
        // The refused dialog stays open and is dismissed by hand before the password dialog opens.
        assertTrue(d.isShowing); d.dismiss()
        p.rowChangePassword.performClick()
        // The new password and its confirmation match, but the current one is missing.
        val c = dlg().apply { type(root(), R.id.etNew to "secret2", R.id.etConfirm to "secret2"); save() }
        assertEquals("همه فیلدها را پر کنید", toast())
        // Now every field is filled, but the new password and the confirmation differ (secret2
        // against secret3).
        c.apply { type(root(), R.id.etCurrent to "secret1", R.id.etConfirm to "secret3"); save() }
        assertEquals("تکرار رمز عبور مطابقت ندارد", toast())
        c.apply { type(root(), R.id.etCurrent to "wrong1", R.id.etConfirm to "secret2"); save() }
        waitFor("message") { toast() == "رمز عبور فعلی اشتباه است" }
        assertTrue(c.isShowing)
        // Logging in directly with the original password still works and returns the name that
        // login() registered, so neither refused dialog changed the account.
        assertEquals("کاربر آزمون", runBlocking { api.login(LoginRequest(e, "secret1")) }.data!!.fullName)
    }

    @Test
    fun addressTicketAndReplyNeedTheirRequiredText() {
        login()
        val a = start(AddressesActivity::class.java)
        tap(root(a), R.id.fabAdd)
        // Name, phone and city alone do not satisfy the address form.
        dlg().apply { type(root(), R.id.etName to "رضا", R.id.etPhone to "0917", R.id.etCity to "شیراز"); save() }
        assertEquals("فیلدهای الزامی را کامل کنید", toast())
        val t = start(TicketsActivity::class.java)
        tap(root(t), R.id.fabAdd)
        // A title without ticket text is refused.
        dlg().apply { type(root(), R.id.etTitle to "عنوان"); save() }
        assertEquals("متن تیکت را بنویسید", toast())
        val d = start(TicketDetailActivity::class.java, Intent(app, TicketDetailActivity::class.java).putExtra("id", ticket().id))
        // A reply made only of spaces is refused.
        type(root(d), R.id.etReply to "  ")
        tap(root(d), R.id.btnSend)
        assertEquals("متن پاسخ را بنویسید", toast())
        runBlocking {
            assertEquals(0, api.addresses().data!!.size)
            assertEquals(1, api.tickets().data!!.size)
            assertEquals(1, api.tickets().data!![0].replyCount)
        }
    }

    @Test
    fun anEmptyTokenCountsAsLoggedOut() {
        // Every field except the token is filled.
        Session.save("", "u1", "نام", "a@b.c")
        assertTrue(profile(start(MainActivity::class.java)).loginBox.isShown)
        val d = start(ProductDetailActivity::class.java, Intent(app, ProductDetailActivity::class.java).putExtra("id", 3L))
        // The wishlist button is only tapped once the detail content has loaded.
        waitFor("detail") { d.findViewById<android.view.View>(R.id.content).isShown }
        tap(root(d), R.id.btnWishlist)
        // The guest's wishlist tap must open the login screen.
        follow(d, LoginActivity::class.java)
    }
}
