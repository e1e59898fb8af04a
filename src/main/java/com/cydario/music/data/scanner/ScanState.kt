package com.cydario.music.data.scanner

/**
 * 音乐库"重新扫描"的进度状态,供 UI 订阅展示进度条:
 * - [Idle] 空闲
 * - [Scanning] 扫描中(分阶段展示文案 + 进度)
 * - [Done] 完成(带入库数量)
 * - [Error] 失败(带原因)
 *
 * Composable: 否(纯数据,不持有 Compose 状态)。
 */
sealed class ScanState {
    /** 空闲。 */
    data object Idle : ScanState()

    /** 扫描中: 分阶段文案 + 文件计数进度; total=0 表示进度未知。 */
    data class Scanning(
        val current: Int = 0,
        val total: Int = 0,
        val stage: String = "正在扫描",
    ) : ScanState()

    /** 完成: 入库条目数(count)。 */
    data class Done(val count: Int) : ScanState()

    /** 失败: 带异常信息。 */
    data class Error(val message: String) : ScanState()
}
