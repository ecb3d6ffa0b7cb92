/*
 * Maps each LED frame command to the hex byte that IiyamaLedFrameInterface writes after "echo w".
 * The enum names are also the strings JavaScript passes to sendControlCode, so renaming a constant
 * changes that interface.
 */
package com.sysara.framework.util

enum class LedControlCodes(val code: String) {
    DIMMER_UP("0x00"),
    DIMMER_DOWN("0x01"),
    OFF("0x02"),
    ON("0x03"),
    RED("0x04"),
    GREEN("0x05"),
    BLUE("0x06"),
    WHITE("0x07"),
    RED_GREEN_25("0x08"),
    GREEN_BLUE_25("0x09"),
    BLUE_RED_25("0x0a"),
    COLOR_CHANGE("0x0b"),
    RED_GREEN_50("0x0c"),
    GREEN_BLUE_50("0x0d"),
    BLUE_RED_50("0x0e"),
    WHITE_FADE("0x0f"),
    RED_GREEN_75("0x10"),
    GREEN_BLUE_75("0x11"),
    BLUE_RED_75("0x12"),
    COLOR_CHANGE_FADE("0x13"),
    RED_GREEN_100("0x14"),
    GREEN_BLUE_100("0x15"),
    BLUE_RED_100("0x16"),
    RGB_COLOR_CHANGE("0x17")
}
