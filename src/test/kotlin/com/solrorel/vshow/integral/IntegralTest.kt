/*
 * Drives the points screens through the UI. Each test seeds users, ledger entries, a guild or a
 * bank card into standIns.state, then uses Host to launch the app, tap views and poll until a text
 * or an activity appears. woman books income before login, and openIntegral goes from the Me tab
 * to IntegralActivity. type and clickText act on whatever Host.top shows, charts reads each
 * chart's money by reflection, and pickCountry answers the country picker directly. Every read and
 * write of standIns.state in this file is wrapped in synchronized(standIns.state).
 */
package com.solrorel.vshow.integral

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.solrorel.vshow.R
import com.solrorel.vshow.host.Host
import com.solrorel.vshow.model.StatisticsList
import com.solrorel.vshow.modules.main.MainActivity
import com.solrorel.vshow.modules.pub.LocaleSelectorActivity
import com.solrorel.vshow.modules.rechargeandwithdrawal.BillDetailActivity
import com.solrorel.vshow.modules.rechargeandwithdrawal.EditBankCardActivity
import com.solrorel.vshow.modules.rechargeandwithdrawal.GuildOwnerIntegralDetailActivity
import com.solrorel.vshow.modules.rechargeandwithdrawal.GuildOwnerIntegralStatisticsActivity
import com.solrorel.vshow.modules.rechargeandwithdrawal.IntegralActivity
import com.solrorel.vshow.modules.rechargeandwithdrawal.OTTParameterSelectorActivity
import com.solrorel.vshow.modules.rechargeandwithdrawal.PersonalIntegralStatisticsActivity
import com.solrorel.vshow.modules.rechargeandwithdrawal.WithdrawalActivity
import com.solrorel.vshow.util.LocaleUtil
import com.solrorel.vshow.widgets.StatisticsChartView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.Guild
import standin.StandInApplication
import standin.User

/**
 * A woman's points (income) from the Me tab: the balance, its bill, the statistics, a bank card
 * bound for withdrawal and a withdrawal; a guild owner's bills and statistics of the guild.
 */
@RunWith(RobolectricTestRunner::class)
class IntegralTest {

    private val standIns = StandInApplication.standIns

    /**
     * Builds a user with gender 2 and the given country. A positive money books one "gift" entry
     * of that amount, whose text counts money / 10 roses, so money 200 gives "Rose × 20", the line
     * the bill test searches for. Zero or negative money books nothing.
     */
    private fun woman(country: String = "CN", money: Int = 0): User = standIns.newUser("Eve", gender = 2, country = country).also {
        if (money > 0) synchronized(standIns.state) { standIns.state.book(it, "gift", 0, money, "Rose × ${money / 10} from Adam") }
    }

    /** The user opens the Me tab and taps points; the screen is ready once the balance has come. */
    private fun openIntegral(user: User): IntegralActivity {
        // Logging in before launchApp means the app starts already signed in as this user.
        standIns.logIn(user)
        Host.launchApp()
        Host.untilOnTop(MainActivity::class.java, 20_000)
        Host.click(R.id.meTab)
        // takeIf turns a found but hidden entry into null, so the wait continues until the points
        // entry is actually shown before it is clicked.
        Host.until { Host.top.findViewById<View>(R.id.meIntegralLayout)?.takeIf { it.isShown } }
        // The Me tab learns from user/info whether the user chairs a guild.
        Host.run(1500)
        Host.click(R.id.meIntegralLayout)
        val integral = Host.untilOnTop(IntegralActivity::class.java)
        Host.until(15_000) { integral.findViewById<TextView>(R.id.integralRule).text.isNotEmpty() }
        return integral
    }

    /**
     * Looks the id up in whichever activity Host.top is at call time, so after a screen change the
     * same id resolves in the new screen. A missing view ends in a NullPointerException on .text.
     */
    private fun text(id: Int) = Host.top.findViewById<TextView>(id).text.toString()

    private fun type(id: Int, text: String) {
        // setText runs the EditText's text watchers, so buttons that enable on input, such as
        // commitButton or withdrawalButton, react without any key events.
        Host.top.findViewById<EditText>(id).setText(text)
    }

