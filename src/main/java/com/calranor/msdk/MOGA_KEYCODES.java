/*
 * Single-bit flags combined into the activity's held and pressed key masks. Each constant is a
 * distinct bit from 1<<1 to 1<<14, so bit 0 is unused and no two keys overlap.
 */
package com.calranor.msdk;

public class MOGA_KEYCODES {
    
    final static public int KEY_A = (1 << 1);
    final static public int KEY_B = (1 << 2);
    final static public int KEY_X = (1 << 3);
    final static public int KEY_Y = (1 << 4);
    final static public int KEY_UP = (1 << 5);
    final static public int KEY_DOWN = (1 << 6);
    final static public int KEY_LEFT = (1 << 7);
    final static public int KEY_RIGHT = (1 << 8);
    final static public int KEY_L1 = (1 << 9);
    final static public int KEY_R1 = (1 << 10);
    final static public int KEY_START = (1 << 11);
    final static public int KEY_SELECT = (1 << 12);
    final static public int JOYSTICK_LEFT = (1 << 13);
    final static public int JOYSTICK_RIGHT = (1 << 14);

}
