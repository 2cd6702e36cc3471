/*
 * Holds the horizontal and vertical placement and the Arabic and English prompt text, read only
 * through getters, so the values are fixed at construction. The companion functions split one
 * UIPosition into its horizontal and vertical parts: TOP_END gives END and TOP, and CENTER_BOTTOM
 * gives CENTER and BOTTOM. Neither when has an else branch, so a new UIPosition constant will not
 * compile until both mappings cover it.
 */
package io.weldaria.sdk.utils

import io.weldaria.sdk.utils.enums.HorizontalUI
import io.weldaria.sdk.utils.enums.UIPosition
import io.weldaria.sdk.utils.enums.VerticalUI

class UIConfiguration(
    private  val horizontalUi: HorizontalUI,
    private  val verticalUi: VerticalUI,
    private  val paymentTextAr:String,
    private  val paymentTextEn:String,
) {

    fun getHorizontalUi() = horizontalUi
    fun getPaymentTextAr() = paymentTextAr
    fun getPaymentTextEn() = paymentTextEn
    fun getVerticalUi() = verticalUi

    companion object {
        fun getHorizontalUI(uiPosition: UIPosition): HorizontalUI {
            return when (uiPosition) {
                UIPosition.DEFAULT -> HorizontalUI.DEFAULT
                // CENTER_TOP and CENTER_BOTTOM are centered horizontally, with their vertical part
                // taken from getVerticalUI.
                UIPosition.CENTER, UIPosition.CENTER_TOP, UIPosition.CENTER_BOTTOM -> HorizontalUI.CENTER
                UIPosition.CENTER_END, UIPosition.TOP_END, UIPosition.BOTTOM_END -> HorizontalUI.END
                UIPosition.CENTER_START, UIPosition.TOP_START, UIPosition.BOTTOM_START -> HorizontalUI.START
                UIPosition.CENTER_RIGHT, UIPosition.TOP_RIGHT, UIPosition.BOTTOM_RIGHT -> HorizontalUI.RIGHT
                UIPosition.CENTER_LEFT, UIPosition.TOP_LEFT, UIPosition.BOTTOM_LEFT -> HorizontalUI.LEFT
            }
        }

        fun getVerticalUI(uiPosition: UIPosition): VerticalUI {
            return when (uiPosition) {
                UIPosition.DEFAULT -> VerticalUI.DEFAULT
                // Vertical CENTER comes only from CENTER itself and the CENTER_ side positions,
                // not from CENTER_TOP or CENTER_BOTTOM.
                UIPosition.CENTER_END, UIPosition.CENTER_START, UIPosition.CENTER_RIGHT, UIPosition.CENTER_LEFT, UIPosition.CENTER -> VerticalUI.CENTER
                UIPosition.TOP_START, UIPosition.TOP_END, UIPosition.TOP_RIGHT, UIPosition.TOP_LEFT, UIPosition.CENTER_TOP -> VerticalUI.TOP
                UIPosition.BOTTOM_START, UIPosition.BOTTOM_END, UIPosition.BOTTOM_RIGHT, UIPosition.BOTTOM_LEFT, UIPosition.CENTER_BOTTOM -> VerticalUI.BOTTOM
            }
        }

    }
}