    /** The periods the statistics chart views hold (day, week, month), each as kind to money. */
    private fun charts(root: View): List<Map<String, Int>> {
        // Walks the view tree depth first and collects every StatisticsChartView, so the list
        // follows layout order. A chart with no money still yields an empty map.
        fun find(view: View): List<StatisticsChartView> = when (view) {
            is StatisticsChartView -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { find(view.getChildAt(it)) }
            else -> emptyList()
        }
        // Each chart's private moneyList field is read by reflection and turned into a
        // kind-to-money map, and a repeated kind keeps the last entry's money. Renaming or
        // retyping that field breaks this helper at run time, not at compile time.
        return find(root).map { chart ->
            @Suppress("UNCHECKED_CAST")
            val list = StatisticsChartView::class.java.getDeclaredField("moneyList").apply { isAccessible = true }.get(chart) as List<StatisticsList.Data.MoneyData.Money>
            list.associate { it.type to it.money }
        }
    }

    @Test
    fun aWomanSeesHerPointsAndTheirBill() {
        val eve = woman(money = 200)
        openIntegral(eve)
        // With money 200 the balance view shows the raw count "200", not a converted amount.
        assertEquals("200", text(R.id.integralCount))

        Host.click(R.id.integralDetail)
        Host.untilOnTop(BillDetailActivity::class.java)

        // The bill line is polled across all shown texts for up to 15_000 ms instead of being read
        // from one view.
        Host.until(15_000) { Host.texts().any { it.contains("Rose × 20 from Adam") } }
    }

    @Test
    fun theStatisticsShowTodaysIncomeByKindAndNothingForYesterday() {
        val eve = woman(money = 200)
        // A second entry, "video" 60, is booked next to the gift 200, so the first chart is
        // expected to read gift 200, video 60 and chat 0.
        synchronized(standIns.state) { standIns.state.book(eve, "video", 0, 60, "Video call with Adam") }
        openIntegral(eve)

        Host.click(R.id.integralStatistic)
        val stats = Host.untilOnTop(PersonalIntegralStatisticsActivity::class.java)
        // The expression is null or false until the first chart found has data, which keeps
        // Host.until waiting.
        Host.until(15_000) { charts(stats.window.decorView).firstOrNull()?.isNotEmpty() }
        assertEquals(mapOf("chat" to 0, "gift" to 200, "video" to 60), charts(stats.window.decorView).first())
        assertEquals("Today", text(R.id.integralStatisticDayTab))

        // Toggling statisticsCheck switches the day period. The test waits for the tab label to
        // read "Yesterday" before reading the chart, where all three kinds are expected at 0.
        stats.findViewById<CheckBox>(R.id.statisticsCheck).performClick()
        Host.until(15_000) { text(R.id.integralStatisticDayTab) == "Yesterday" }
        assertEquals(mapOf("chat" to 0, "gift" to 0, "video" to 0), charts(stats.window.decorView).first())
    }

    @Test
    fun aGuildOwnerSeesTheGuildsBillsAndStatistics() {
        // The owner's money of 100 books a gift shown as "Rose × 10", and the member gets a
        // "video" entry of 60. The guild, both unionIds and that entry are all set inside one
        // lock.
        val owner = woman(money = 100)
        val member = standIns.newUser("Ann", gender = 2)
        synchronized(standIns.state) {
            // Both uids are put into members, each with its own value, and the guild is stored
            // under its new id.
            val guild = Guild(standIns.state.newId(), owner.uid).apply { members[owner.uid] = 1; members[member.uid] = 2 }
            standIns.state.guilds[guild.id] = guild
            owner.unionId = guild.id
            member.unionId = guild.id
            standIns.state.book(member, "video", 0, 60, "Video call with Bob")
        }
        val integral = openIntegral(owner)

        Host.click(R.id.integralDetail)
        Host.untilOnTop(GuildOwnerIntegralDetailActivity::class.java)
        // The guild bill must list both the owner's gift and the member's video call, so it covers
        // more than the owner's own entries.
        Host.until(15_000) { Host.texts().containsAll(listOf("Rose × 10 from Adam", "Video call with Bob")) }

        // Finishing the detail screen returns to IntegralActivity. The next click passes the kept
        // integral instance, so integralStatistic is looked up there.
        Host.top.finish()
        Host.untilOnTop(IntegralActivity::class.java)
        Host.click(R.id.integralStatistic, integral)
        val stats = Host.untilOnTop(GuildOwnerIntegralStatisticsActivity::class.java)
        // The owner's own page and the guild's page.
        Host.until(15_000) { charts(stats.window.decorView).filter { it.isNotEmpty() }.size >= 2 }
        // Some chart must hold the owner's gift 100 and the member's video 60 together.
        assertTrue(charts(stats.window.decorView).any { it["video"] == 60 && it["gift"] == 100 })
    }

