package com.solvetra.tvvoicehelp

/**
 * Event codes passed through registerEvent and the callback's onEvent; VOICE_EVENT_NLP and
 * VOICE_EVENT_QUERY are handled synchronously by the client.
 */
class VoiceConnect {
    companion object {
        /**
         * 开始 ASR
         */
        const val VOICE_EVENT_ASR = 1

        /**
         * 获取 NLP 结果
         */
        const val VOICE_EVENT_NLP = 2

        /**
         * TTS 播放
         */
        const val VOICE_EVENT_TTS = 3

        /**
         * 场景查询
         */
        const val VOICE_EVENT_QUERY = 4

        /**
         * TTS 播放开始
         */
        const val VOICE_EVENT_TTS_START = 5

        /**
         * TTS 播放结束
         */
        const val VOICE_EVENT_TTS_END = 6
    }
}
