package cn.sellator.mobile

import cn.sellator.mobile.data.repository.SellatorRepository

internal suspend fun FloatingPanel.confirmTodo(id: Long) {
    SellatorRepository.confirmFollow(id, true)
        .onSuccess {
            toast("已标记完成")
            loadTodo()
        }
        .onFailure { setStatus("操作失败：${it.message}") }
}
