/*
 * Initializes AppConfig with this Application instance when the app process starts, before any
 * other component runs.
 */
package cn.sellator.mobile

import android.app.Application

import cn.sellator.mobile.config.AppConfig

/**
 * 自定义 Application 类。
 *
 * 在应用启动时初始化 [AppConfig]。
 */
class SellatorApp : Application() {

    override fun onCreate() {
        super.onCreate()
        AppConfig.init(this)
    }
}
