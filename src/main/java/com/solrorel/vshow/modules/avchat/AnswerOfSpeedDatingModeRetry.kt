/*
 * Retries a speed-dating answer by delegating each invoke to the wrapped action.
 */
package com.solrorel.vshow.modules.avchat

class AnswerOfSpeedDatingModeRetry(private val answerProcess: AnswerOfSpeedDatingModeAction): ()->Unit {
    override fun invoke(){
        answerProcess.invoke()
    }
}
