/*
 * Builds and drives one inflated panel view. Each tab maps to a button and a section, and
 * selectTab shows only one section. Each render or load method empties its container and rebuilds
 * it from repository results. User actions start work through the private launch, which shows the
 * progress view while the work runs, and load failures only set the status line. currentTalent and
 * currentFollows are shared with the extension steps. Filter and card choices wait in fields or in
 * card state until a reload or save reads them.
 */
package cn.sellator.mobile

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.children
import androidx.core.view.isVisible
import cn.sellator.mobile.data.model.Follow
import cn.sellator.mobile.data.model.Talent
import cn.sellator.mobile.data.model.TalentTag
import cn.sellator.mobile.data.model.TalentUpdateRequest
import cn.sellator.mobile.data.repository.SellatorRepository
import java.util.Calendar
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * 悬浮面板：待办、达人、合作、话术、搜索、加微六个标签页，由 [FloatingService] 以悬浮窗显示。
 *
 * 各业务步骤在同目录的 FloatingPanel.* 扩展函数里；挂起的步骤都在面板自己的协程作用域（主线程）中运行，
 * 面板关闭时一并取消。
 */
class FloatingPanel(val context: Context, private val onClose: () -> Unit) {

    enum class Tab { TODO, TALENT, COOP, SCRIPT, SEARCH, ADD_TALENT }

    /** 加微卡片上的当前选择，保存前只存在这里。 */
    class AddTalentCardState(
        var contactStatus: String?,
        var ownerWechat: String?,
        var bizScene: String?,
        var tagIds: MutableList<Long>,
        var wechatLockStatus: String? = null,
    )

    /**
     * Inflated without a parent, so its window layout params come from FloatingService when it
     * adds the view to the window manager.
     */
    val view: View = LayoutInflater.from(context).inflate(R.layout.floating_panel, null)
    private val scope = MainScope()
    private val status: TextView = view.findViewById(R.id.panelStatus)
    private val progress: View = view.findViewById(R.id.progress)
    private val etSearch: EditText = view.findViewById(R.id.etSearch)
    /**
     * Each pair is (tab button id, section id). selectTab colours the first and makes only the
     * matching second visible.
     */
    private val tabs = mapOf(
        Tab.TODO to (R.id.tabTodo to R.id.sectionTodo),
        Tab.TALENT to (R.id.tabTalent to R.id.sectionTalent),
        Tab.COOP to (R.id.tabCoop to R.id.sectionCoop),
        Tab.SCRIPT to (R.id.tabScript to R.id.sectionScript),
        Tab.SEARCH to (R.id.tabSearch to R.id.sectionSearch),
        Tab.ADD_TALENT to (R.id.tabAddTalent to R.id.sectionAddTalent),
    )

    /**
     * Set by selectTab. confirmFollow checks it so that follow changes redraw only while the
     * talent tab is visible.
     */
    var currentTab = Tab.TODO
    /**
     * Written together with currentFollows by renderTalent. The talent and coop tabs redraw from
     * these values instead of refetching.
     */
    var currentTalent: Talent? = null
    var currentFollows: List<Follow> = emptyList()
    /**
     * Null stands for the 全部 chip and is passed to getScripts as is. It is kept across visits, so
     * the chosen chip stays highlighted.
     */
    private var scriptCategoryId: Long? = null
    /**
     * These are the three add-talent filters, and null means 全部. pickFilter sets them, and every
     * loadNeedWechatTalents call sends all three.
     */
    private var bizSceneFilter: String? = null
    private var talentTypeFilter: String? = null
    private var talentLevelFilter: String? = null
    /**
     * Holds the last tag list fetched by any card's tag picker. updateCardTagsLabel searches it
     * first, so before any fetch only the talent's own tags have names.
     */
    private var tagOptions: List<TalentTag> = emptyList()