    @Test
    fun aCardBoundWithTheSmsCodeTakesAWithdrawalOfAllTheIncome() {
        val eve = woman(money = 100)
        openIntegral(eve)
        Host.click(R.id.integralWithdrawalButton)
        val withdrawal = Host.untilOnTop(WithdrawalActivity::class.java)
        // 100 points are ¥50.
        Host.until(15_000) { text(R.id.maxWithdrawalAmount) == "¥ 50" }

        // On the card form, holder name, card number and country come first. The wait then needs
        // the bank name and 3 remaining attempts before the ID and phone fields are filled.
        Host.click(R.id.bankCard)
        val edit = Host.untilOnTop(EditBankCardActivity::class.java)
        type(R.id.bankCardUserName, "Li Na")
        type(R.id.bankId, "6216610000001234")
        pickCountry(edit, "CN")
        Host.until(15_000) { text(R.id.bankName) == "Bank of China" && text(R.id.authRestTimesView) == "Verification attempts left: 3" }
        type(R.id.cardId, "11010519491231002X")
        type(R.id.phoneNumber, "13800138000")
        Host.click(R.id.getVerifyCodeButton)
        // Host.until returns the code once standIns has recorded an SMS to the number in
        // international form, so the code typed is the one just sent.
        val code = Host.until(15_000) { standIns.smsCode("+8613800138000") }
        type(R.id.verifyCode, code)
        // With every field including the code filled, commitButton must be enabled.
        assertTrue(edit.findViewById<View>(R.id.commitButton).isEnabled)
        Host.click(R.id.commitButton)
        // On success the form finishes itself, and WithdrawalActivity then shows holder, bank and
        // the card number's last four digits in parentheses.
        Host.until(15_000) { edit.isFinishing }
        Host.untilOnTop(WithdrawalActivity::class.java)
        Host.until(15_000) { text(R.id.bankCard) == "Li Na Bank of China(1234)" }

        // withdrawalAllButton followed by withdrawalButton moves the whole balance. The dialog
        // must name ¥50, and the user's money must read 0 afterwards.
        Host.click(R.id.withdrawalAllButton)
        Host.click(R.id.withdrawalButton)

        // Takes the newest dialog once it is showing and reads the texts under its window.
        val done = Host.until(15_000) { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        assertTrue(Host.texts(done.window!!.decorView).contains("¥50 is on its way to your bank card."))
        assertEquals(0, synchronized(standIns.state) { eve.money })
    }

    @Test
    fun aWrongSmsCodeBindsNoCardAndCostsATry() {
        val eve = woman(money = 100)
        // Logs in without launching the main screen, then starts EditBankCardActivity directly.
        standIns.logIn(eve)
        // As WithdrawalActivity opens it for a user with no card yet.
        val edit = Host.launch(Intent(RuntimeEnvironment.getApplication(), EditBankCardActivity::class.java))
        type(R.id.bankCardUserName, "Li Na")
        type(R.id.bankId, "6216610000001234")
        pickCountry(edit, "CN")
        Host.until(15_000) { text(R.id.authRestTimesView) == "Verification attempts left: 3" }
        type(R.id.cardId, "11010519491231002X")
        type(R.id.phoneNumber, "13800138000")
        Host.click(R.id.getVerifyCodeButton)
        val code = Host.until(15_000) { standIns.smsCode("+8613800138000") }
        // Types a code that cannot match: "222222" when the sent code is "111111", otherwise
        // "111111".
        type(R.id.verifyCode, if (code == "111111") "222222" else "111111")

        Host.click(R.id.commitButton)

        // A rejected code lowers the attempts from 3 to 2, leaves the form open and stores no
        // card.
        Host.until(15_000) { text(R.id.authRestTimesView) == "Verification attempts left: 2" }
        assertFalse(edit.isFinishing)
        assertNull(synchronized(standIns.state) { eve.bankCard })
    }

    @Test
    fun aCardAbroadIsBoundWithTheCurrencyAndBankPickedFromTheLists() {
        // Country "ID" with no money. Unlike the CN path, no ID number, phone or SMS code is
        // entered before committing.
        val eve = woman(country = "ID")
        standIns.logIn(eve)
        // As WithdrawalActivity opens it for a user with no card yet.
        val edit = Host.launch(Intent(RuntimeEnvironment.getApplication(), EditBankCardActivity::class.java))
        type(R.id.bankCardUserName, "Siti")
        type(R.id.bankId, "0123456789")
        pickCountry(edit, "ID")

        // Currency and bank are picked from OTTParameterSelectorActivity lists, and after each
        // pick the test waits for the form to be on top again.
        Host.click(R.id.currencyType)
        Host.untilOnTop(OTTParameterSelectorActivity::class.java)
        Host.until(15_000) { Host.texts().contains("Indonesian Rupiah(IDR)") }
        clickText("Indonesian Rupiah(IDR)")
        Host.untilOnTop(EditBankCardActivity::class.java)
        Host.until(15_000) { text(R.id.currencyType) == "Indonesian Rupiah(IDR)" }

        Host.click(R.id.selectBankNameButton)
        Host.untilOnTop(OTTParameterSelectorActivity::class.java)
        Host.until(15_000) { Host.texts().contains("Bank Mandiri") }
        clickText("Bank Mandiri")
        Host.untilOnTop(EditBankCardActivity::class.java)
        Host.click(R.id.commitButton)

        Host.until(15_000) { edit.isFinishing }
        // The stored card is a map whose country, bank_name, currency_code and bank_id must equal
        // the picks and the typed number.
        val card = synchronized(standIns.state) { eve.bankCard }!!
        assertEquals(listOf("ID", "Bank Mandiri", "IDR", "0123456789"), listOf(card["country"], card["bank_name"], card["currency_code"], card["bank_id"]))
    }

    @Test
    fun anAmountAboveTheIncomeCannotBeWithdrawn() {
        // A card map is set on the user beforehand, so WithdrawalActivity shows it without
        // binding. With money 100 and country US, the maximum reads "$ 10".
        val eve = woman(country = "US", money = 100)
        synchronized(standIns.state) { eve.bankCard = mapOf("country" to "US", "card_name" to "Eve", "bank_name" to "Bank", "bank_id" to "99887766", "time" to "0") }
        openIntegral(eve)
        Host.click(R.id.integralWithdrawalButton)
        Host.untilOnTop(WithdrawalActivity::class.java)
        Host.until(15_000) { text(R.id.maxWithdrawalAmount) == "$ 10" && text(R.id.bankCard).isNotEmpty() }

        // 11 is above the maximum of 10, so withdrawalButton stays disabled. 10 equals the maximum
        // and enables it.
        type(R.id.withdrawalAmount, "11")
        assertFalse(Host.top.findViewById<View>(R.id.withdrawalButton).isEnabled)
        type(R.id.withdrawalAmount, "10")
        assertTrue(Host.top.findViewById<View>(R.id.withdrawalButton).isEnabled)
    }

    /** What the country picker hands back for the country code. */
    private fun pickCountry(edit: Activity, code: String) {
        Host.click(R.id.country, edit)
        val picker = Host.untilOnTop(LocaleSelectorActivity::class.java)
        // Rather than tapping a row, the test sets the picker's result to LocaleUtil's country
        // code under RESULT_DATA and finishes it. EditBankCardActivity then gets it as an activity
        // result.
        picker.setResult(Activity.RESULT_OK, Intent().putExtra(LocaleSelectorActivity.RESULT_DATA, LocaleUtil.getCountryCode(code)))
        picker.finish()
        Host.untilOnTop(EditBankCardActivity::class.java)
    }

    private fun clickText(text: String) {
        fun find(view: View): View? = when {
            // Matches only a shown TextView whose whole text equals text, searching depth first.
            // The first match wins.
            view is TextView && view.isShown && view.text.toString() == text -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        // !! fails the test here if no such view exists. Host.run(100) then gives the click's
        // follow-up work time to run.
        find(Host.top.window.decorView)!!.performClick()
        Host.run(100)
    }
}
