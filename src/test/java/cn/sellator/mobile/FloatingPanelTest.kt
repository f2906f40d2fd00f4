package cn.sellator.mobile

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.ClipboardManager
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioGroup
import androidx.core.view.children
import cn.sellator.stub.StubServer
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings

/** The panel as the manual-mode floating ball of FloatingService opens it, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class FloatingPanelTest {
    private lateinit var stub: StubServer
    private lateinit var service: FloatingService
    /**
     * The panel is the second overlay window; the first is the ball.
     */
    private lateinit var panel: View

    @Before fun setUp() {
        stub = startStub()
        login()
        ShadowSettings.setCanDrawOverlays(true)
        service = FloatingServiceTest.startedByMain(R.id.btnManual).get()
        FloatingServiceTest.views(service).single().performClick()
        // Index 1 relies on the ball window being added before the panel window.
        panel = FloatingServiceTest.views(service)[1]
    }

    @After fun tearDown() = stub.close()

    private fun click(id: Int, root: View = panel) {
        root.findViewById<View>(id).performClick()
        // Idling the looper lets work posted by the click handler finish before assertions run.
        ShadowLooper.idleMainLooper()
    }

    private fun items(id: Int) = panel.findViewById<ViewGroup>(id).children.toList()
    private fun names(id: Int, nameId: Int) = items(id).map { it.text(nameId) }
    /**
     * Matches by prefix, so a label finds the row whose text starts with it; first throws
     * NoSuchElementException if no row matches.
     */
    private fun row(id: Int, text: String) = items(id).first { v -> v.texts().any { it.startsWith(text) } }
    private fun talent(id: Long): JsonObject = stub.talent(id)
    /**
     * Reads the first item of the primary clip and throws a NullPointerException if nothing was
     * copied.
     */
    private fun clipboard() = app().getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()

    /** Runs [action] and returns the dialog it opens (at once or after a request). */
    private fun <D : Dialog> opened(action: () -> Unit): D {
        val before = ShadowDialog.getLatestDialog()
        action()
        // The identity check also works when no dialog existed before, since null differs from any
        // new dialog.
        waitUntil { ShadowDialog.getLatestDialog() !== before }
        @Suppress("UNCHECKED_CAST") return ShadowDialog.getLatestDialog() as D
    }

    private fun AlertDialog.ok() {
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Opens a list dialog through action and taps the item at index.
     */
    private fun pick(index: Int, action: () -> Unit) = shadowOf(opened<AlertDialog>(action)).clickOnItem(index)

    private fun edit(container: Int, label: String, value: String) = opened<AlertDialog> {
        // Tapping the value cell of the labelled row opens an edit dialog whose view is an
        // EditText.
        row(container, label).findViewById<View>(R.id.kvValue).performClick()
    }.run {
        (shadowOf(this).view as EditText).setText(value)
        ok()
    }

    private fun openTalent(keyword: String) {
        panel.findViewById<EditText>(R.id.etSearch).setText(keyword)
        click(R.id.btnSearch)
        // Waits for a row with a click listener, so placeholder rows without one are not taken as
        // results.
        waitUntil { items(R.id.searchContainer).any { it.hasOnClickListeners() } }
        items(R.id.searchContainer)[0].performClick()
        // Opening a result fills the talent tab with that talent's details.
        waitUntil { items(R.id.talentContainer).isNotEmpty() }
    }

    @Test fun frameSwitchesTabsCollapsesAndCloses() {
        val tabs = listOf(
            R.id.tabTodo to R.id.sectionTodo, R.id.tabTalent to R.id.sectionTalent, R.id.tabCoop to R.id.sectionCoop,
            R.id.tabScript to R.id.sectionScript, R.id.tabSearch to R.id.sectionSearch, R.id.tabAddTalent to R.id.sectionAddTalent,
        )
        tabs.forEach { (tab, section) ->
            click(tab)
            // Exactly the section of the clicked tab is visible and every other section is hidden.
            tabs.forEach { (_, s) -> assertEquals(s == section, panel.findViewById<View>(s).visibility == View.VISIBLE) }
        }
        click(R.id.panelCollapse)
        assertEquals(View.GONE, panel.findViewById<View>(R.id.panelBody).visibility)
        assertEquals("展开", panel.text(R.id.panelCollapse))
        click(R.id.panelClose)
        // Closing removes the panel window and leaves only the ball.
        assertEquals(1, FloatingServiceTest.views(service).size)
    }

    @Test fun todoListsOpenFollowsAndDoneConfirms() {
        click(R.id.tabTodo)
        waitUntil { names(R.id.todoContainer, R.id.todoTitle) == listOf("达人小美", "美食阿强") }
        click(R.id.todoDone, items(R.id.todoContainer)[0])
        waitUntil { names(R.id.todoContainer, R.id.todoTitle) == listOf("美食阿强") }
        assertEquals("已完成", stub.follows[0].asJsonObject["followStatus"].asString)
    }

    @Test fun searchByKeywordAndIdThenOpenTalent() {
        val search = panel.findViewById<EditText>(R.id.etSearch)
        // Id search: 2 finds one talent, 999 shows a placeholder row, and non-numeric input is
        // refused in the status line.
        search.setText("2")
        click(R.id.btnSearchId)
        waitUntil { names(R.id.searchContainer, R.id.searchName) == listOf("美食阿强") }
        search.setText("999")
        click(R.id.btnSearchId)
        waitUntil { items(R.id.searchContainer).flatMap { it.texts() } == listOf("未找到达人") }
        search.setText("abc")
        click(R.id.btnSearchId)
        assertEquals("请输入数字ID", panel.text(R.id.panelStatus))
        // A keyword other than the display name still finds the talent; opening it switches to the
        // talent tab and sets the current-talent header.
        openTalent("xm_wx")
        assertEquals(View.VISIBLE, panel.findViewById<View>(R.id.sectionTalent).visibility)
        assertEquals("TD10086", row(R.id.talentContainer, "达人ID").text(R.id.kvValue))
        assertEquals("当前：达人小美", panel.text(R.id.panelCurrentTalent))
    }

    @Test fun talentTabSavesRemarkAndSamples() {
        openTalent("小美")
        edit(R.id.talentContainer, "备注", "爱用精华")
        waitUntil { row(R.id.talentContainer, "备注").text(R.id.kvValue) == "爱用精华" }
        // The edit must reach the stub server, not only the row label.
        assertEquals("爱用精华", talent(1)["remark"].asString)

        val dialog = opened<AlertDialog> { row(R.id.talentContainer, "寄样管理").performClick() }
        dialog.findViewById<RadioGroup>(R.id.rgSampleStatus).check(R.id.rbStatus1)
        dialog.findViewById<EditText>(R.id.etExpressNo).setText("SF123")
        // Three quick-pick chips load asynchronously; tapping the second fills the product field.
        waitUntil { dialog.findViewById<ViewGroup>(R.id.quickSelectContainer).childCount == 3 }
        dialog.findViewById<ViewGroup>(R.id.quickSelectContainer).getChildAt(1).performClick()
        dialog.ok()
        // Status, express number and product are all saved together by the dialog's OK.
        waitUntil { talent(1)["expressNo"]?.asString == "SF123" }
        assertEquals(1, talent(1)["sampleStatus"].asInt)
        assertEquals("面膜", talent(1)["sampleProduct"].asString)
    }

    @Test fun talentTabAddsAndConfirmsFollows() {
        openTalent("小美")
        val dialog = opened<AlertDialog> { row(R.id.talentContainer, "添加跟进").performClick() }
        dialog.findViewById<EditText>(R.id.etFollowContent).setText("寄出样品")
        val date = opened<DatePickerDialog> { click(R.id.btnPickTime, dialog.window!!.decorView) }
        // Date picker months are zero-based, so 11 becomes month 12 in the formatted time; the
        // time picker opens after the date is accepted.
        date.updateDate(2026, 11, 25)
        opened<TimePickerDialog> { date.ok() }.run { updateTime(15, 30); ok() }
        // The picked time shows in the follow dialog before saving, with zero seconds.
        assertEquals("2026-12-25 15:30:00", dialog.window!!.decorView.text(R.id.tvFollowTime))
        dialog.ok()
        waitUntil { items(R.id.talentContainer).any { v -> v.texts().any { it.contains("寄出样品") } } }
        assertEquals("2026-12-25 15:30:00", stub.follows.last().asJsonObject["nextFollowTime"].asString)

        // Tapping an existing follow row asks for confirmation; accepting marks it confirmed.
        opened<AlertDialog> { row(R.id.talentContainer, "2026-12-01 10:00:00").performClick() }.ok()
        waitUntil { row(R.id.talentContainer, "2026-12-01 10:00:00").texts().single().endsWith("（已确认）") }
    }

    @Test fun coopTabEditsEachFieldAndTellsFailure() {
        click(R.id.tabCoop)
        // With no talent selected, the coop tab shows only a prompt row.
        assertEquals(listOf("请先在搜索页选择达人"), items(R.id.coopContainer).flatMap { it.texts() })
        openTalent("小美")
        click(R.id.tabCoop)
        listOf(
            Triple("合作码", "HZ999", "cooperateCode"), Triple("合作费用", "800.0", "cooperateFee"),
            Triple("平台UID", "UID42", "platformUid"), Triple("结算额", "1200.5", "settleAmount"),
        ).forEach { (label, value, field) ->
            edit(R.id.coopContainer, label, value)
            waitUntil { row(R.id.coopContainer, label).text(R.id.kvValue) == value }
            // Each edited field reaches the stub, stored as the same string that was typed.
            assertEquals(value, talent(1)[field].asString)
        }
        // Removing the talent from the stub makes the next update fail, and the failure must show
        // in the status line.
        stub.talents.remove(0)
        edit(R.id.coopContainer, "合作码", "HZ000")
        waitUntil { panel.text(R.id.panelStatus).startsWith("更新失败") }
    }

    @Test fun scriptTabListsCategoryAndCopiesWithUse() {
        click(R.id.tabScript)
        // Unfiltered, the script tab lists three scripts; choosing a category narrows the list to
        // two.
        waitUntil { items(R.id.scriptContainer).size == 3 }
        row(R.id.categoryContainer, "寄样跟进").performClick()
        waitUntil { names(R.id.scriptContainer, R.id.scriptTitle) == listOf("确认地址", "签收提醒") }
        click(R.id.scriptCopy, items(R.id.scriptContainer)[0])
        assertEquals("样品准备好了，麻烦发一下收货地址哦", clipboard())
        // Copying puts the script body on the clipboard and records a use, raising usageCount on
        // the stub to 1.
        waitUntil { stub.scripts[1].asJsonObject["usageCount"].asInt == 1 }
    }

    @Test fun addTalentFiltersAndCopiesWechatUnderLock() {
        click(R.id.tabAddTalent)
        waitUntil { names(R.id.addTalentContainer, R.id.addTalentName) == listOf("美食阿强", "穿搭Lily", "数码老张") }
        // Item 1 of the level filter keeps one talent and relabels the filter button with the
        // level suffix.
        pick(1) { click(R.id.filterTalentLevel) }
        waitUntil { names(R.id.addTalentContainer, R.id.addTalentName) == listOf("穿搭Lily") }
        assertEquals("等级：S级", panel.text(R.id.filterTalentLevel))
        click(R.id.addTalentWechat, items(R.id.addTalentContainer)[0])
        // That talent is being handled by someone else, so tapping its WeChat shows the
        // in-progress marker and a toast instead of copying.
        waitUntil { items(R.id.addTalentContainer)[0].text(R.id.addTalentWechat).endsWith("（他人处理中）") }
        assertEquals("李销售 正在添加该达人", toast())

        // Item 0 clears the level filter and brings back all three talents; the first talent's
        // WeChat is then copied.
        pick(0) { click(R.id.filterTalentLevel) }
        waitUntil { items(R.id.addTalentContainer).size == 3 }
        click(R.id.addTalentWechat, items(R.id.addTalentContainer)[0])
        waitUntil { toast() == "微信号 aq_wx 已复制" }
        assertEquals("aq_wx", clipboard())
    }

    @Test fun addTalentSavesTagsSceneAndOwner() {
        click(R.id.tabAddTalent)
        waitUntil { items(R.id.addTalentContainer).size == 3 }
        val card = items(R.id.addTalentContainer)[0]
        // The tags dialog is multi-choice: the test checks the first tag, then confirms.
        opened<AlertDialog> { click(R.id.addTalentTags, card) }.run { shadowOf(this).clickOnItem(0); ok() }
        waitUntil { card.text(R.id.addTalentTags) == "高意向" }
        assertEquals(1, talent(2)["tags"].asJsonArray[0].asJsonObject["id"].asInt)
        // The scene is saved as soon as it is picked; owner WeChat and contact status reach the
        // stub only through Save.
        pick(3) { click(R.id.addTalentBizScene, card) }
        waitUntil { talent(2)["bizScene"].asString == "数码" }
        pick(1) { click(R.id.addTalentOwnerWechat, card) }
        pick(2) { click(R.id.addTalentContactStatus, card) }
        click(R.id.addTalentSave, card)
        // Saving reloads the list, and the saved talent no longer appears in it.
        waitUntil { names(R.id.addTalentContainer, R.id.addTalentName) == listOf("穿搭Lily", "数码老张") }
        assertEquals("销售二号", talent(2)["ownerWechat"].asString)
        assertEquals("已建联", talent(2)["contactStatus"].asString)
    }
}