    init {
        tabs.forEach { (tab, ids) -> view.findViewById<View>(ids.first).setOnClickListener { showTab(tab) } }
        val body = view.findViewById<View>(R.id.panelBody)
        view.findViewById<TextView>(R.id.panelCollapse).setOnClickListener {
            body.isVisible = !body.isVisible
            (it as TextView).text = if (body.isVisible) "收起" else "展开"
        }
        view.findViewById<View>(R.id.panelClose).setOnClickListener { onClose() }
        view.findViewById<View>(R.id.btnSearch).setOnClickListener {
            launch { doSearch(etSearch.text.toString().trim()) }
        }
        view.findViewById<View>(R.id.btnSearchId).setOnClickListener {
            // toLongOrNull rejects blank or non-numeric input such as "12a", so no request is made
            // and only the status hint shows.
            val id = etSearch.text.toString().trim().toLongOrNull()
            if (id == null) setStatus("请输入数字ID") else launch { doSearchById(id) }
        }
        view.findViewById<TextView>(R.id.filterBizScene).let { v ->
            v.setOnClickListener {
                // Scene options are fetched on every tap and serve as both the stored values and
                // the shown labels.
                withOptions({ SellatorRepository.getEnabledBizScenes() }) { pickFilter(v, "场景", it, it) { s -> bizSceneFilter = s } }
            }
        }
        view.findViewById<TextView>(R.id.filterTalentType).let { v ->
            v.setOnClickListener { pickFilter(v, "类型", TALENT_TYPES, TALENT_TYPES) { talentTypeFilter = it } }
        }
        view.findViewById<TextView>(R.id.filterTalentLevel).let { v ->
            v.setOnClickListener {
                pickFilter(v, "等级", TALENT_LEVELS, levelFilterLabels(TALENT_LEVELS)) { talentLevelFilter = it }
            }
        }
        view.findViewById<View>(R.id.btnAddTalentRefresh).setOnClickListener { launch { loadNeedWechatTalents() } }
    }

    // ---- 框架 ----

    fun showTab(tab: Tab) {
        // The tab is selected before any load starts, so its section is visible while the progress
        // view runs. The search tab keeps whatever results it had, and the talent tab shows
        // NO_TALENT when no talent is current.
        selectTab(tab)
        when (tab) {
            Tab.TODO -> launch { loadTodo() }
            Tab.TALENT -> currentTalent?.let { renderTalent(it, currentFollows) } ?: showTalentMessage(NO_TALENT)
            Tab.COOP -> renderCoop()
            Tab.SCRIPT -> launch { loadScripts() }
            Tab.SEARCH -> Unit
            Tab.ADD_TALENT -> launch { loadNeedWechatTalents() }
        }
    }

    /** 搜索页填入关键词并搜索（识别结果由此进入）。 */
    fun search(keyword: String) {
        // The field is filled so the search box matches the keyword. The keyword itself is
        // searched untrimmed, unlike on the search-button path.
        etSearch.setText(keyword)
        launch { doSearch(keyword) }
    }

    fun close() = scope.cancel()

    /**
     * Scales dp by screen density and rounds. For example, 10 at density 2.75 is 27.5, which
     * rounds to 28.
     */
    fun dp(v: Int): Int = (v * context.resources.displayMetrics.density).roundToInt()

    fun toast(msg: String) = Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()

