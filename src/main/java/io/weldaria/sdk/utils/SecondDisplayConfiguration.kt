package io.weldaria.sdk.utils

import io.weldaria.sdk.utils.enums.PinPosition
import io.weldaria.sdk.utils.enums.UIPosition

/***
 * configure the UI of the second screen
 */
class SecondDisplayConfiguration(
    val uiPosition: UIPosition = UIPosition.DEFAULT,//the position of the pay UI relative to the screen.
    val pinPosition: PinPosition = PinPosition.SECONDARY_SCREEN//where the pin should be displayed during transaction
){


}