    fun copyToClipboard(text: String, message: String) {
        context.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("sellator", text))
        toast(message)
    }

    fun setStatus(msg: String) {
        status.text = msg
        status.isVisible = true
    }

    fun clearStatus() {
        status.text = ""
        status.isVisible = false
    }

    fun updateCurrentTalentTag() {
        view.findViewById<TextView>(R.id.panelCurrentTalent).text =
            currentTalent?.let { "当前：${it.talentName ?: it.talentId.orEmpty()}" } ?: ""
    }

    /** 提交达人修改，成功后重新加载当前达人。 */
    fun submitUpdate(request: TalentUpdateRequest, message: String) {
        // Runs the three-argument suspend submitUpdate inside launch, passing the request's own
        // id, so the progress view covers the request.
        launch { submitUpdate(request, request.id, message) }
    }

    // ---- 待办 ----

    suspend fun loadTodo() {
        SellatorRepository.getTodoList().onSuccess { follows ->
            clearStatus()
            val box = container(R.id.todoContainer)
            if (follows.isEmpty()) box.addView(message("暂无待办"))
            follows.forEach { f ->
                val row = inflate(R.layout.item_todo, box)
                row.text(R.id.todoTitle, f.talentName ?: f.talentId)
                row.text(R.id.todoContent, f.followContent)
                row.text(R.id.todoTime, f.nextFollowTime?.let { "下次跟进：$it" })
                row.findViewById<View>(R.id.todoDone).setOnClickListener { f.id?.let { launch { confirmTodo(it) } } }
            }
        }.onFailure { setStatus("待办加载失败：${it.message}") }
    }

    // ---- 搜索 ----

    fun renderSearch(list: List<Talent>) {
        val box = container(R.id.searchContainer)
        if (list.isEmpty()) box.addView(message("未找到达人"))
        list.forEach { t ->
            val row = inflate(R.layout.item_search, box)
            row.text(R.id.searchName, t.talentName)
            row.text(R.id.searchMeta, meta(t))
            // Opens the talent by its database id through openTalentDetail. Rows for talents
            // without an id ignore taps.
            row.setOnClickListener { t.id?.let { launch { openTalentDetail(it) } } }
        }
    }

    // ---- 达人 ----

    fun renderTalent(t: Talent, follows: List<Follow>) {
        // The cache and tab are updated before the id check, so a talent without an id becomes
        // current but leaves the section empty.
        currentTalent = t
        currentFollows = follows
        updateCurrentTalentTag()
        selectTab(Tab.TALENT)
        val box = container(R.id.talentContainer)
        val id = t.id ?: return
        // addKv shows "-" for null or blank values. sampleStatus is an index: 1 shows
        // SAMPLE_STATUSES[1], 已寄样, and an index outside 0..3 shows "-". Tag names are joined with
        // 、, and a nameless tag gives an empty part.
        listOf(
            "达人" to t.talentName, "达人ID" to t.talentId, "抖音号" to t.douyinId, "微信号" to t.wechatId,
            "粉丝数" to t.fanCount?.toString(), "等级" to t.talentLevel, "类型" to t.talentType,
            "业务场景" to t.bizScene, "建联状态" to t.contactStatus, "负责人" to t.ownerName,
            "归属微信" to t.ownerWechat, "标签" to t.tags?.joinToString("、") { it.tagName.orEmpty() },
            "寄样状态" to t.sampleStatus?.let { SAMPLE_STATUSES.getOrNull(it) }, "快递单号" to t.expressNo,
            "收货地址" to t.address, "样品" to t.sampleProduct,
        ).forEach { (label, value) -> addKv(box, label, value) }
        addKv(box, "备注", t.remark, RemarkUpdate(this, id))
        addAction(box, "寄样管理") { showSampleManageDialog(t, id) }
        addAction(box, "添加跟进") { showAddFollowDialog(id) }
        box.addView(message("跟进记录（${follows.size}）"))
        follows.forEach { f ->
            val open = f.confirmTime == null
            val line = "${f.followTime.orEmpty()} ${f.followUserName.orEmpty()}：${f.followContent.orEmpty()}" +
                (f.nextFollowTime?.let { "\n下次跟进：$it" } ?: "") + if (open) "  [点击确认]" else "（已确认）"
            box.addView(message(line).apply {
                if (open) setOnClickListener { f.id?.let { showConfirmFollowDialog(it) } }
            })
        }
    }

    fun showTalentMessage(msg: String) {
        selectTab(Tab.TALENT)
        container(R.id.talentContainer).addView(message(msg))
    }

    private fun showConfirmFollowDialog(followId: Long) {
        AlertDialog.Builder(context).setTitle("确认跟进").setMessage("确认已完成该跟进？")
            .setPositiveButton("确认") { _, _ -> launch { confirmFollow(followId) } }
            .setNegativeButton("取消", null).overlay()
    }

    private fun showAddFollowDialog(id: Long) {
        val v = LayoutInflater.from(context).inflate(R.layout.dialog_add_follow, null)
        val tvTime = v.findViewById<TextView>(R.id.tvFollowTime)
        // A mutable holder shared by the pick and clear buttons and read when 提交 is pressed. It
        // starts empty, and clearing resets it to empty with the 未设置 label.
        val nextTime = Ref.ObjectRef<String>().apply { element = "" }
        v.findViewById<View>(R.id.btnPickTime).setOnClickListener {
            pickDateTime(NextFollowTimeUpdate(nextTime, tvTime))
        }
        v.findViewById<View>(R.id.btnClearTime).setOnClickListener {
            nextTime.element = ""
            tvTime.text = "未设置"
        }
        val content = v.findViewById<EditText>(R.id.etFollowContent)
        AlertDialog.Builder(context).setTitle("添加跟进").setView(v)
            .setPositiveButton("提交") { _, _ ->
                launch { submitNewFollow(id, content.text.toString().trim(), nextTime.element) }
            }
            .setNegativeButton("取消", null).overlay()
    }

    private fun pickDateTime(onPicked: (String) -> Unit) {
        // The time dialog opens only after a date is set, and both dialogs start at the current
        // moment. DatePicker months are zero-based, hence m + 1: month 0 at 9:07 formats as "-01-"
        // and "09:07:00".
        val now = Calendar.getInstance()
        DatePickerDialog(context, { _, y, m, d ->
            TimePickerDialog(context, { _, h, min ->
                onPicked(String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:00", y, m + 1, d, h, min))
            }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true).overlay()
        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).overlay()
    }

    private fun showSampleManageDialog(t: Talent, id: Long) {
        val v = LayoutInflater.from(context).inflate(R.layout.dialog_sample_manage, null)
        // Button order must match SAMPLE_STATUSES, because a status value is its button's index in
        // this list. A null or out-of-range status leaves every button unchecked.
        val statusIds = listOf(R.id.rbStatus0, R.id.rbStatus1, R.id.rbStatus2, R.id.rbStatus3)
        val group = v.findViewById<RadioGroup>(R.id.rgSampleStatus)
        t.sampleStatus?.let { statusIds.getOrNull(it) }?.let(group::check)
        val express = v.findViewById<EditText>(R.id.etExpressNo).apply { setText(t.expressNo) }
        val address = v.findViewById<EditText>(R.id.etAddress).apply { setText(t.address) }
        val product = v.findViewById<EditText>(R.id.etSampleProduct).apply { setText(t.sampleProduct) }
        // Chips load in the background through launch, so the dialog shows without waiting for
        // them.
        launch { loadSampleProductChips(v.findViewById(R.id.quickSelectContainer), product) }
        // On save, indexOf gives -1 when nothing is checked, and that becomes a null status. The
        // three text fields are trimmed and sent even when blank.
        AlertDialog.Builder(context).setTitle("寄样管理").setView(v)
            .setPositiveButton("保存") { _, _ ->
                submitUpdate(
                    TalentUpdateRequest(
                        id = id,
                        sampleStatus = statusIds.indexOf(group.checkedRadioButtonId).takeIf { it >= 0 },
                        expressNo = express.text.toString().trim(),
                        address = address.text.toString().trim(),
                        sampleProduct = product.text.toString().trim(),
                    ),
                    "寄样信息已更新"
                )
            }
            .setNegativeButton("取消", null).overlay()
    }

    // ---- 合作 ----

    fun renderCoop() {
        // Rebuilt from currentTalent on every visit. With no talent, or a talent without an id,
        // only the NO_TALENT hint is shown.
        val box = container(R.id.coopContainer)
        val t = currentTalent
        val id = t?.id ?: return box.addView(message(NO_TALENT))
        addKv(box, "达人", t.talentName)
        addKv(box, "合作状态", t.cooperateStatus?.toString())
        // Each editable row gets a callback bound to id. editText hands it the trimmed input when
        // 保存 is pressed.
        addKv(box, "合作码", t.cooperateCode, CoopCodeUpdate(this, id))
        addKv(box, "合作费用", t.cooperateFee?.toString(), CoopFeeUpdate(this, id))
        addKv(box, "平台UID", t.platformUid, CoopPlatformUidUpdate(this, id))
        addKv(box, "结算额", t.settleAmount?.toString(), CoopSettlementUpdate(this, id))
    }

    // ---- 话术 ----

    private suspend fun loadScripts() {
        // Redraws the category chips on success and then loads scripts in every case, so the list
        // appears even when the categories fail to load.
        SellatorRepository.getScriptCategories().onSuccess { cats ->
            val box = container(R.id.categoryContainer)
            (listOf<Pair<Long?, String>>(null to "全部") + cats.map { it.id to it.name.orEmpty() }).forEach { (cid, name) ->
                box.addView(TextView(context).apply {
                    text = name
                    setPadding(dp(10), dp(6), dp(10), dp(6))
                    setTextColor(if (cid == scriptCategoryId) COLOR_ACTIVE else COLOR_TEXT)
                    setOnClickListener { chip ->
                        scriptCategoryId = cid
                        // Recolours the chips by identity so only the tapped chip is active, then
                        // reloads the scripts without rebuilding the chips.
                        box.children.forEach { (it as TextView).setTextColor(if (it === chip) COLOR_ACTIVE else COLOR_TEXT) }
                        launch { loadScriptList() }
                    }
                })
            }
        }
        loadScriptList()
    }

    /** 只重新加载所选分类的话术；分类栏不变。 */
    private suspend fun loadScriptList() {
        // Rebuilds only on success. Unlike the other lists, an empty result leaves the container
        // empty with no message.
        SellatorRepository.getScripts(scriptCategoryId, null).onSuccess { scripts ->
            clearStatus()
            val box = container(R.id.scriptContainer)
            scripts.forEach { s ->
                val row = inflate(R.layout.item_script, box)
                row.text(R.id.scriptTitle, s.title)
                row.text(R.id.scriptMeta, "${s.categoryName.orEmpty()} · 已用 ${s.usageCount ?: 0} 次")
                row.text(R.id.scriptContent, s.content)
                row.findViewById<View>(R.id.scriptCopy).setOnClickListener {
                    copyToClipboard(s.content.orEmpty(), "话术已复制")
                    s.id?.let { launch { recordScriptUse(it) } }
                }
            }
        }.onFailure { setStatus("话术加载失败：${it.message}") }
    }

    // ---- 加微 ----

    suspend fun loadNeedWechatTalents() {
        // Sends the three filter fields as they stand, so a null filter is passed as null.
        SellatorRepository.getNeedWechatTalents(talentTypeFilter, talentLevelFilter, bizSceneFilter).onSuccess { list ->
            clearStatus()
            val box = container(R.id.addTalentContainer)
            if (list.isEmpty()) box.addView(message("暂无待加微达人"))
            list.forEach { t -> t.id?.let { addTalentCard(box, it, t) } }
        }.onFailure { setStatus("加载失败：${it.message}") }
    }

    private fun addTalentCard(box: LinearLayout, id: Long, t: Talent) {
        // Seeded from the talent, and tags without an id are dropped from tagIds. Owner WeChat and
        // contact-status picks change only this state until 保存, while tag and scene picks go
        // straight to their save steps.
        val state = AddTalentCardState(
            t.contactStatus, t.ownerWechat, t.bizScene, t.tags.orEmpty().mapNotNull { it.id }.toMutableList()
        )
        val card = inflate(R.layout.item_add_talent, box)
        card.text(R.id.addTalentName, t.talentName)
        card.text(R.id.addTalentMeta, meta(t))
        card.findViewById<TextView>(R.id.addTalentIdCopy).apply {
            text = "ID ${t.talentId.orEmpty()}"
            setOnClickListener { copyToClipboard(t.talentId.orEmpty(), "达人ID已复制") }
        }
        card.findViewById<TextView>(R.id.addTalentDouyin).apply {
            text = "抖音 ${t.douyinId.orEmpty()}"
            setOnClickListener { copyToClipboard(t.douyinId.orEmpty(), "抖音号已复制") }
        }
        val wechat = card.findViewById<TextView>(R.id.addTalentWechat)
        renderWechatRow(wechat, t, state)
        wechat.setOnClickListener { launch { copyWechatWithLock(id, t, state, wechat) } }
        val owner = card.findViewById<TextView>(R.id.addTalentOwnerWechat)
        owner.text = state.ownerWechat ?: "选归属微信"
        owner.setOnClickListener {
            // Owner options are refetched on every tap. Entries without a wechatName are dropped,
            // so the picked index refers to names, not opts.
            withOptions({ SellatorRepository.getEnabledOwnerWechats() }) { opts ->
                val names = opts.mapNotNull { it.wechatName }
                choose("归属微信", names) { i -> state.ownerWechat = names[i]; owner.text = names[i] }
            }
        }
        val contact = card.findViewById<TextView>(R.id.addTalentContactStatus)
        contact.text = state.contactStatus ?: "选建联状态"
        contact.setOnClickListener {
            choose("建联状态", CONTACT_STATUSES) { i -> state.contactStatus = CONTACT_STATUSES[i]; contact.text = CONTACT_STATUSES[i] }
        }
        val tags = card.findViewById<TextView>(R.id.addTalentTags)
        updateCardTagsLabel(tags, t, state)
        tags.setOnClickListener {
            withOptions({ SellatorRepository.getEnabledTags() }) { opts ->
                tagOptions = opts
                pickTags(opts, state) { ids -> launch { saveCardTags(id, ids, state, tags, t) } }
            }
        }
        val scene = card.findViewById<TextView>(R.id.addTalentBizScene)
        scene.text = state.bizScene ?: "选业务场景"
        scene.setOnClickListener {
            withOptions({ SellatorRepository.getEnabledBizScenes() }) { scenes ->
                choose("业务场景", scenes) { i -> launch { saveCardBizScene(id, scenes[i], state, scene, t) } }
            }
        }
        card.findViewById<View>(R.id.addTalentSave).setOnClickListener { launch { saveAddTalentCard(state, id, t) } }
    }

    fun renderWechatRow(row: TextView, t: Talent, state: AddTalentCardState) {
        // The suffix follows wechatLockStatus. "locked" and "claimed" show their status, and any
        // other value, including null, shows the lock-and-copy hint.
        row.text = "微信 ${t.wechatId.orEmpty()}" + when (state.wechatLockStatus) {
            "locked" -> "（他人处理中）"
            "claimed" -> "（已被认领）"
            else -> "（点击锁定并复制）"
        }
    }

    fun updateCardTagsLabel(view: TextView, t: Talent, state: AddTalentCardState) {
        // Names are searched in tagOptions before the talent's own tags. For example, ids [3, 9]
        // with only tag 3 known give tag 3's name followed by "、#9", and no ids show 选标签.
        val known = tagOptions + t.tags.orEmpty()
        view.text = state.tagIds.joinToString("、") { id -> known.firstOrNull { it.id == id }?.tagName ?: "#$id" }
            .ifEmpty { "选标签" }
    }

    private fun pickTags(opts: List<TalentTag>, state: AddTalentCardState, onPicked: (List<Long>) -> Unit) {
        // The checked flags start from state.tagIds and change only in this local array, so cancel
        // discards them. Save maps the checked positions back to ids and drops tags without an id.
        val checked = opts.map { it.id in state.tagIds }.toBooleanArray()
        AlertDialog.Builder(context).setTitle("达人标签")
            .setMultiChoiceItems(opts.map { it.tagName.orEmpty() }.toTypedArray(), checked) { _, i, c -> checked[i] = c }
            .setPositiveButton("保存") { _, _ -> onPicked(opts.filterIndexed { i, _ -> checked[i] }.mapNotNull { it.id }) }
            .setNegativeButton("取消", null).overlay()
    }

    private fun pickFilter(
        view: TextView, title: String, values: List<String>, labels: List<CharSequence>, set: (String?) -> Unit,
    ) {
        // Index 0 is the prepended 全部, so values are read at i - 1, and getOrNull(-1) gives null,
        // which clears the filter. For example, picking the third level item stores
        // TALENT_LEVELS[1], "A". The list then reloads at once.
        choose(title, listOf<CharSequence>("全部") + labels) { i ->
            set(values.getOrNull(i - 1))
            view.text = "$title：${if (i == 0) "全部" else labels[i - 1]}"
            launch { loadNeedWechatTalents() }
        }
    }

    // ---- 小工具 ----

    private fun launch(block: suspend () -> Unit) {
        // Shows the progress view for the whole block and hides it in finally, so failures and
        // cancellation also hide it.
        scope.launch {
            progress.isVisible = true
            try {
                block()
            } finally {
                progress.isVisible = false
            }
        }
    }

    /**
     * Options reach use only on success. A failed fetch sets the status and opens no dialog.
     */
    private fun <T> withOptions(fetch: suspend () -> Result<List<T>>, use: (List<T>) -> Unit) =
        launch { fetch().onSuccess(use).onFailure { setStatus("选项加载失败：${it.message}") } }

    private fun selectTab(tab: Tab) {
        currentTab = tab
        tabs.forEach { (t, ids) ->
            view.findViewById<TextView>(ids.first).setTextColor(if (t == tab) COLOR_ACTIVE else COLOR_TEXT)
            view.findViewById<View>(ids.second).isVisible = t == tab
        }
    }

    private fun container(id: Int): LinearLayout = view.findViewById<LinearLayout>(id).apply { removeAllViews() }

    /**
     * Inflated against the parent for its layout params but not attached, then added explicitly,
     * so the row itself is returned.
     */
    private fun inflate(layout: Int, parent: LinearLayout): View =
        LayoutInflater.from(context).inflate(layout, parent, false).also(parent::addView)

    private fun View.text(id: Int, value: CharSequence?) {
        findViewById<TextView>(id).text = value ?: ""
    }

    private fun message(text: String) = TextView(context).apply {
        this.text = text
        setTextColor(COLOR_TEXT)
        setPadding(dp(6), dp(6), dp(6), dp(6))
    }

    /**
     * Null parts are skipped and the rest are joined with " · ". For example, talentId "x1", level
     * "A" and 500 fans give "x1 · A级 · 粉丝 500".
     */
    private fun meta(t: Talent) = listOfNotNull(
        t.talentId, t.douyinId?.let { "抖音 $it" }, t.talentLevel?.let { "${it}级" }, t.talentType,
        t.fanCount?.let { "粉丝 $it" },
    ).joinToString(" · ")

    /** 一行 标签/值/复制；给了 edit 时点值弹出编辑框。 */
    private fun addKv(box: LinearLayout, label: String, value: String?, edit: ((String) -> Unit)? = null) {
        val row = inflate(R.layout.item_kv_cell, box)
        row.text(R.id.kvLabel, label)
        // Null or blank values show "-", but the copy button copies value.orEmpty(), so a blank
        // value copies blank text.
        row.text(R.id.kvValue, value?.ifBlank { null } ?: "-")
        row.findViewById<View>(R.id.kvCopy).setOnClickListener { copyToClipboard(value.orEmpty(), "$label 已复制") }
        // Editable values are drawn in COLOR_ACTIVE and open editText with the raw value, with
        // null shown as empty.
        if (edit != null) row.findViewById<TextView>(R.id.kvValue).apply {
            setTextColor(COLOR_ACTIVE)
            setOnClickListener { editText(label, value, edit) }
        }
    }

    private fun addAction(box: LinearLayout, label: String, onClick: () -> Unit) {
        box.addView(Button(context).apply {
            text = label
            setOnClickListener { onClick() }
        })
    }

    private fun editText(title: String, value: String?, onDone: (String) -> Unit) {
        val input = EditText(context).apply { setText(value.orEmpty()) }
        AlertDialog.Builder(context).setTitle("修改$title").setView(input)
            .setPositiveButton("保存") { _, _ -> onDone(input.text.toString().trim()) }
            .setNegativeButton("取消", null).overlay()
    }

    private fun choose(title: String, items: List<CharSequence>, onPick: (Int) -> Unit) {
        AlertDialog.Builder(context).setTitle(title)
            .setItems(items.toTypedArray()) { _, i -> onPick(i) }.overlay()
    }

    /** 面板是悬浮窗，弹窗也要用悬浮窗类型才能显示在其他应用之上。 */
    private fun Dialog.overlay() {
        // The type is set before show(). A dialog without a window skips it and is shown with its
        // default type.
        window?.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
        show()
    }

    private fun AlertDialog.Builder.overlay() = create().overlay()

    internal companion object {
        const val NO_TALENT = "请先在搜索页选择达人"
        // Hex literals above Int.MAX_VALUE are Long in Kotlin, so toInt narrows them to the signed
        // ARGB int that the colour setters take.
        const val COLOR_ACTIVE = 0xFF1976D2.toInt()
        const val COLOR_TEXT = 0xFF424242.toInt()
        val TALENT_TYPES = listOf("带货", "直播", "种草")
        val TALENT_LEVELS = listOf("S", "A", "B", "C")
        val CONTACT_STATUSES = listOf("未建联", "已申请", "已建联")
        // Indexed by sampleStatus, in the same order as the four radio buttons of the sample
        // dialog.
        val SAMPLE_STATUSES = listOf("未寄样", "已寄样", "已签收", "已退回")
    }
}
